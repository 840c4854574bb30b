/*
 * Searches a remote catalogue for songs, albums and artists that match the search box text, and
 * shows one kind at a time in a shared list that three tabs switch between. The keyboard's search
 * action calls runSearch, which starts three background tasks. Each task sends its query over HTTP
 * and parses the reply into rows. Back on the main thread, each replaces its live result list,
 * shows its count, and redraws the list if its tab is selected. Tapping a row copies the live
 * lists and tab into static fields, then either opens an album or artist page or fills the shared
 * player state in MediaHolder. When the view is built again after an album or artist tap, those
 * statics restore the query and tab, and the search runs anew.
 */
package com.example.ztherest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.zimare.R;
import com.example.d.database.DatabaseManager;
import com.example.d.database.HttpHelper;
import com.example.media.ArtistLoader;
import com.example.ztherest.account.Subscription;
import com.example.ztherest.purchase.PurchaseChecker;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class SearchFragment extends Fragment{

	EditText searchBox;
	
	/**
	 * Each runSearch resets these three to -1.
	 */
	protected int selectedSongIndex = -1;
	protected int selectedAlbumIndex = -1;
	protected int selectedArtistIndex = -1;
	
	TextView songCountText;
	TextView albumCountText;
	TextView artistCountText;
	
	RelativeLayout songTab = null;
	RelativeLayout albumTab = null;
	RelativeLayout artistTab = null;
	
	ImageView messageImage = null;
	
	ListView resultsList = null;
	
	/**
	 * Names the tab whose results the list shows: "SONG", "ALBUM" or "ARTIST". A task redraws the
	 * list only when this matches its own kind, so results for other tabs wait in their lists
	 * until their tab is tapped.
	 */
	String currentTab = "SONG";
	
	ArrayList<MediaItem> songResults = new ArrayList<MediaItem>();
	/**
	 * Playable entries for the song rows, in the same order as songResults, so a row position is
	 * also an index into this list for playSong.
	 */
	ArrayList<Song> songItems = new ArrayList<Song>();
	ArrayList<MediaItem> albumResults = new ArrayList<MediaItem>();
	ArrayList<MediaItem> artistResults = new ArrayList<MediaItem>();
	
	MediaListAdapter songAdapter;
	MediaListAdapter albumAdapter;
	MediaListAdapter artistAdapter;
	
	/**
	 * Static so they outlive this fragment's view: a row tap sets them and the next onCreateView
	 * reads them. restoreState is reset there, so only the first rebuild after a tap restores.
	 */
	static Boolean restoreState = false;
	/**
	 * The last non-empty term that runSearch searched for; it is put back into the box on restore.
	 */
	static String lastQuery = "";
	
	/**
	 * These point at the live lists themselves, not copies; the search tasks and searchSongs also
	 * repoint them at their newest results.
	 */
	static ArrayList<MediaItem> savedSongResults = new ArrayList<MediaItem>();
	static ArrayList<Song> savedSongItems = new ArrayList<Song>();
	static ArrayList<MediaItem> savedAlbumResults = new ArrayList<MediaItem>();
	static ArrayList<MediaItem> savedArtistResults = new ArrayList<MediaItem>();
	
	static String savedTab = "SONG";
	
	/**
	 * Set by playSong: whether the player was already playing when a song row was tapped, and the
	 * last decoded cover image, which is kept when the next song has no art file.
	 */
	boolean isSongPlaying;
	Bitmap albumArt;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_search,null);
		
		TitleHelper.setTitle(getActivity(),"SEARCH");
		
		SessionHolder.authToken = "search";
		
		albumCountText = (TextView) view.findViewById(R.id.txtnumofalbmsfnd);
    	artistCountText = (TextView) view.findViewById(R.id.txtnumofartsfnd);
    	songCountText = (TextView) view.findViewById(R.id.txtnumofsngsfnd);
    	
    	// Counts stay hidden until a search task reports its results.
    	albumCountText.setVisibility(View.INVISIBLE);
    	artistCountText.setVisibility(View.INVISIBLE);
    	songCountText.setVisibility(View.INVISIBLE);
    	
		searchBox = (EditText) view.findViewById(R.id.editText1);
		resultsList = (ListView) view.findViewById(R.id.lstsrcheditems);
		
		messageImage = (ImageView) view.findViewById(R.id.imgmessage);
		
		songTab = (RelativeLayout) view.findViewById(R.id.linsongs);
		albumTab = (RelativeLayout) view.findViewById(R.id.linalbums);
		artistTab = (RelativeLayout) view.findViewById(R.id.linartists);
		
		// Each tab click marks its own tab as selected and the other two as not, then redraws the
		// list from results already fetched; no new request is sent.
		songTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.wtf("CLICKED","SONGS CLICKED");
			
				songTab.setBackground(getResources().getDrawable(R.drawable.tab_selected));
				albumTab.setBackground(getResources().getDrawable(R.drawable.tab_unselected));
				artistTab.setBackground(getResources().getDrawable(R.drawable.tab_unselected));
				
				currentTab = "SONG";
				
				if (!searchBox.getText().toString().equals(""))
					showSongResults();
			}
			
		});
		
		albumTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.wtf("CLICKED","ALBUMS CLICKED");
			
				albumTab.setBackground(getResources().getDrawable(R.drawable.tab_selected));
				songTab.setBackground(getResources().getDrawable(R.drawable.tab_unselected));
				artistTab.setBackground(getResources().getDrawable(R.drawable.tab_unselected));
				
				currentTab = "ALBUM";
				
				if (!searchBox.getText().toString().equals(""))
					showAlbumResults();
			}
			
		});
		
		artistTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.wtf("CLICKED","ARTISTS CLICKED");
			
				artistTab.setBackground(getResources().getDrawable(R.drawable.tab_selected));
				songTab.setBackground(getResources().getDrawable(R.drawable.tab_unselected));
				albumTab.setBackground(getResources().getDrawable(R.drawable.tab_unselected));
				
				currentTab = "ARTIST";
				
				if (!searchBox.getText().toString().equals(""))
					showArtistResults();
			}
			
		});
		
		searchBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("here","here");
						
				// Clearing and then requesting focus makes the box take focus anew even if it
				// already had it, before the soft keyboard is asked for.
				searchBox.clearFocus();
				searchBox.requestFocus();
				
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
			}
			
		});
		
		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		        @Override
		        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        	// Only the keyboard's search action starts a search and is reported as
		        	// handled; any other action returns false, so default handling goes on.
		        	boolean handled = false;
		            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		            	runSearch();
		                handled = true;
		            }
		            return handled;
		        }
		    });
		
		resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The saved statics become the live lists themselves, so later changes to either
				// are seen through both.
				savedArtistResults = artistResults;
				savedSongResults = songResults;
				savedAlbumResults = albumResults;
				savedSongItems = songItems;
				savedTab = currentTab;
				
				// Tells the next onCreateView to restore this page; the song branch undoes it
				// because playing a song opens the player over this page instead of replacing it.
				restoreState = true;
				
				Log.d("ARTIST BACK COUNT BEF",""+savedArtistResults.size());
				
				// The tapped row belongs to the adapter shown, which after a tab switch with an
				// empty box is still that of the tab before.
				if(parent.getAdapter() == artistAdapter)
				{
					openArtist(position);
				}
				else if(parent.getAdapter() == albumAdapter)
				{
					openAlbum(position);
				}
				else if(parent.getAdapter() == songAdapter)
				{
					playSong(position);
					restoreState = false;
				}
			}
			
		});
		
		// Runs when an album or artist tap led away and this page is being built again.
		if (restoreState)
		{
			// Reset first, so a later fresh visit to this page starts empty.
			restoreState = false;
			
			artistResults = savedArtistResults;
    		songResults = savedSongResults;
    		albumResults = savedAlbumResults;
    		songItems = savedSongItems;
    		currentTab = savedTab;
    		
			albumCountText.setVisibility(View.VISIBLE);
	    	artistCountText.setVisibility(View.VISIBLE);
	    	songCountText.setVisibility(View.VISIBLE);
	    	
	    	albumCountText.setText(""+albumResults.size());
	    	artistCountText.setText(""+artistResults.size());
	    	songCountText.setText(""+songResults.size());
	    	
			// Putting lastQuery back in the box lets runSearch below read it as the search term.
			searchBox.setText(lastQuery);
			
			// The restored tab decides which background is marked selected, as in the tab click
			// handlers.
			if (currentTab.equals("SONG"))
    		{
				songTab.setBackground(getResources().getDrawable(R.drawable.tab_selected));
				albumTab.setBackground(getResources().getDrawable(R.drawable.tab_unselected));
				artistTab.setBackground(getResources().getDrawable(R.drawable.tab_unselected));
    		}
    		else if (currentTab.equals("ALBUM"))
    		{
    			albumTab.setBackground(getResources().getDrawable(R.drawable.tab_selected));
				songTab.setBackground(getResources().getDrawable(R.drawable.tab_unselected));
				artistTab.setBackground(getResources().getDrawable(R.drawable.tab_unselected));
    		}
    		else if (currentTab.equals("ARTIST"))
    		{
    			artistTab.setBackground(getResources().getDrawable(R.drawable.tab_selected));
				songTab.setBackground(getResources().getDrawable(R.drawable.tab_unselected));
				albumTab.setBackground(getResources().getDrawable(R.drawable.tab_unselected));
    		}
    		
			// artistResults and the other live lists were just assigned these same objects, so
			// clearing them here empties the live lists too. The runSearch call below then puts
			// the results of the restored lastQuery in their place.
			savedArtistResults.clear();
    		savedAlbumResults.clear();
    		savedSongResults.clear();
    		savedSongItems.clear();
			
			runSearch();
		}
		
		return view;
	}
	
	// Doubles single quotes so the value can sit inside a SQL string literal
	private static String escapeSql(String value)
	{
		// For example O'Neil becomes O''Neil; null stays null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * The song search returns the list items and, as a side effect, appends the matching playable
	 * Song entries to the given songItems (the search task's own list) in the same order.
	 */
	private ArrayList<MediaItem> searchSongs(String searchTerm, ArrayList<Song> songItems)
	{
		ArrayList<MediaItem> result = new ArrayList<MediaItem>();
		
		// These hold one record's fields and are declared outside the loop, so a field a record
		// lacks keeps the value from the record before.
		String artist_name = "";
		String album_name = "";
		String song_title = "";
	    String song_id = "";
		String song_url = "";
		String img_url = "";
		String duration = "";
		String likes = "";
		String song_album_id = "";
		
		String response;
		
		// The term is URI-encoded into the query string; this runs on SongSearchTask's background
		// thread.
		response = HttpHelper.postRequest(AppConfig.baseUrl + "JSON/getSongsForSearch.php?name=" + Uri.encode(searchTerm), null);
	    				
		// The same tags go to the parser and to splitIntoRows, which groups the parsed values into
		// one list of name-value pairs per record.
		String[] songTags = 
	            new String[] { "name", "content_id", "title", "duration", "pic", "file","likes","location_id", "specific_title", "playes" };
	
		// A null or empty reply yields an empty list and adds no Song entries.
		if (response != null && !response.equals("")) { 
	
		    ArrayList<String> splitByAll = JsonUtils.splitAll(JsonUtils.parseJsonAttributes(response, "Response",
		            songTags), "&");
	
		    ArrayList<ArrayList<NameValuePair>> records = DatabaseManager.splitIntoRows(splitByAll, songTags);
		    
		    for(int count=0; count<records.size(); count++)
			{
		    	ArrayList<NameValuePair> record = records.get(count);
				
				// The first empty record ends the loop, so no later record is read.
				if(record.size()==0)
					break;
				
				for(NameValuePair field: record)
				{
					if(field.getName().equals("content_id"))
						song_id =  field.getValue();
					if(field.getName().equals("name"))
						artist_name =  field.getValue();
					if(field.getName().equals("location_id"))
						song_album_id =  field.getValue();
					if(field.getName().equals("specific_title"))
						song_title =  field.getValue();
					if(field.getName().equals("title"))
						album_name =  field.getValue();
					if(field.getName().equals("pic"))
						img_url =  field.getValue();
					if(field.getName().equals("file"))
						song_url =  field.getValue();
					if(field.getName().equals("duration"))
						duration =  field.getValue();
					if(field.getName().equals("likes"))
						likes =  field.getValue();
				}	
			
				boolean isPurchased = false;
				
				// Path of a downloaded copy under external storage: downloadPath, then artist,
				// album (Singles when the album is "-") and title with .mp3. For example, artist
				// A, album -, title T gives .../A/Singles/T.mp3.
				File file = new File(Environment.getExternalStorageDirectory().getPath() + 
						  AppConfig.downloadPath + "/" + artist_name + "/" + (album_name.equals("-") ? "Singles" : album_name) + "/" + song_title + ".mp3");
				
				// The same relative path inside the app's private "zim" directory.
				File zimFolder = MediaHolder.context.getDir("zim", Context.MODE_PRIVATE);
				File privateFile = new File(zimFolder, AppConfig.downloadPath + "/" + artist_name + "/" + (album_name.equals("-") ? "Singles" : album_name) + "/" + song_title + ".mp3");
				
				String srcPath = "";
				
				// Play source, first match wins. The public copy is used if it exists, a download
				// row for this file is done and the song is purchased. Otherwise the private copy
				// is used if it exists, the song is free, the subscription is premium and the
				// download is done. Otherwise the song streams from siteUrl plus the file path.
				// Only the two local cases set isPurchased.
				if (file.exists() && DatabaseManager.countRows("select * from download where file='" + escapeSql(song_url) + "' and status='done'") > 0
						&& PurchaseChecker.isPurchased(song_album_id, "song"))
				{
					srcPath = file.getAbsolutePath();
					Log.d("PUBLICFOLDER", "ABOUT TO PLAY " + srcPath);
					isPurchased = true;
				}
				else if (privateFile.exists() && PurchaseChecker.isFree(song_album_id, "song") && 
						Subscription.subscriptionType.equals("premium") && DatabaseManager.countRows("select * from download where file='" + escapeSql(song_url) + "' and status='done'") > 0)
				{
					srcPath = privateFile.getAbsolutePath();
					Log.d("PRIVATEFOLDER", "ABOUT TO PLAY " + srcPath);
					isPurchased = true;
				}
				else
					srcPath = AppConfig.siteUrl + song_url;
			
				
				// Cover art uses the local file under downloadPath when it exists, else the site
				// URL. The list item gets the raw img_url, and the Song gets this resolved path.
				file = new File(Environment.getExternalStorageDirectory().getPath() + AppConfig.downloadPath + img_url);
				String ifile = file.getAbsolutePath();
				Log.d("IMG FILE",ifile);
				
				if(!file.exists())
					ifile = AppConfig.siteUrl + img_url;
				
				Log.d("PICTOLOAD",ifile);
							
				// Both branches add the same list item; only the Song's album differs, with
				// "single" used for an album of "-".
				if (album_name.equals("-"))
				{
					result.add(new MediaItem(song_url,song_title,artist_name,isPurchased,img_url,likes,"",song_album_id));
					songItems.add(new Song(song_album_id, song_id, "", srcPath, ifile, duration, song_title, "single", artist_name, "true"));
				}
				else
				{
					result.add(new MediaItem(song_url,song_title,artist_name,isPurchased,img_url,likes,"",song_album_id));
					songItems.add(new Song(song_album_id, song_id, "", srcPath, ifile, duration, song_title, album_name, artist_name, "true"));
				}
			}
		}
		
		// savedSongItems now aliases the list that the task makes the live songItems, so later
		// clears of either affect both.
		savedSongItems = songItems;
		
		return result;
	}
	
	private ArrayList<MediaItem> searchAlbums(String searchTerm)
	{
		ArrayList<MediaItem> result = new ArrayList<MediaItem>();
		
		String artist_name = "";
		String album_name = "";
		String album_img_url = "";
		String album_id = "";
		
		String response;
		
		// Runs on AlbumSearchTask's background thread, as do the database write and the
		// ArtistLoader call below.
		response = HttpHelper.postRequest(AppConfig.baseUrl + "JSON/getAlbumsForSearch.php?name=" + Uri.encode(searchTerm), null);
		
		String[] albumTags = 
				new String[] { "content_id", "person_id", "title", "category", "type", "isalbum", "pic", "upload_time", "released_time", "free", "status" };
		
		// The reply is parsed twice. This first pass uses the full album tags and stores every
		// parsed row in the media_details table.
		if (response != null && !response.equals("")) {
		    
		    ArrayList<String> splitByAll = JsonUtils.splitAll(JsonUtils.parseJsonAttributes(response, "Response", albumTags), "&");
		    
		    if(splitByAll != null)
    		DatabaseManager.insertAll(DatabaseManager.splitIntoRows(splitByAll, albumTags), "media_details");
		}
		
		String[] displayTags = 
	            new String[] { "content_id", "displayname", "title", "pic" };
	
		// The second pass keeps only the fields the list rows need; a null or empty reply leaves
		// the list empty.
		if (response != null && !response.equals("")) { 
	
		    ArrayList<String> splitByAll2 = JsonUtils.splitAll(JsonUtils.parseJsonAttributes(response, "Response",
		            displayTags), "&");
		    
		    ArrayList<ArrayList<NameValuePair>> records = DatabaseManager.splitIntoRows(splitByAll2, displayTags);		    
		    
		    for(int count=0; count<records.size(); count++)
			{
		    	ArrayList<NameValuePair> record = records.get(count);
				
				if(record.size()==0)
					break;
				
				for(NameValuePair field: record)
				{	
					if(field.getName().equals("title"))
						album_name =  field.getValue();	
					if(field.getName().equals("displayname"))
						artist_name =  field.getValue();
					if(field.getName().equals("pic"))
						album_img_url =  field.getValue();
					if(field.getName().equals("content_id"))
						album_id =  field.getValue();
				}
			
				result.add(new MediaItem(album_id,album_name,artist_name,false,album_img_url,"",""));
			
			}
		}
		
		// Called after every album search, even when the reply was empty.
		new ArtistLoader().getArtists();
		
		return result;
	}
	
	private ArrayList<MediaItem> searchArtists(String searchTerm)
	{
		ArrayList<MediaItem> result = new ArrayList<MediaItem>();
		
		String artist_name = "";
		String artist_id = "";
		String img_url = "";
		String albumnum = "";
		
		String response;
		
		// Same request pattern as the song and album searches, on ArtistSearchTask's background
		// thread.
		response = HttpHelper.postRequest(AppConfig.baseUrl + "JSON/getArtistsForSearch.php?name=" + Uri.encode(searchTerm), null);
		
		String[] artistTags = 
	            new String[] { "person_id", "name", "person_type", "pic", "description", "contact", "albumnum" };

		if (response != null && !response.equals("")) {

		    ArrayList<String> splitByAll = JsonUtils.splitAll(JsonUtils.parseJsonAttributes(response, "Response",
		            artistTags), "&");

		    ArrayList<ArrayList<NameValuePair>> records =  DatabaseManager.splitIntoRows(splitByAll, artistTags);
		    
		    Log.d("ARRR",""+records.size());
		    
		    for(int count=0; count<records.size(); count++)
			{
		    	ArrayList<NameValuePair> record = records.get(count);
				
		    	Log.d("BRRR",""+record.size());
		    	
				if(record.size()==0)
					break;
				
				for(NameValuePair field: record)
				{	
					if(field.getName().equals("person_id"))
					{
						artist_id =  field.getValue();
						Log.d("person_id",artist_id);
						// An empty person_id stops reading this record's other fields. The record
						// is still added below, and fields not yet read keep earlier values.
						if(artist_id.equals(""))
							break;
					}
					if(field.getName().equals("albumnum"))
					{
						albumnum =  field.getValue();
						// Turns the count into a label: "3" gives "3 albums" and "1" gives "1
						// album". A value that is not a whole number makes parseInt throw inside
						// the background task.
						albumnum = Integer.parseInt(albumnum) > 1 ? albumnum + " albums" : albumnum + " album";
					}
					if(field.getName().equals("name"))
						artist_name =  field.getValue();
					if(field.getName().equals("pic"))
						img_url =  field.getValue();
				}
				
				result.add(new MediaItem(artist_id,artist_name,albumnum,false,img_url,"",""));
			
			}
		}
		
		return result;
	}
	
	public void runSearch()
	{
		// Hidden until each task sets its own, so counts from an earlier query are not left beside
		// new results.
		albumCountText.setVisibility(View.INVISIBLE);
    	artistCountText.setVisibility(View.INVISIBLE);
    	songCountText.setVisibility(View.INVISIBLE);
    	
		selectedSongIndex = -1;
		selectedAlbumIndex = -1;
		selectedArtistIndex = -1;
		
		String searchTerm = searchBox.getText().toString();
		
		if (!searchTerm.equals("")) 
		{	
			// Only non-empty terms are remembered for restore.
			lastQuery = searchTerm;
			// Three separate tasks, each with its own request. Each one updates only its own list
			// and count when it finishes.
			SongSearchTask songTask = new SongSearchTask(searchTerm);
	    	songTask.execute();
			
	    	AlbumSearchTask albumTask = new AlbumSearchTask(searchTerm);
			albumTask.execute();
			
			ArtistSearchTask artistTask = new ArtistSearchTask(searchTerm);
			artistTask.execute();
		}
		else
		{
			// An empty term shows the search prompt image instead of the list and starts no
			// request.
			messageImage.setVisibility(View.VISIBLE);
			resultsList.setVisibility(View.INVISIBLE);
			messageImage.setImageDrawable(getResources().getDrawable(R.drawable.srchpic));
		}
	}
	
	private void showSongResults() 
	{
		// An empty result shows the no-results image in front of the hidden list.
		if (songResults.size() == 0)
		{
			messageImage.setVisibility(View.VISIBLE);
			resultsList.setVisibility(View.INVISIBLE);
	        messageImage.setImageDrawable(getResources().getDrawable(R.drawable.srchnone));
	        messageImage.bringToFront();
		}
		else
		{
			// A new adapter is made on each call; the row click handler tells the tabs apart by
			// comparing against the latest one.
			songAdapter = new MediaListAdapter(getActivity(),songResults,R.layout.list_song,9,SongOptionsDialog.TYPE_SEARCH);
	        resultsList.setAdapter(songAdapter);
	        resultsList.bringToFront();
			
			messageImage.setVisibility(View.INVISIBLE);
			resultsList.setVisibility(View.VISIBLE);
		}
	}
	
	private void playSong(int index)
	{			
		// artLink is the local cover path or URL chosen in searchSongs. Only a file that exists is
		// decoded; otherwise albumArt keeps the previous bitmap.
		File file = new File(songItems.get(index).artLink);
		
		String ifile = file.getAbsolutePath();
		Log.d("IMG FILE",ifile);
		
		if(file.exists())
		 	albumArt = BitmapFactory.decodeFile(ifile);
		
		isSongPlaying = false;
		// Set for every song started from search.
		MediaHolder.streamOnly = true;
		
		// If a player exists and is playing, the track is switched in place; otherwise the player
		// dialog is opened.
		if (MediaHolder.player != null)
		{
			if (MediaHolder.player.isPlaying()) {
				isSongPlaying = true;
			}
		}
		
		if (!isSongPlaying) {
			Log.d("new song", "new Song first time");
			MediaHolder.currentSong = songItems.get(index);
			// a copy: this page clears its own lists when it comes back
			MediaHolder.songList = new ArrayList<Song>(songItems);
			MediaHolder.currentSongUrl = songItems.get(index).url;

			// When a playlist already exists, the same list object is emptied and refilled rather
			// than replaced.
			if (MediaHolder.playlist != null) {
				MediaHolder.playlist.clear();
				MediaHolder.playlist.addAll(songItems);
			} else {
				MediaHolder.playlist = new ArrayList<Song>();
				MediaHolder.playlist.addAll(songItems);
			}

			MediaHolder.currentIndex = index;
			
			MediaHolder.likeDefault = true;
			MediaHolder.albumArt = albumArt;

			Log.d("INDEX", String.valueOf(index));

			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			AudioPlayerDialog frag = new AudioPlayerDialog(getActivity());

			// MainActivity.isForeground chooses between adding the player fragment through the
			// transaction and calling show().
			if (MainActivity.isForeground) {
				ft.add(frag, "player").commit();
			} else {
				frag.show(ft, "player");
			}
		} else {
			// Before switching, the played time of the song still current, read from the old
			// songList and currentIndex, is added to the stream counter if that song is free. This
			// must stay before those two are replaced below.
			if (PurchaseChecker.isFree(MediaHolder.songList.get(MediaHolder.currentIndex).id, "song")) {
				Subscription.streamTimeCounter += MediaHolder.elapsedPlayTime;
				MediaHolder.elapsedPlayTime = 0;
			}

			Log.d("here", "mess " + index);
			MediaHolder.currentSongUrl = songItems.get(index).url;
			MediaHolder.currentSong = songItems.get(index);
			MediaHolder.albumArt = albumArt;
			MediaHolder.songList = new ArrayList<Song>(songItems);
			MediaHolder.currentIndex = index;
			// Updates the player's title views directly, then calls playSong with MODE_START for
			// the new song.
			MediaHolder.subtitleAltView
					.setText(songItems.get(index).artist + " - " + songItems.get(index).album);
			MediaHolder.titleAltView.setText(songItems.get(index).title);
			MediaHolder.playSong(MediaHolder.currentSong,MediaHolder.MODE_START);
		}
	}
	
	private void openAlbum(int index)
	{
		// Only a tap on a row of albumAdapter, which showAlbumResults made, comes here.
		MediaItem album = (MediaItem) albumAdapter.getItem(index);
		MediaHolder.selectedItem = album;
		MediaHolder.albumTitle = album.title;
		
		Log.d("ALBUM TITLE",MediaHolder.albumTitle);
		
		AlbumSongsFragment songsPage = new AlbumSongsFragment(album.id,album.image,album.title,album.detail);
		FragmentSwitcher.replaceFragmentWithTag(getActivity(), R.id.activity_main_content_fragment, songsPage, "songs");
	}
	
	private void openArtist(int index)
	{
		MediaItem artist = (MediaItem) artistAdapter.getItem(index);
		MediaHolder.artistId = artist.id;
		// artist.id must be numeric, or parseInt throws here.
		FragmentSwitcher.replaceFragmentWithTag(getActivity(), R.id.activity_main_content_fragment, new AlbumListFragment(Integer.parseInt(artist.id),artist.title), "album");
	}
	
	private void showAlbumResults()
	{
		// Same empty and non-empty handling as showSongResults, with a new album adapter each
		// call.
		if (albumResults.size() == 0)
		{
			messageImage.setVisibility(View.VISIBLE);
			resultsList.setVisibility(View.INVISIBLE);
	        messageImage.setImageDrawable(getResources().getDrawable(R.drawable.srchnone));
	        messageImage.bringToFront();
		}
		else
		{
			albumAdapter = new MediaListAdapter(getActivity(), albumResults, R.layout.list_album_artist_and_playlist, 1);
			resultsList.setAdapter(albumAdapter);
			resultsList.bringToFront();
			
			resultsList.setVisibility(View.VISIBLE);
			messageImage.setVisibility(View.INVISIBLE);
		}
	}
	
	private void showArtistResults()
	{
		// Same handling again, for artists.
		if (artistResults.size() == 0)
		{
			messageImage.setVisibility(View.VISIBLE);
			resultsList.setVisibility(View.INVISIBLE);
	        messageImage.setImageDrawable(getResources().getDrawable(R.drawable.srchnone));
	        messageImage.bringToFront();
		}
		else
		{
			artistAdapter = new MediaListAdapter(getActivity(), artistResults, R.layout.list_album_artist_and_playlist,6);
			resultsList.setAdapter(artistAdapter);
			
			resultsList.setVisibility(View.VISIBLE);
			messageImage.setVisibility(View.INVISIBLE);
			resultsList.bringToFront();
		}
	}
	
	/**
	 * Fetches song results in the background and swaps them into the live lists on the main
	 * thread; the AsyncTask parameter and progress types go unused.
	 */
	private class SongSearchTask extends AsyncTask<ArrayList<MediaItem>, ArrayList<MediaItem>, ArrayList<MediaItem>> {
    	
    	private String searchTerm;
    	/**
    	 * Filled by searchSongs, and becomes the live songItems in showSongs.
    	 */
    	private ArrayList<Song> items = new ArrayList<Song>();
    	
    	private SongSearchTask(String searchTerm)
    	{
    		super();
    		this.searchTerm = searchTerm;
    	}
    	
        protected ArrayList<MediaItem> doInBackground(ArrayList<MediaItem>... p) {
        	// searchSongs appends to the task's own list, which starts empty, so the songItems that
        	// the shown rows and the player use stay as they are until the results are shown.
        	savedSongResults = searchSongs(searchTerm, items);
            return savedSongResults;
        }

        protected void onPostExecute(ArrayList<MediaItem> result) {
        	// If the fragment was detached while the request ran, the results are dropped here
        	// because the UI calls below need an attached fragment. The static saved lists were
        	// still updated.
        	if(!isAdded())
        		return;
        	showSongs(result);
        }
        
        protected void showSongs(ArrayList<MediaItem> result)
        {
        	// The old list is emptied before the field takes the new one, so any other holder of
        	// the old list sees it empty.
        	songResults.clear();
        	songResults = result;
        	// songItems and songResults come from the same task, which keeps row positions and
        	// Song indexes in step.
        	songItems = items;
        	
        	songCountText.setText(""+songResults.size());
    		songCountText.setVisibility(View.VISIBLE);
    		
        	if (currentTab == "SONG")
        		showSongResults();
        }
    }
	
	/**
	 * Same flow as SongSearchTask for albums, without a Song list.
	 */
	private class AlbumSearchTask extends AsyncTask<ArrayList<MediaItem>, ArrayList<MediaItem>, ArrayList<MediaItem>> {
    	
    	private String searchTerm;
    	
    	private AlbumSearchTask(String searchTerm)
    	{
    		super();
    		this.searchTerm = searchTerm;
    	}
    	
        protected ArrayList<MediaItem> doInBackground(ArrayList<MediaItem>... p) {
        	savedAlbumResults = searchAlbums(searchTerm);
            return savedAlbumResults;
        }

        protected void onPostExecute(ArrayList<MediaItem> result) {
        	if(!isAdded())
        		return;
        	showAlbums(result);
        }
        
        protected void showAlbums(ArrayList<MediaItem> result)
        {
        	// As with songs, the previous list is emptied before it is replaced.
        	albumResults.clear();
        	albumResults = result;
        	
        	albumCountText.setText(""+albumResults.size());
    		albumCountText.setVisibility(View.VISIBLE);
    		
        	if (currentTab == "ALBUM")
        		showAlbumResults();
        }
    }
    
    /**
     * Same flow again, for artists.
     */
    private class ArtistSearchTask extends AsyncTask<ArrayList<MediaItem>, ArrayList<MediaItem>, ArrayList<MediaItem>> {
    	
    	private String searchTerm;
    	
    	private ArtistSearchTask(String searchTerm)
    	{
    		super();
    		this.searchTerm = searchTerm;
    	}
    	
        protected ArrayList<MediaItem> doInBackground(ArrayList<MediaItem>... p) {
    		savedArtistResults = searchArtists(searchTerm);
        	return savedArtistResults;
        }

        protected void onPostExecute(ArrayList<MediaItem> result) {
        	if(!isAdded())
        		return;
        	showArtists(result);
        }
        
        protected void showArtists(ArrayList<MediaItem> result)
        {
        	artistResults.clear();
        	artistResults = result;
    			
        	artistCountText.setText(""+artistResults.size());
    		artistCountText.setVisibility(View.VISIBLE);
    		
    		// Only a selected artist tab redraws the list; otherwise just the count changes.
    		if (currentTab == "ARTIST")
    			showArtistResults();
        }
    }
}
