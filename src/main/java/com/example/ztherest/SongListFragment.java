/*
 * Lists songs for one category (singles, most played, most liked or new releases) and starts
 * playback when one is tapped. onCreateView covers the screen with a loading text and starts
 * SongsLoader, whose background step runs loadSongs to pick a SinglesLoader by category and whose
 * main-thread step fills the list or retries. A tap decodes the song's cover file, then either
 * opens AudioPlayerDialog or switches the running player through MediaHolder's static fields.
 */
package com.example.ztherest;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zimare.R;
import com.example.media.SinglesLoader;
import com.example.ztherest.account.Subscription;
import com.example.ztherest.purchase.PurchaseChecker;
import com.example.ztherest.util.LoadRetry;

import java.io.File;
import java.util.ArrayList;

public class SongListFragment extends android.support.v4.app.Fragment {
	String sourceId;
	String title;
	String filter;
	ArrayList<Song> songs;
	MediaListAdapter adapter;
	ListView listView;
	Bitmap bitmap;
	TextView loadingView;
	boolean isPlaying;
	/**
	 * Saved under the "layoutMode" key and passed to the adapter as the list's options type.
	 */
	int optionsType;
	/**
	 * Selects the loader in loadSongs and is also the screen title; null means the default
	 * constructor ran.
	 */
	String category;
/**
 * Used when the screen is recreated; category stays null, which tells onCreateView to read the
 * values back from the arguments.
 */
public SongListFragment(){
	songs= new ArrayList<Song>();
}
/**
 * id is parsed as an int only for the "SINGLES" category. filter is passed through to the loader
 * unchanged.
 */
public SongListFragment(String id,String title,String filter,int optionsType,String category){
	sourceId=id;
	this.title=title;
	this.filter=filter;
	songs= new ArrayList<Song>();
	this.optionsType=optionsType;
	this.category=category;
	// kept in the arguments so that a recreated list loads the same songs
	Bundle args=new Bundle();
	args.putString("sourceId",id);
	args.putString("filter",filter);
	args.putInt("layoutMode",optionsType);
	args.putString("category",category);
	setArguments(args);
}
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {        
	View view=inflater.inflate(R.layout.fragment_singleslist, null);
		// Restores everything from the arguments except title, which is not stored there.
		if(category==null){
			sourceId=getArguments().getString("sourceId");
			filter=getArguments().getString("filter");
			optionsType=getArguments().getInt("layoutMode");
			category=getArguments().getString("category");
		}
		TitleHelper.setTitle(getActivity(),category);
		SessionHolder.authToken="songs";
		
		listView=(ListView)view.findViewById(R.id.lstsingles);
		
		loadingView=(TextView)view.findViewById(R.id.txtsinglesongloadingg);
		// The loading text is stretched to the full screen so it covers the
		// list until data arrives.
		loadingView.setVisibility(View.VISIBLE);
		int width=getActivity().getWindowManager().getDefaultDisplay().getWidth();
		int height=getActivity().getWindowManager().getDefaultDisplay().getHeight();
		loadingView.setWidth(width);
		loadingView.setHeight(height);
		// Starts the first load; the full-screen loading text stays until showSongs has items.
		new SongsLoader().execute(new ArrayList[0]);
	    
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
	    		
	    		
	    		// artLink is treated as a local file path, and a missing file leaves the art null
	    		// rather than failing.
	    		File coverFile= new File(songs.get(position).artLink);
	    		String filename = coverFile.getAbsolutePath();
	    		Log.d("IMG FILE",filename);
	    		
	        	// No art is handed on when the cover file is missing.
	        	if(coverFile.exists()){
	        	    bitmap = BitmapFactory.decodeFile(filename);
	        	}else{
	        	    bitmap = null;
	        	}
	        	
	    		isPlaying=false;
	    		MediaHolder.streamOnly=false;
	    		 if( (MediaHolder.player!=null) && (MediaHolder.player.isPlaying())){
	    			 isPlaying=true;
	 	    	  }
	    		 // A fresh player dialog opens only when nothing is playing and no player is
	    		 // shown; otherwise the tap switches the song in the running player.
	    		 if(!isPlaying  &&   !MediaHolder.playerVisible){
	    			
	    			 Log.d("new song","new Song first time");
	    			 Log.d("INDEX ISS",""+position);	
	    			 Log.d("LINK ISS",""+songs.get(position).url);
	    			 Log.d("NAME ISS",""+songs.get(position).artist);
	    			 MediaHolder.currentSong=songs.get(position);
	    	    	 MediaHolder.songList=songs;
	    	    	 
	    	    	 // An existing playlist list is cleared and refilled instead of replaced, so
	    	    	 // holders of that reference see this list's songs.
	    	    	 if( (MediaHolder.playlist!=null)){
	    	   		     MediaHolder.playlist.clear();
	    	   		     MediaHolder.playlist.addAll(songs);
	    	   		     
	    	   	     }else{
	    	   	    	 MediaHolder.playlist= new ArrayList<Song>();
	    	   		     MediaHolder.playlist.addAll(songs);
	    	   	     }
	    	    	 MediaHolder.currentSongUrl=songs.get(position).url;
	    	    	 MediaHolder.currentIndex=position;
	    	    	 MediaHolder.likeDefault=true;
	    	    	 MediaHolder.albumArt=bitmap;
	    	    	 
	    	    	 Log.d("INDEX",String.valueOf(position)); 
	    	    	 
	    	    	 
	    	    	 
		    	     android.support.v4.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		    	  
					AudioPlayerDialog dialogFragment = new AudioPlayerDialog(getActivity());
					
					  if(MainActivity.isForeground){
						  ft.add(dialogFragment, "player").commit();
					    }else{
					    	dialogFragment.show(ft, "player");
					    }			
	    		 }else{
	    			
	    			 	String songUrl=songs.get(position).url;
	    			 	// currentIndex still points at the outgoing song here, so its elapsed time
	    			 	// is counted only when that song is free, then zeroed so it is not added
	    			 	// twice.
	    			 	if(PurchaseChecker.isFree(MediaHolder.songList.get(MediaHolder.currentIndex).id,"song")){
	    			 		 
		    	        	Subscription.streamTimeCounter+=MediaHolder.elapsedPlayTime;
		    	        	MediaHolder.elapsedPlayTime=0;
		    	         
	    			 	}
	    			 	Log.d("here",  "mess "+position);
	    			 	 MediaHolder.currentSongUrl=songs.get(position).url;
						  MediaHolder.currentSong=songs.get(position);
						  MediaHolder.albumArt=bitmap;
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
	    
		
      return view;
}
/**
 * Runs loadSongs off the main thread and passes the result to showSongs on the main thread; each
 * retry needs a new instance because an AsyncTask executes only once.
 */
private class SongsLoader extends AsyncTask<ArrayList<MediaItem>, String, ArrayList<MediaItem>> {
	@Override
    protected ArrayList<MediaItem> doInBackground(ArrayList<MediaItem>... params) {
        ArrayList<MediaItem> items =querySongs(params);
        
        return items;
    }  

      
    protected void onPostExecute(ArrayList<MediaItem> items) {
    		
    		  showSongs(items);
      }
    
    
    protected ArrayList<MediaItem> querySongs(ArrayList<MediaItem>... params ) {
          ArrayList<MediaItem> items= loadSongs(); 
          return items;
    }
    
    protected void showSongs(ArrayList<MediaItem> items){
    	 // An empty result shows the message and starts another load after a pause, while the
    	 // list is still shown.
    	 if(items.size()==0 ){
    		 loadingView.setText("No Song to Display!");
    		 // Nothing came back, so load again
    		 LoadRetry.later(SongListFragment.this, loadingView, new Runnable() {
    			 public void run() {
    				 new SongsLoader().execute(new ArrayList[0]);
    			 }
    		 });
   	    }else{
   	    // Taps index songs from the same load, so positions match only while items and songs keep
   	    // the same order.
   	    adapter=new MediaListAdapter(getActivity(), 
    				items, R.layout.list_song,2,optionsType);
        
    		listView.setAdapter(adapter);
        	// Zero size keeps the hidden text from taking space over the
        	// list.
        	loadingView.setVisibility(View.INVISIBLE);
        	loadingView.setWidth(0);
    		loadingView.setHeight(0);
        	listView.bringToFront();
   	    }
    }
}

/**
 * Matches category exactly, including case; for example "New Releases" builds a loader with filter
 * and "new_release".
 */
private ArrayList<MediaItem> loadSongs(){
	ArrayList<MediaItem> mediaItems;
	 if(category.equals("SINGLES")){
		 Log.d("SINGLES","SINGLES");
		 // Only this category uses sourceId, and Integer.parseInt throws NumberFormatException for
		 // a non-numeric id.
		 SinglesLoader loader= new SinglesLoader(getActivity(),Integer.parseInt(sourceId),filter);
		 songs=loader.getSongs();
		mediaItems= loader.load();
	 }else{
		 if(category.equals("Top 25 Most Played Songs")){
			 Log.d("SINGLES","TOP PLAYED");
			 SinglesLoader loader= new SinglesLoader(getActivity(),filter,"top_played");
			 songs=loader.getSongs();
			mediaItems= loader.load();
		 }else{
		 if(category.equals("Top 25 Most Liked Songs")){
			 Log.d("SINGLES","TOP LIKED");
			 SinglesLoader loader= new SinglesLoader(getActivity(),filter,"top_liked");
			 songs=loader.getSongs();
			mediaItems= loader.load();
		 }else{
		 if(category.equals("New Releases")){
			 Log.d("SINGLES","NEW RELEASES");
			 SinglesLoader loader= new SinglesLoader(getActivity(),filter,"new_release");
			 songs=loader.getSongs();
			mediaItems= loader.load();
		 }else{
		 // Any other category gives an empty list, so showSongs always takes its empty branch for
		 // it.
		 mediaItems=new ArrayList<MediaItem>();
		 }
		 }
	 }
	 }
	return mediaItems;
}
}
