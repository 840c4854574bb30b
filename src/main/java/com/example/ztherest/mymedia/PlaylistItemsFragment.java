/*
 * Shows one playlist's songs and lets the user play one, rename or delete the playlist, or remove
 * a song from it. On view creation it first sends any song ids waiting in PendingSongs to the
 * server, then either removes a song (when built for that) or loads the list through
 * PlaylistLoader2. Each server action is an AsyncTask that posts to a URL built on
 * AppConfig.baseUrl, strips whitespace from the reply and, on the UI thread, dismisses the shared
 * progressDialog and treats "1" as success and any other or null reply as failure. Tapping a song
 * fills the static MediaHolder state and either opens the player dialog or switches the song
 * already playing. Task results are dropped once the fragment is no longer added.
 */
package com.example.ztherest.mymedia;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zimare.R;
import com.example.d.database.HttpHelper;
import com.example.media.PlaylistLoader2;
import com.example.ztherest.AppConfig;
import com.example.ztherest.AudioPlayerDialog;
import com.example.ztherest.FragmentSwitcher;
import com.example.ztherest.MainActivity;
import com.example.ztherest.MediaHolder;
import com.example.ztherest.MediaListAdapter;
import com.example.ztherest.MediaItem;
import com.example.ztherest.Song;
import com.example.ztherest.SongOptionsDialog;
import com.example.ztherest.TitleHelper;
import com.example.ztherest.account.Subscription;
import com.example.ztherest.purchase.PurchaseChecker;
import com.example.ztherest.util.DialogHelper;
import com.example.ztherest.util.UserSession;
import com.example.ztherest.util.LoadRetry;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class PlaylistItemsFragment extends Fragment {

	ListView songList;
	MediaListAdapter songAdapter;
	TextView playlistNameView, loadingText;
	Dialog progressDialog;
	/**
	 * Id and name come from a constructor or, on a framework-made instance, from the arguments;
	 * songIdToRemove is set only by the three-argument constructor.
	 */
	private String playlistId, playlistName, songIdToRemove;
	Dialog editDialog = null, deleteDialog = null;
	/**
	 * Name sent with the last rename, written to the title view and the arguments once the server
	 * accepts it.
	 */
	String newPlaylistName = "";
	/**
	 * Chooses delete-then-reload over a plain load in onCreateView; cleared only when the delete
	 * succeeds.
	 */
	private boolean pendingDelete = false;
	/**
	 * Decoded cover of a tapped song whose art file exists; handed to MediaHolder.albumArt on each
	 * tap.
	 */
	Bitmap currentCover;
    /**
     * Whether MediaHolder.player was playing at the last tap, which picks between opening the
     * player and switching its song.
     */
    boolean songPlaying;
    /**
     * Replaced by the loader's songs on every load; the tap handler indexes it by list position.
     */
    ArrayList<Song> songs;
	/**
	 * Static, and set only by the one-argument constructor.
	 */
	public static BasicNameValuePair currentPlaylist;

	/**
	 * For the framework, which makes the fragment again (rotation, restore); the playlist comes
	 * back from the arguments that the other constructors set.
	 */
	public PlaylistItemsFragment() {
	}

	/**
	 * The pair's name is the playlist id and its value is the display name; songIdToRemove stays null
	 * on this path.
	 */
	public PlaylistItemsFragment(BasicNameValuePair item) {
		playlistId = item.getName();
		playlistName = item.getValue();
        songs = new ArrayList<Song>();
		// Only this constructor publishes the playlist to the static currentPlaylist.
		currentPlaylist = item;
		setPlaylistArguments();
	}
	
	/**
	 * When deleteAfterCreate is true, the view removes the song songIdToRemove from the
	 * playlist instead of loading the song list.
	 */
	public PlaylistItemsFragment(BasicNameValuePair item, boolean deleteAfterCreate, String songId) {
		playlistId = item.getName();
		playlistName = item.getValue();
		songIdToRemove = songId;
		pendingDelete = deleteAfterCreate;
        songs = new ArrayList<Song>();
		setPlaylistArguments();
	}

	/**
	 * Stores id and name in the arguments Bundle so an instance rebuilt through the no-argument
	 * constructor can read them back in onCreateView.
	 */
	private void setPlaylistArguments() {
		Bundle args = new Bundle();
		args.putString("playlistId", playlistId);
		args.putString("playlistName", playlistName);
		setArguments(args);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_playlist_items, null);
		
		// A null id means the no-argument constructor ran. pendingDelete and songIdToRemove are
		// not kept in the arguments, so such an instance loads the list instead of deleting.
		if(playlistId == null) {
			playlistId = getArguments().getString("playlistId");
			playlistName = getArguments().getString("playlistName");
		}
		
		playlistNameView = (TextView) view.findViewById(R.id.txtplaylistname);
		playlistNameView.setText(playlistName);
		
		loadingText = (TextView) view.findViewById(R.id.txtloading);

		ImageButton deletePlaylistBtn = (ImageButton) view.findViewById(R.id.imgbtndel);
		ImageButton editNameBtn = (ImageButton) view.findViewById(R.id.imgbtnedit);
		// The loading text is stretched to the full display so it covers the screen until
		// showSongs shrinks it to zero size.
		int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		int height = getActivity().getWindowManager().getDefaultDisplay().getHeight() ;
		
		loadingText.setWidth(width);
		loadingText.setHeight(height);
		editNameBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showEditDialog();
			}
		});
		
		TitleHelper.setTitle(getActivity(), "PLAYLIST");
		
		deletePlaylistBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDeleteDialog();
			}
		});
		
		// The single id goes out in "single" mode and is cleared at once so a later view creation
		// does not send it again; if both pending fields are set, both requests run.
		if(PendingSongs.pendingSongId != null) {
			progressDialog = DialogHelper.showProcessingDialog(getActivity(), "Adding song to playlist...");
			new AddItemTask("single",PendingSongs.pendingSongId).execute();
			PendingSongs.pendingSongId = null;
		}
		if(PendingSongs.pendingSongIds != null) {

			// The id list becomes JSON array text and is URL-encoded for the query string, e.g.
			// ids 5 and 9 give ["5","9"], then %5B%225%22%2C%229%22%5D.
			JSONArray arr = new JSONArray(PendingSongs.pendingSongIds);
			Log.d("Arr", arr.toString());
			progressDialog = DialogHelper.showProcessingDialog(getActivity(), "Adding song to playlist...");
			String finalID = arr.toString();
			try {
				finalID = URLEncoder.encode(arr.toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Fallback used if the UTF-8 charset name is rejected.
				finalID = Uri.encode(arr.toString());
				e.printStackTrace();
			}
			Log.d("Arr",finalID);
			new AddItemTask("mass",finalID).execute();
			PendingSongs.pendingSongIds = null;
		}

		songList = (ListView) view.findViewById(R.id.lstmedia);
		
		// After a delete, every outcome of DeleteItemTask starts a LoadSongsTask, so the list is
		// shown in both branches.
		if(pendingDelete) 
			new DeleteItemTask().execute();
		else 
			new LoadSongsTask().execute(new ArrayList[0]);

        songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // artLink is read as a local file path; the cover is decoded only when that file
                // exists.
                File imgFile = new  File(songs.get(position).artLink);
                Log.d("IMG FILE", imgFile.getAbsolutePath());

                if(imgFile.exists()){
                    currentCover = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                }
                songPlaying = false;
                MediaHolder.streamOnly = false;
                MediaPlayer player = MediaHolder.player;

                if (player != null && player.isPlaying()){
                    songPlaying = true;
                }

                // Nothing playing: publish this playlist to MediaHolder and open the player dialog
                // on the tapped song.
                if (!songPlaying)
                {
                    Log.d("new song","new Song first time");
                    MediaHolder.currentSong = songs.get(position);
                    MediaHolder.songList = songs;
                    // The existing playlist list is cleared and refilled rather than replaced, so
                    // the same list object carries the new songs.
                    if (MediaHolder.playlist != null)
                    {
                        MediaHolder.playlist.clear();
                        MediaHolder.playlist.addAll(songs);
                    }
                    else {
                        MediaHolder.playlist = new ArrayList<Song>();
                        MediaHolder.playlist.addAll(songs);
                    }

                    MediaHolder.currentSongUrl = songs.get(position).url;
                    MediaHolder.currentIndex = position;
                    MediaHolder.likeDefault = true;
                    MediaHolder.albumArt = currentCover;
                    Log.d("INDEX",String.valueOf(position));
                    android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    AudioPlayerDialog newFragment = new AudioPlayerDialog(getActivity());
                    // When MainActivity.isForeground is true the dialog fragment is added through
                    // a committed transaction; otherwise it is shown with show().
                    if (MainActivity.isForeground)
                        fragmentTransaction.add(newFragment,"player").commit();
                    else
                        newFragment.show(fragmentTransaction,"player");
                }
                else{

                    // Reads the old song from MediaHolder.songList and currentIndex before they
                    // are overwritten below; a free song's elapsed play time is added to
                    // Subscription.streamTimeCounter and reset.
                    if (PurchaseChecker.isFree(MediaHolder.songList.get(MediaHolder.currentIndex).id, "song"))
                    {
                        Subscription.streamTimeCounter += MediaHolder.elapsedPlayTime;
                        MediaHolder.elapsedPlayTime = 0L;
                    }
                    Log.d("here", "mess "+position);
                    MediaHolder.currentSongUrl = songs.get(position).url;
                    MediaHolder.currentSong = songs.get(position);
                    MediaHolder.albumArt = currentCover;
                    MediaHolder.songList = songs;
                    MediaHolder.currentIndex = position;
                    // Updates the player's title and subtitle views directly, then restarts
                    // playback on the new song with MODE_START.
                    MediaHolder.subtitleAltView.setText(songs.get(position).artist + " - " + songs.get(position).album);
                    MediaHolder.titleAltView.setText(songs.get(position).title);
                    MediaHolder.playSong(MediaHolder.currentSong, MediaHolder.MODE_START);
                }
            }
        });


		return view;
	}

	/**
	 * Opens a rename dialog prefilled with the current name; it stays open until a rename succeeds
	 * or the user cancels.
	 */
	private void showEditDialog(){
		editDialog = new Dialog(getActivity());
		editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		editDialog.setContentView(R.layout.add_playlist);

		final TextView txtNewPlaylistName = (TextView) editDialog
				.findViewById(R.id.txtplaylistname);
		txtNewPlaylistName.setText(playlistName);
		
		Button ok = (Button) editDialog.findViewById(R.id.btnok);
		
		Button cancel = (Button) editDialog.findViewById(R.id.btncancel);
		
		// if cancel is clicked
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				editDialog.dismiss();
			}
		});
		
		// IF OK IS CLICKED
	    ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// playlistName takes the typed text before the empty check, so it changes even
				// when the name is rejected.
				playlistName = txtNewPlaylistName.getText().toString();
				 if(playlistName.equals("")){
				    	DialogHelper.showMessageDialog(getActivity(), "Please enter a valid playlist name.");
				    }
				    else{
				    	progressDialog = DialogHelper.showProcessingDialog(getActivity(), "Creating Playlist...");
				    	newPlaylistName = txtNewPlaylistName.getText().toString();
				    	new RenamePlaylistTask(txtNewPlaylistName.getText().toString()).execute();
				    }
				
			}
		});

		
		editDialog.show();
	}
	
	/**
	 * Asks for confirmation; OK closes this dialog at once and leaves the progress dialog up until
	 * DeletePlaylistTask answers.
	 */
	private void showDeleteDialog(){
		deleteDialog = new Dialog(getActivity());
		deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		deleteDialog.setContentView(R.layout.yesno_dialog);
		
		Button ok = (Button) deleteDialog.findViewById(R.id.btnok);
		
		Button cancel = (Button) deleteDialog.findViewById(R.id.btncancel);
		
		// if cancel is clicked
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteDialog.dismiss();
			}
		});
		
		// IF OK IS CLICKED
		ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					progressDialog = DialogHelper.showProcessingDialog(getActivity(), "Deleting Playlist...");
			    	new DeletePlaylistTask().execute();
			    	deleteDialog.dismiss();
			}
		});
	    
	    deleteDialog.show();
	}
	
	
	/**
	 * Loads the playlist off the UI thread. The loader is kept in a field so showSongs can take
	 * the Song list from the same loader that produced the MediaItem list.
	 */
	private class LoadSongsTask extends AsyncTask<ArrayList<MediaItem>, Void, ArrayList<MediaItem>> {
		PlaylistLoader2 playlistLoader;

		@Override
		protected ArrayList<MediaItem> doInBackground(ArrayList<MediaItem>... params) {
			return loadSongsInBackground(params);
		}
		
		@Override
		protected void onPostExecute(ArrayList<MediaItem> songs) {
			if(!isAdded())
				return;
			showSongs(songs);
		}
		
		protected ArrayList<MediaItem> loadSongsInBackground(ArrayList<MediaItem>... params) {
			
			// getActivity() is read on the background thread while building the loader.
			playlistLoader = new PlaylistLoader2(getActivity(), playlistId);
			return playlistLoader.getTracks();
		}
		protected void showSongs(ArrayList<MediaItem> mediaItems) {
            // songs is replaced before the empty check, so an empty result also empties the list
            // the tap handler reads.
            songs = playlistLoader.getSongs();

			
			// An empty result shows a message and queries the server again 5 s later, while this
			// screen is still shown.
			if(mediaItems.size() == 0){
				loadingText.setText("No Song to Display!");
				LoadRetry.later(PlaylistItemsFragment.this, loadingText, new Runnable() {
					public void run() {
						new LoadSongsTask().execute(new ArrayList[0]);
					}
				});
			}
			else{
				// A non-empty result gets a fresh adapter each load; the loading text is then
				// collapsed to zero size and the list raised above it.
				songAdapter = new MediaListAdapter(getActivity(), mediaItems, 
						R.layout.list_song, 2, SongOptionsDialog.TYPE_PLAYLIST);
				
				songList.setAdapter(songAdapter);

				loadingText.setVisibility(View.INVISIBLE);
				loadingText.setWidth(0);
				loadingText.setHeight(0);
				songList.bringToFront();
			}
			
			
		}
	}
	
	
	/**
	 * Adds songs to this playlist. mode is "single" with one song id or "mass" with the encoded
	 * JSON array, both sent as loc_id; execute() passes no params.
	 */
	private class AddItemTask extends AsyncTask<String, Void, String> {

		private String mode = "";
		private String locationId = "";

		@Override
		protected String doInBackground(String... params) {
			return addItemRequest(params);
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(!isAdded())
				return;
			onAddItemResult(result);
		}
		
		private AddItemTask(String mode,String locationId)
		{
			this.mode = mode;
			this.locationId = locationId;
		}
		
		protected String addItemRequest(String... params) {
			
			// The single id and the playlist id go into the query string unencoded; the mass value
			// is already encoded by onCreateView.
			String formattedUrl =  AppConfig.baseUrl + "JSON/add_playlist_item.php?p_id=" + playlistId + "&loc_id=" + locationId + "&ismass=" + mode;
			String response = HttpHelper.postRequest(formattedUrl, null);
			
			// Stripping all whitespace lets a reply such as "1\n" match "1".
			if(response != null)
				response = response.replaceAll("\\s", "");
			
			return response;
		}
		/**
		 * A reply of "1" shows success and reloads the list; "0", any other text and null show the
		 * same error and leave the list as it is.
		 */
		protected void onAddItemResult(String result) {
			
			if(progressDialog != null)
				progressDialog.dismiss();
			if(result != null){
				
				Log.d("RESPONSE",result);
				if(result.equals("0")){
					DialogHelper.showMessageDialog(getActivity(), "Sorry! Can't insert song to playlist... try again later.");
				}
				else if(result.equals("1")){
					// split never returns null, so a "1" reply always reaches the success message.
					String[] tokens = result.split("%%");

					if(tokens != null){
						DialogHelper.showMessageDialog(getActivity(), "Song successfully inserted!");
						new LoadSongsTask().execute(new ArrayList[0]);
					}
				}
				else{
					Log.d("RESPONSE",result);
					DialogHelper.showMessageDialog(getActivity(), "Sorry! Can't insert song to playlist... try again later.");
				}
			}
			else{
				Log.d("RESPONSE","NULL");
				DialogHelper.showMessageDialog(getActivity(), "Sorry! Can't insert song to playlist... try again later.");
			}
		}
	}
	/**
	 * Removes the song songIdToRemove from the playlist. Every outcome reloads the list so it shows
	 * what the server holds.
	 */
	private class DeleteItemTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return deleteItemRequest(params);
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(!isAdded())
				return;
			onDeleteItemResult(result);
		}
		
		protected String deleteItemRequest(String... params) {
			
			// Posts the song id and playlist id as m_id and p_id.
			String formattedUrl =  AppConfig.baseUrl + "JSON/deletePlaylistItem.php?m_id=" + songIdToRemove + "&p_id=" + playlistId;
			String response = HttpHelper.postRequest(formattedUrl, null);
			
			if(response != null)
				response = response.replaceAll("\\s", "");
			
			return response;
		}
		
		protected void onDeleteItemResult(String result) {
			
			if(progressDialog != null)
				progressDialog.dismiss();
			if(result != null){
				
				Log.d("RESPONSE",result);
				if(result.equals("0")){
					DialogHelper.showMessageDialog(getActivity(), "Sorry! Can't remove the song... try again later.");
					new LoadSongsTask().execute(new ArrayList[0]);
				}
				else if(result.equals("1")){
					String[] tokens = result.split("%%");

					if(tokens != null){
						DialogHelper.showMessageDialog(getActivity(), "Song Successfully Deleted!");
						new LoadSongsTask().execute(new ArrayList[0]);
						// Reset only on success, though every branch reloads the list.
						pendingDelete = false;
					}
				}
				else{
					DialogHelper.showMessageDialog(getActivity(), "Sorry! Can't remove the song... try again later.");
					new LoadSongsTask().execute(new ArrayList[0]);
				}
			}
			else{
				Log.d("RESPONSE","NULL");
				DialogHelper.showMessageDialog(getActivity(), "Sorry! Can't remove the song... try again later.");
			
				new LoadSongsTask().execute(new ArrayList[0]);
			}
		}
	}
	
	/**
	 * Renames the playlist on the server; the UI changes only after a "1" reply.
	 */
	private class RenamePlaylistTask extends AsyncTask<String, Void, String> {

		private String newName;

		@Override
		protected String doInBackground(String... params) {
			return renamePlaylistRequest(params);
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(!isAdded())
				return;
			onRenamePlaylistResult(result);
		}
		
		private RenamePlaylistTask(String name) {
			newName = name;
		}
		
		protected String renamePlaylistRequest(String... params) {
			
			String name = newName;
			try {
				// The name is URL-encoded, e.g. "Road Trip" becomes "Road+Trip".
				name = URLEncoder.encode(newName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				name = Uri.encode(newName);
				e.printStackTrace();
			}
			// Uses the session member id.
			String formattedUrl =  AppConfig.baseUrl + "JSON/editPlaylistName.php?memid=" +  UserSession.memberId + "&name=" + name + "&p_id=" + playlistId;
			String response = HttpHelper.postRequest(formattedUrl, null);
			
			if(response != null)
				response = response.replaceAll("\\s", "");
			
			return response;
		}
		
		protected void onRenamePlaylistResult(String result) {
			
			if(progressDialog != null)
				progressDialog.dismiss();
			if(result != null){
				
				Log.d("RESPONSE",result);
				if(result.equals("0")){
					DialogHelper.showMessageDialog(getActivity(), "Sorry! Can't edit the playlist... try again later.");
				}
				else if(result.equals("-3")){
					DialogHelper.showMessageDialog(getActivity(), "The playlist name already exists. please use another name.");
				}
				else if(result.equals("1")){
					String[] tokens = result.split("%%");

					if(tokens != null){
						// The rename dialog is closed only on success.
						if(editDialog != null)
							editDialog.dismiss();
						
						DialogHelper.showMessageDialog(getActivity(), "playlist successfully Edited!");
						playlistNameView.setText(newPlaylistName);
						// Keeps the arguments in step so an instance rebuilt by the framework
						// shows the new name.
						getArguments().putString("playlistName", newPlaylistName);
					}
				}
				else{
					DialogHelper.showMessageDialog(getActivity(), "Sorry! Can't edit the playlist... check your internet connection or the name you entered.");
				}
			}
			else{
				Log.d("RESPONSE","NULL");
				DialogHelper.showMessageDialog(getActivity(), "Sorry! Can't edit the playlist... try again later.");
			}
		}
	}
	/**
	 * Deletes the whole playlist by its id. On success it clears the back stack and replaces the
	 * main content with MyMediaFragment, so nothing leads back to this screen.
	 */
	private class DeletePlaylistTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return deletePlaylistRequest(params);
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(!isAdded())
				return;
			onDeletePlaylistResult(result);
		}
		
		protected String deletePlaylistRequest(String... params) {
			
			String formattedUrl =  AppConfig.baseUrl + "JSON/deletePlaylist.php?p_id=" + playlistId;
			String response = HttpHelper.postRequest(formattedUrl, null);
			
			if(response != null)
				response = response.replaceAll("\\s", "");
			
			return response;
		}
		
		protected void onDeletePlaylistResult(String result) {
			
			if(progressDialog != null)
				progressDialog.dismiss();
			if(result != null){
				
				Log.d("RESPONSE",result);
				if(result.equals("0")){
					DialogHelper.showMessageDialog(getActivity(), "Sorry! Can't delete the playlist... try again later.");
				}
				else if(result.equals("1")){
					String[] tokens = result.split("%%");

					if(tokens != null){
						DialogHelper.showMessageDialog(getActivity(), "playlist successfully Deleted!");
						FragmentSwitcher.clearBackStack(getActivity());
						
						FragmentSwitcher.replaceFragment(getActivity(),R.id.activity_main_content_fragment, new MyMediaFragment());
					}
				}
				else{
					DialogHelper.showMessageDialog(getActivity(), "Sorry! Can't delete the playlist... try again later.");
				}
			}
			else{
				Log.d("RESPONSE","NULL");
				DialogHelper.showMessageDialog(getActivity(), "Sorry! Can't delete the playlist... try again later.");
			}
		}
	}
}
