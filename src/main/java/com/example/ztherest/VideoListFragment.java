/*
 * Lists the videos of one genre and opens the video player for a tapped entry. onCreateView sets
 * the title, covers the screen with a loading text and starts VideosLoader, whose background step
 * fetches items through VideoCategoryLoader and whose main-thread step fills the list or retries.
 * A tap passes the chosen path and position to the player through PlaybackState's static fields
 * before starting ZimareVideoPlayer.
 */
package com.example.ztherest;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zimare.R;
import com.example.media.VideoCategoryLoader;
import com.example.ztherest.controller.PlaybackState;
import com.example.ztherest.util.LoadRetry;

import java.util.ArrayList;

public class VideoListFragment extends android.support.v4.app.Fragment {
	String genre;
	ArrayList<Song> videos;
	MediaListAdapter adapter;
	ListView videoList;
	TextView loadingView;
	
	/**
	 * Used when the screen is recreated; genre stays null until onCreateView reads it back from
	 * the arguments.
	 */
	public VideoListFragment(){
		
	videos= new ArrayList<Song>();
	}
	
	public VideoListFragment(String genre){
		
	this.genre=genre;
	videos= new ArrayList<Song>();
	// kept in the arguments so that a recreated list shows the same genre
	Bundle args=new Bundle();
	args.putString("genre",genre);
	setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_videolist, null);
		if(genre==null)
			genre=getArguments().getString("genre");
		// The genre "song" gets the fixed title "MUSIC VIDEOS"; any other genre is shown
		// upper-cased, so "gospel" becomes "GOSPEL".
		if(genre.equals("song")){
			TitleHelper.setTitle(getActivity(),"MUSIC VIDEOS");
		}else{
			TitleHelper.setTitle(getActivity(),genre.toUpperCase());
		}
		
		SessionHolder.authToken="songs";
		
		videoList=(ListView)view.findViewById(R.id.lstvideos);
		
		loadingView=(TextView)view.findViewById(R.id.txtvideoloading);
		loadingView.setVisibility(View.VISIBLE);
		int width=getActivity().getWindowManager().getDefaultDisplay().getWidth();
		int height=getActivity().getWindowManager().getDefaultDisplay().getHeight();
		loadingView.setWidth(width);
		loadingView.setHeight(height);
		// Starts the first load; the full-screen loading text stays until showVideos has items.
		new VideosLoader().execute(new ArrayList[0]);
	    
		videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
	    		
	    		
	    			// The tapped position indexes videos, which queryVideos also set as
	    			// PlaybackState.playlist, so the index is valid in both.
	    			PlaybackState.mediaPath=videos.get(position).url;
	    			PlaybackState.currentIndex=position;
	    			Intent playVideoIntent= new Intent(getActivity(), ZimareVideoPlayer.class);
	    			startActivity(playVideoIntent);
	    		
	    	}
	    });
	    
		
      return view;
	}
	
	/**
	 * Runs queryVideos off the main thread and passes the result to showVideos on the main thread;
	 * each retry needs a new instance because an AsyncTask executes only once.
	 */
	private class VideosLoader extends AsyncTask<ArrayList<MediaItem>, String, ArrayList<MediaItem>> {
        @Override
        protected ArrayList<MediaItem> doInBackground(ArrayList<MediaItem>... params) {
            ArrayList<MediaItem> items =queryVideos(params);
            
            return items;
        }  

          
        protected void onPostExecute(ArrayList<MediaItem> items) {
        		
        		  showVideos(items);
          }
        
        
        protected ArrayList<MediaItem> queryVideos(ArrayList<MediaItem>... params ) {
              VideoCategoryLoader loader = new VideoCategoryLoader(genre);
        	  // videos and PlaybackState.playlist point to the same list, which the tapped
        	  // position indexes.
        	  videos=loader.getVideos();
        	  PlaybackState.playlist=videos;
              ArrayList<MediaItem> items=loader.fetchVideos();
              return items;
        }
        
        protected void showVideos(ArrayList<MediaItem> items){
        	 // An empty result shows the message and starts another load after a pause.
        	 if(items.size()==0 ){
        		 loadingView.setText("New Content Coming Soon!");
        		 // Nothing came back, so load again while the list is still shown
        		 LoadRetry.later(VideoListFragment.this, loadingView, new Runnable() {
        			 public void run() {
        				 new VideosLoader().execute(new ArrayList[0]);
        			 }
        		 });
       	    }else{
       	    // The width and height are reset to zero after hiding so the loading text no longer
       	    // spans the screen over the list.
       	    adapter=new MediaListAdapter(getActivity(), 
        				items, R.layout.list_video,8);
            
        		videoList.setAdapter(adapter);
            	loadingView.setVisibility(View.INVISIBLE);
            	loadingView.setWidth(0);
        		loadingView.setHeight(0);
        		videoList.bringToFront();
       	    }
        }
   }
}
