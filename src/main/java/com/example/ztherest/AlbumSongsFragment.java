/*
 * Shows the songs of one album, either chosen directly or found by search, and lets the user start
 * playback, shuffle the album or open album options. onCreateView fills the header and starts
 * AlbumSongsLoader, whose background step calls loadSongs and whose main-thread step,
 * showAlbumSongs, fills the list or queues another load. loadSongs sets the songs, offset and
 * limit fields that the click handlers and the options button read afterwards. Playback works by
 * writing the chosen song, list and index into MediaHolder's static fields, then either opening
 * AudioPlayerDialog or calling MediaHolder.playSong when a player is already running.
 */
package com.example.ztherest;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zimare.R;
import com.example.media.AlbumLoader;
import com.example.media.SongLoader;
import com.example.ztherest.account.Subscription;
import com.example.ztherest.purchase.PurchaseChecker;
import com.example.ztherest.util.ImageLoader;
import com.example.ztherest.util.PlaylistShuffler;
import com.example.ztherest.util.SharedValues;
import com.example.ztherest.util.LoadRetry;

import java.util.ArrayList;

public class AlbumSongsFragment extends android.support.v4.app.Fragment {
	ArrayList<Song> songs;
	MediaListAdapter adapter;
	ListView songList;
	Bitmap  albumBitmap;
	ImageView albumArt;
	ImageView optionsButton;
	private ImageView shuffleButton;
	boolean isPlaying;
	String query="";
	/**
	 * Set by loadSongs from the loader: offset gets the song or track count and limit the skipped
	 * count, and limit is later handed to the options dialog.
	 */
	int offset=0;
	int limit=0;
	TextView loadingView;
	String albumId;
	String imageName;
	String albumTitle;
	String artistName;
	Handler handler;
	TextView titleView;
	TextView artistView;
	TextView countView;
	/**
	 * Static switches that outlive the fragment: while isSearch is true the next load uses
	 * albumQuery through SongLoader instead of albumId, and titleOverride, when set, keeps the
	 * current title once before being cleared.
	 */
	public static String albumQuery="";
	public static Boolean isSearch=false;
	public static Boolean titleOverride=false;
	/**
	 * Used when the screen is recreated; the album fields stay null, which tells onCreateView to
	 * read them back from the arguments.
	 */
	public AlbumSongsFragment(){
		 // The Handler binds to the looper of the thread that builds the fragment, and loadSongs
		 // posts its view updates through it from the background thread.
		 handler= new Handler();
		songs= new ArrayList<Song>();
	}
	public AlbumSongsFragment(String albumId,String imagePath,String albumTitle,String artist){
		this.albumId=albumId;
		imageName=imagePath;
		this.albumTitle=albumTitle;
		artistName=artist;
		 handler= new Handler();
		songs= new ArrayList<Song>();
		// kept in the arguments so that a recreated screen shows the same album
		Bundle args=new Bundle();
		args.putString("albumId",albumId);
		args.putString("imageName",imagePath);
		args.putString("albumTitle",albumTitle);
		args.putString("artistName",artist);
		setArguments(args);
		
	}
	/**
	 * Runs loadSongs off the main thread and hands the result to showAlbumSongs on the main
	 * thread; every load and retry uses a new instance because an AsyncTask can execute only once.
	 */
	private class AlbumSongsLoader extends AsyncTask<ArrayList<MediaItem>, String, ArrayList<MediaItem>> {
        @Override
        protected ArrayList<MediaItem> doInBackground(ArrayList<MediaItem>... params) {
    	   
            ArrayList<MediaItem> items =queryAlbumSongs(params);
            
            return items;
        }  
           
        protected void onPostExecute(ArrayList<MediaItem> items) {
        
        		  showAlbumSongs(items);
          }
        
        
        protected ArrayList<MediaItem> queryAlbumSongs(ArrayList<MediaItem>... params ) {
              
              ArrayList<MediaItem> items= loadSongs();
              
              return items;
        }
        
        protected void showAlbumSongs(ArrayList<MediaItem> items ){
        	
        	 // The buttons stay hidden until this point so that shuffle and options never act on
        	 // an empty album.
        	 if(items.size()>0 ){
        		 shuffleButton.setVisibility(View.VISIBLE);
        		 optionsButton.setVisibility(View.VISIBLE);
        		 
        		 loadingView.setVisibility(View.INVISIBLE);
        		 
     			songList.bringToFront();
        	   
        		 // The adapter shows the MediaItem results while taps index the songs list set in
        		 // the same load, so a tapped position is right only when both lists line up.
        		 adapter= new MediaListAdapter(getActivity(), items, R.layout.list_song,2,SongOptionsDialog.TYPE_PURCHASE);
                 songList.setAdapter(adapter);
                 // getCount follows the new adapter, so 12 items give "12 songs.".
                 countView.setText(""+songList.getCount()+" songs.");
            // Search results take title, artist and art from SharedValues and the first item
            // instead of the constructor values; isSearch is cleared afterwards so the next
            // opening loads by album id again.
            if(isSearch){
            	if(titleOverride){
            	titleOverride=false;
                	
                }else{
                titleView.setText(SharedValues.albumTitle.toUpperCase());
                }
                isSearch=false;
                artistView.setText(SharedValues.artistName);
                
                
                // The art path is built from the first item's image field, the same value
                // loadSongs saved into SharedValues.albumImage.
                ImageLoader.loadCachedImage(
						getActivity(), 
						albumArt, 
						R.drawable.album_art_album_list4, 
						AppConfig.siteUrl+items.get(0).image+AppConfig.albumArtFileName, 
						items.get(0).detail,
						SharedValues.albumTitle,
                		AppConfig.albumArtFileName
						);
            }  
            }
        	 else{
        		 // An empty result shows the message and queues another load after a pause.
        		 loadingView.setText("No Songs to Display!");
        		 // Nothing came back, so load again while the songs are still shown
        		 LoadRetry.later(AlbumSongsFragment.this, loadingView, new Runnable() {
        			 public void run() {
        				 new AlbumSongsLoader().execute(new ArrayList[0]);
        			 }
        		 });
        	    }
        	
        	songList.bringToFront();
        }
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_songs_in_album, null);
		// albumTitle is null only after the default constructor ran, so the details come back from
		// the arguments; toUpperCase below needs a non-null title.
		if(albumTitle==null){
			albumId=getArguments().getString("albumId");
			imageName=getArguments().getString("imageName");
			albumTitle=getArguments().getString("albumTitle");
			artistName=getArguments().getString("artistName");
		}
		TitleHelper.setTitle(getActivity(),"ALBUM SONGS");
		SessionHolder.authToken="albums";
		
	     
		optionsButton=(ImageView)view.findViewById(R.id.btnalbumoptns);
		loadingView=(TextView)view.findViewById(R.id.txtloading);
		
		// Used at the end to give the list a minimum height of three fifths of the screen, so a
		// 1920-pixel display gives 1152.
		int height=getActivity().getWindowManager().getDefaultDisplay().getHeight();
		
		titleView=(TextView)view.findViewById(R.id.txtalbumname);
		artistView=(TextView)view.findViewById(R.id.txtartistname);
		countView=(TextView)view.findViewById(R.id.txtdescription);
		 
		
		 this.shuffleButton=(ImageView)view.findViewById(R.id.btnstartshuffle);
		 titleView.setText(albumTitle.toUpperCase());
		 artistView.setText(artistName);
		
		 loadingView.setVisibility(View.VISIBLE);
		 loadingView.bringToFront();
		 
		 shuffleButton.setVisibility(View.INVISIBLE);
		 optionsButton.setVisibility(View.INVISIBLE);
		 
		 // Opens the album options dialog on each tap, passing the skipped count from the last
		 // load as limit.
		 optionsButton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				android.support.v4.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
	    	 
				  
				  SongOptionsDialog dialogFragment = new SongOptionsDialog(getActivity(),
						  albumId,
						  SongOptionsDialog.TYPE_ALBUM,
						  true,
						  limit);
				  
				  	dialogFragment.show(ft, "dialog");
			}
			 
		 });
		 
		albumArt=(ImageView)view.findViewById(R.id.imgalbumartt);
		
		Log.d("IMAGE IS",AppConfig.siteUrl+imageName+AppConfig.albumArtFileName);
		ImageLoader.loadCachedImage(
				getActivity(), 
				albumArt, 
				R.drawable.album_art_album_list4, 
				AppConfig.siteUrl+imageName+AppConfig.albumArtFileName, 
				artistName,
				albumTitle,
				AppConfig.albumArtFileName
				);
		
	      
		songList=(ListView)view.findViewById(R.id.lstsngsinalbum);
		songList.setMinimumHeight(height*3/5);
		// Starts the first load; the header already shows the constructor values until
		// showAlbumSongs replaces them for a search.
		new AlbumSongsLoader().execute(new ArrayList[0]);
	   
		
		
	    
	    songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
	    		MediaHolder.streamOnly=false;
		    	   
	    		isPlaying=false;
	    		 // A fresh player dialog opens only when nothing is playing and no player is
	    		 // shown; otherwise the tap switches the song in the running player.
	    		 if( (MediaHolder.player!=null) && (MediaHolder.player.isPlaying())){
	    			 isPlaying=true;
	 	    	  }
	    		 if(!isPlaying &&   !MediaHolder.playerVisible){
	    			
	    			 Log.d("new song","new Song first time");
	   			 
	    			 MediaHolder.currentSong=songs.get(position);
	    	    	 MediaHolder.songList=songs;
	    	    	 
	    	    	 // An existing playlist list is cleared and refilled instead of replaced, so
	    	    	 // code holding that same list reference sees the new album.
	    	    	 if( (MediaHolder.playlist!=null)){
	    	   		     MediaHolder.playlist.clear();
	    	   		     MediaHolder.playlist.addAll(songs);
	    	   	     }else{
	    	   	    	 MediaHolder.playlist= new ArrayList<Song>();
	    	   		     MediaHolder.playlist.addAll(songs);
	    	   	     }
	    	    	 MediaHolder.currentSongUrl=songs.get(position).url;
	    	    	 MediaHolder.currentPicLink=songs.get(position).artLink;
	    	    	 MediaHolder.currentIndex=position;
	    	    	 MediaHolder.likeDefault=true;
	    	    	 MediaHolder.albumArt=albumBitmap;
	    	    	 
	    	    	 Log.d("INDEX SIZE",""+songs.size());  
	    	    	 Log.d("INDEX SIZE",""+MediaHolder.playlist.size());  
	    	    	 Log.d("INDEX",String.valueOf(position));  
		    	     android.support.v4.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		    	  
					AudioPlayerDialog dialogFragment = new AudioPlayerDialog(getActivity());
					
					  // When MainActivity.isForeground is true the dialog is added and committed
					  // directly, otherwise it is shown through the transaction.
					  if(MainActivity.isForeground){
						  ft.add(dialogFragment, "player").commit();
					    }else{
					    	dialogFragment.show(ft, "player");
					    }			
	    		 }else{
	    			 	String songUrl=songs.get(position).url;
	    			 	Log.d("here",  "mess "+position);
	    			 	// This reads the song that is ending, because currentIndex still points at
	    			 	// it; its elapsed time goes into the stream counter only when that
	    			 	// outgoing song is free, and the counter is zeroed so time is not added
	    			 	// twice.
	    			 	if(PurchaseChecker.isFree(MediaHolder.songList.get(MediaHolder.currentIndex).id,"song")){
	    			 		 
		    	        	Subscription.streamTimeCounter+=MediaHolder.elapsedPlayTime;
		    	        	MediaHolder.elapsedPlayTime=0;
		    	          
	    			 	}
	    			 	 MediaHolder.currentPicLink=songs.get(position).artLink;
	    			 	 MediaHolder.currentSongUrl=songs.get(position).url;
						  MediaHolder.currentSong=songs.get(position);
						  MediaHolder.albumArt=albumBitmap;
						  MediaHolder.songList=songs;
						  MediaHolder.currentIndex=position;
						  
						  // This branch expects MediaHolder's alternate title views to exist,
						  // since it runs only when a song is playing or the player is visible.
						  MediaHolder.subtitleAltView.setText(""+songs.get(position).artist+" - "+songs.get(position).album);
						  MediaHolder.titleAltView.setText(songs.get(position).title);
							
						  MediaHolder.playSong(MediaHolder.currentSong, MediaHolder.MODE_START);
	    		 }
			
	    	}
	    });
	    
	    shuffleButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				MediaHolder.streamOnly=false;
				// Does nothing until a load has filled songs.
				if(songs.size()>0){
					MediaHolder.liked=true;
					// The shuffled order becomes MediaHolder.songList and playback always starts
					// at its index 0.
					ArrayList<Song> shuffledList=PlaylistShuffler.shuffled(songs);
	    			MediaHolder.currentIndex=0;
	        			MediaHolder.currentSong=shuffledList.get(MediaHolder.currentIndex);
	        				
	        				 if( (MediaHolder.songList!=null)){
	               		      MediaHolder.songList.clear();
	               		      MediaHolder.songList.addAll(shuffledList);
	               	     }else{
	               	    	 MediaHolder.songList= new ArrayList<Song>();
	               	    	MediaHolder.songList.addAll(shuffledList);
	               	     }
	        				
	        				 Log.d("ARR COUNTT", ""+MediaHolder.songList.size());
	        				MediaHolder.currentSongUrl=shuffledList.get(MediaHolder.currentIndex).url;
	        				MediaHolder.currentPicLink=shuffledList.get(MediaHolder.currentIndex).artLink;
	        				
	        				
	        				
	        				 // A playing player switches straight to the first shuffled song;
	        				 // otherwise the player dialog is opened to start it.
	        				 if(((MediaHolder.player!=null) && (MediaHolder.player.isPlaying() ))){
	        						
	        						
	        						MediaHolder.subtitleAltView.setText(""+shuffledList.get(MediaHolder.currentIndex).artist+" - "+shuffledList.get(MediaHolder.currentIndex).album);
	        						MediaHolder.titleAltView.setText(shuffledList.get(MediaHolder.currentIndex).title);
	        						MediaHolder.currentIndex=0;
	        						MediaHolder.playSong(MediaHolder.currentSong, MediaHolder.MODE_START);
	        						
	        					}else{
	        						MediaHolder.likeDefault=true;
	        						 MediaHolder.albumArt=albumBitmap;
	        						android.support.v4.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
	        				    	  
	            					AudioPlayerDialog dialogFragment = new AudioPlayerDialog(getActivity());
	            					
	            					// The dialog shows itself when isAdded() is true. Otherwise it is
	            					// added and committed with commitAllowingStateLoss().
	            					if (dialogFragment.isAdded()) {
	            				            dialogFragment.show(ft, "player");
	            				        } else {
	            				            ft.add(dialogFragment, "player").commitAllowingStateLoss();
	            				        }
	        					}
				}
				
			}
		});
      return view;
	}
	
/**
 * Runs on the background thread, so it only sets fields and leaves every view change to
 * showAlbumSongs or to a Runnable posted through handler.
 */
private ArrayList<MediaItem> loadSongs(){
	ArrayList<MediaItem> mediaItems;
	if(isSearch){
		 SongLoader loader = new SongLoader(getActivity(), albumQuery);
		 mediaItems=loader.getAlbumSongs();
		 if(mediaItems.size()>0){
		 // Saves the first result's image so a later non-search opening with empty details can
		 // build its art path.
		 SharedValues.albumImage=mediaItems.get(0).image;
		 }
		 offset=loader.getTrackCount();
		 limit=loader.getSkippedCount();
		 songs= loader.getSongs();
	}else{
		// Opened without album details: take them from the shared values
		if((albumTitle.equals("") && artistName.equals("") && imageName.equals(""))){
			 
			 albumTitle=SharedValues.albumTitle;
			 
			 artistName=SharedValues.artistName;
			 imageName=SharedValues.albumImage;
			 
			 // Views may only change on the main thread, so the header and art refresh is posted
			 // through handler rather than done here.
			 handler.post(new Runnable(){
					@Override
					public void run(){
						  titleView.setText(albumTitle.toUpperCase());
							 artistView.setText(artistName);
						
						 ImageLoader.loadCachedImage(
									getActivity(), 
									albumArt, 
									R.drawable.album_art_album_list4, 
									AppConfig.siteUrl+imageName+AppConfig.albumArtFileName, 
									artistName,
									albumTitle,
				    				AppConfig.albumArtFileName
									);
						 
					}});
		}
	AlbumLoader loader = new AlbumLoader(MediaHolder.context,albumId,imageName,albumTitle,artistName,albumTitle);
	mediaItems=loader.getAlbumSongs();
	
	 offset=loader.getSongCount();
	 limit=loader.getSkippedCount();
	 songs= loader.getSongs();
	}
	return mediaItems;
}
}
