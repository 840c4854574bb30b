/*
 * Builds the home screen from two kinds of parts. A banner slider and a horizontal list of
 * featured albums load on worker threads, while a list of three music categories and a grid of six
 * video categories are built locally. Each load is an AsyncTask whose onPostExecute fills the
 * views, and an empty result shows a message and schedules a retry through LoadRetry. Clicks open
 * other screens through FragmentSwitcher with a back-stack tag. An event banner first loads the
 * event in EventLoadTask, which then opens EventDetailFragment. The task fields let onDestroy
 * cancel them.
 */
package com.example.ztherest;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.zimare.R;
import com.daimajia.slider.library.SliderLayout;
import com.example.media.BannerLoader;
import com.example.media.EventLoader;
import com.example.ztherest.util.DialogHelper;
import com.example.ztherest.util.SharedValues;
import com.example.ztherest.util.LoadRetry;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.lucasr.twowayview.TwoWayView;

public class HomeFragment extends android.support.v4.app.Fragment {

	private TextView featuredArtistsLabel=null;
	private TextView topListsLabel=null;
	private TextView categoriesLabel=null;
	private LinearLayout bannerHolder=null;
	private TextView bannerLoadingText=null;
	private TextView albumLoadingText=null;

	int unusedCounter=0;
	
	private SliderLayout slider;
	ExpandableHeightListView categoryList;


	/**
	 * Tasks and the dialog are fields so onDestroy can cancel the tasks and EventLoadTask can
	 * dismiss the dialog opened by a banner click.
	 */
	public FeaturedAlbumTask featuredTask;
	public MediaListAdapter featuredAdapter;
	public BannerLoadTask bannerTask;
	public EventLoadTask eventTask;
	public Dialog loadingDialog;
	
	//page ui components
	public TwoWayView featuredAlbumList = null;
	
	ExpandableHeightGridView categoryGrid;
	//data holder
	public ArrayList<MediaItem> featuredAlbums=null;
	
	Handler handler=new Handler();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		
		//setup page layout
		View view=inflater.inflate(R.layout.fragment_home, null);
		
		
		//setup page title
		TitleHelper.setTitle(getActivity(), "HOME");
		
		//get custom font
		 Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(),
				 "font/HelveticaNeueLTStd-ThCn.otf");
		 
		 //initialize out dynamic components
		 featuredArtistsLabel=(TextView) view.findViewById(R.id.txtfeaturedartists);
		 topListsLabel=(TextView) view.findViewById(R.id.txttoplists);
		 categoriesLabel=(TextView) view.findViewById(R.id.txtmcats);
		 bannerLoadingText=(TextView) view.findViewById(R.id.txtloadingbanner);
		 albumLoadingText=(TextView) view.findViewById(R.id.txtloadingfalbum);

		 featuredAlbumList=(TwoWayView) view.findViewById(R.id.falbumlist);
		 bannerHolder=(LinearLayout) view.findViewById(R.id.bannerholder);



		 
		 
		 
		//set components font
		featuredArtistsLabel.setTypeface(typeface);
		topListsLabel.setTypeface(typeface);
		categoriesLabel.setTypeface(typeface);
		
		SessionHolder.authToken="home";
		
		
	    
	      
	        slider = (SliderLayout)view.findViewById(R.id.slider);

	        
	        
	        // Both loads start each time the view is built; the empty ArrayList arrays only fill
	        // execute's varargs and are never read.
	        bannerTask=new BannerLoadTask();
	        bannerTask.execute(new ArrayList[0]);
	        
	        
	        //load album list
	        featuredTask=new FeaturedAlbumTask();
	        featuredTask.execute(new ArrayList[0]);
	        
	        

			featuredAlbumList.setOnItemClickListener(new OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
                     // The static AlbumSongsFragment fields are set before the new fragment is
                     // built. featuredAlbums is the same list the adapter shows, so position picks
                     // the clicked album, and the tag songs lets Back return here.
                     AlbumSongsFragment.albumQuery=featuredAlbums.get(position).id;
                     AlbumSongsFragment.isSearch=true;
                     AlbumSongsFragment.titleOverride=true;
                     AlbumSongsFragment albumsFrag=new AlbumSongsFragment(featuredAlbums.get(position).id,featuredAlbums.get(position).image,
                    		 featuredAlbums.get(position).title.toUpperCase(),featuredAlbums.get(position).detail);
                     
                     FragmentSwitcher.replaceFragmentWithTag(getActivity(), R.id.activity_main_content_fragment, albumsFrag, "songs");

				}
			});
	        
	        slider.addOnPageChangeListener(new com.daimajia.slider.library.Tricks.ViewPagerEx.OnPageChangeListener() {
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}
				
				@Override
				public void onPageSelected(int position) {

				}
				
				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});
	  
	    
	    categoryList=(ExpandableHeightListView) view.findViewById(R.id.lsthomelist);
	   final MediaListAdapter musicAdapter=new MediaListAdapter(getActivity(), buildMusicCategories(), R.layout.list_category, 5);
	    categoryList.setAdapter(musicAdapter);
	    
	    categoryList.setExpanded(true);
	    
	    categoryGrid=(ExpandableHeightGridView) view.findViewById(R.id.gridcategory);
	    
	    final MediaListAdapter videoAdapter=new MediaListAdapter(getActivity(), buildVideoCategories(), R.layout.grid_list_category, 7);
	    
	    categoryList.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				
				
				// The adapter holds the items from buildMusicCategories, and the branch is picked
				// by exact title match, so a title renamed there but not here leaves its row
				// without action.
				MediaItem clickedItem=(MediaItem) musicAdapter.getItem(position);
				
				MediaHolder.selectedItem=clickedItem;
				
				
				if(clickedItem.title.equals("Top 25 Most Played")){
					
					
					// The three music entries open SongListFragment with query strings that differ
					// only in ORDER BY (plays, likes or release time), each capped at 25 rows.
					SongListFragment fragment=new SongListFragment(clickedItem.id, clickedItem.detail,"select performers.name,media_details.content_id,media_details.title,media_location.duration,media_details.pic,media_location.file,media_location.likes,media_location.location_id,media_location.specific_title,media_location.playes  from media_details,performers,media_location  where  media_details.person_id=performers.person_id and media_details.content_id=media_location.content_id and media_details.status='ready' and media_details.type='audio' and category='song'    order by media_location.playes desc limit 25",
							SongOptionsDialog.TYPE_SEARCH,"Top 25 Most Played Songs");
					
					 FragmentSwitcher.replaceFragmentWithTag(getActivity(), R.id.activity_main_content_fragment, fragment, "songs");
				}
				
				if(clickedItem.title.equals("Top 25 Most Liked")){
					
					SongListFragment fragment=new SongListFragment(clickedItem.id, clickedItem.detail,"select performers.name,media_details.content_id,media_details.title,media_location.duration,media_details.pic,media_location.file,media_location.likes,media_location.location_id,media_location.specific_title,media_location.playes  from media_details,performers,media_location  where  media_details.person_id=performers.person_id and media_details.content_id=media_location.content_id and media_details.status='ready' and media_details.type='audio' and category='song'   order by media_location.likes desc limit 25",
							SongOptionsDialog.TYPE_SEARCH,"Top 25 Most Liked Songs");
					
					 FragmentSwitcher.replaceFragmentWithTag(getActivity(), R.id.activity_main_content_fragment, fragment, "songs");
				}
				
				if(clickedItem.title.equals("New Releases")){
					
					SongListFragment fragment=new SongListFragment(clickedItem.id, clickedItem.detail,"select performers.name,media_details.content_id,media_details.title,media_location.duration,media_details.pic,media_location.file,media_location.likes,media_location.location_id,media_location.specific_title,media_location.playes  from media_details,performers,media_location  where  media_details.person_id=performers.person_id and media_details.content_id=media_location.content_id and media_details.status='ready' and media_details.type='audio' and category='song' order by media_details.released_time desc limit 25",
							SongOptionsDialog.TYPE_SEARCH,"New Releases");
					
					 FragmentSwitcher.replaceFragmentWithTag(getActivity(), R.id.activity_main_content_fragment, fragment, "songs");
				}
				
				
			}
	    	
	    });
	    
	    categoryGrid.setAdapter(videoAdapter);
	    categoryGrid.setExpanded(true);
	    
	    categoryGrid.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				MediaItem clickedItem=(MediaItem) videoAdapter.getItem(position);
                          
				Log.d("CLICKED NAME",clickedItem.title);
				
				if(clickedItem.title.equals("Song Videos")){
					
				Log.d("BWW","SONG VIDEOS");	
					
					// Video songs use the same column list filtered on type video, with no
					// ordering or row limit.
					SongListFragment fragment=new SongListFragment(clickedItem.id, clickedItem.detail,"select performers.name,media_details.content_id,media_details.title,media_location.duration,media_details.pic,media_location.file,media_location.likes,media_location.location_id,media_location.specific_title,media_location.playes  from media_details,performers,media_location  where  media_details.person_id=performers.person_id and media_details.content_id=media_location.content_id and media_details.status='ready' and media_details.type='video' and media_details.category='song' ",
							SongOptionsDialog.TYPE_SEARCH,"Top 25 Most Liked Songs");

					 FragmentSwitcher.replaceFragmentWithTag(getActivity(), R.id.activity_main_content_fragment, fragment, "songs");
					
				}else if(clickedItem.title.equals("Events")){
					
					Log.d("BWW","EVENTS");	
					// Events opens the event list under the tag mymedia rather than songs.
					EventListFragment fragment=new EventListFragment();
					
					 FragmentSwitcher.replaceFragmentWithTag(getActivity(), R.id.activity_main_content_fragment, fragment, "mymedia");
					
				}
				
			}
	    	
	    });
	    
	    
	    
	    
		return view;
	}
    
	
	/**
	 * titles and images are parallel arrays walked by one index, so they must stay the same
	 * length. Each MediaItem gets the title as its second argument and the drawable id as text in
	 * the fifth, such as New Releases with new_releases_icon.
	 */
	private ArrayList buildMusicCategories(){
		
		ArrayList list=new ArrayList();
		
		String[] titles={"New Releases","Top 25 Most Played","Top 25 Most Liked"};
		int[] images={R.drawable.new_releases_icon,R.drawable.most_played_icon,R.drawable.most_liked_icon};
		
		int index=0;
		
		for(String title:titles){
			
			list.add(new MediaItem("", title, "", false, String.valueOf(images[index]), "", ""));
			
			index++;
		}
		
		return list;
	}
	
	
	/**
	 * Same pattern with six entries; the grid click handler matches these exact titles.
	 */
	private ArrayList buildVideoCategories(){
		
		ArrayList list=new ArrayList();
		
		String[] titles={"Song Videos","Kids","Instrumental","Sermons","Testemony","Events"};
		int[] images={R.drawable.music_video_icon,R.drawable.kids_icon,R.drawable.instrumentals_icon,R.drawable.sermons_icon,R.drawable.testemony_icons,R.drawable.events_icons};
		
		int index=0;
		
		for(String title:titles){
			
			list.add(new MediaItem("", title, "", false, String.valueOf(images[index]), "", ""));
			
			index++;
		}
		
		return list;
	}
	

	
	
	/**
	 * Stops the slider's auto cycle and cancels all three tasks with interruption. A cancelled
	 * AsyncTask runs onCancelled instead of onPostExecute, so no late result touches the views of
	 * a destroyed fragment.
	 */
	@Override
	public void onDestroy() {


		if(slider!=null)
			 slider.stopAutoCycle();
		
		Log.d("HOME DESTROYED","HOME DESTROYED");
		
		if(featuredTask!=null){
			
			featuredTask.cancel(true);
			
		}
		
		if(bannerTask!=null){
			
			bannerTask.cancel(true);
		}
		
		if(eventTask!=null){
			
			eventTask.cancel(true);
		}

		super.onDestroy();
	}
	
	
	//download banners in the background and return the data back to ui thread
	private class BannerLoadTask extends AsyncTask{


		@Override
		protected Object doInBackground(Object... params) {

			// The cast holds because execute was given an empty ArrayList array; fetchBanners
			// ignores it and calls BannerLoader on this worker thread.
			return fetchBanners((ArrayList<MediaItem>[])params);
		}
		
		protected	void	onPostExecute(Object result){
			
			
			showBanners((ArrayList<MediaItem>)result);
		}
		
		
		protected  ArrayList<MediaItem> fetchBanners(final ArrayList<MediaItem>...params){
			
			  return new BannerLoader().getBanners();
			
		}

		
		/**
		 * Existing slides are removed first so a reload never stacks duplicates. A null or empty
		 * list shows a message, schedules a new BannerLoadTask and returns before bannerHolder is
		 * made visible.
		 */
		protected void    showBanners(final ArrayList<MediaItem> banners){

			
			if(slider!=null){
				
				slider.removeAllSliders();
			}
			

			if(banners==null || banners.size()==0){
				
				bannerLoadingText.setText("No banners Found!");
				// load again after a pause, while the home screen is still shown
				LoadRetry.later(HomeFragment.this, bannerLoadingText, new Runnable() {
					public void run() {
						bannerTask=new  BannerLoadTask();
						bannerTask.execute(new ArrayList[0]);
					}
				});
				return;

			}else{
				
				bannerLoadingText.setVisibility(View.INVISIBLE);
			}
			
			bannerHolder.setVisibility(View.VISIBLE);
	        int i=0;
	        
	        
	        for(final MediaItem item:banners){


                	com.daimajia.slider.library.SliderTypes.TextSliderView textSliderView = new  com.daimajia.slider.library.SliderTypes.TextSliderView(MediaHolder.context);
                    // Only spaces are escaped, so img/new banner.jpg becomes img/new%20banner.jpg;
                    // all other characters go into the URL unchanged.
                    String encodedImage=	item.image.replaceAll(" ","%20");
                    
                 Log.d("BANNER IMAGE",AppConfig.siteUrl+encodedImage);
                    
                    textSliderView
                    .image(AppConfig.siteUrl+encodedImage)
                    .setScaleType(com.daimajia.slider.library.SliderTypes.BaseSliderView.ScaleType.Fit)
                    .setOnSliderClickListener(new com.daimajia.slider.library.SliderTypes.BaseSliderView.OnSliderClickListener() {

						@Override
						public void onSliderClick(com.daimajia.slider.library.SliderTypes.BaseSliderView sliderView) {
							
							
							// For banners, title holds the target type and detail the target id;
							// only the album and event types react to a click.
							String albumId=item.detail;
							String mediaType=item.title;
							
				               Log.d("BANNER1",albumId);
				               Log.d("BANNER2",mediaType);
				               
							
							if(mediaType.equals("album")){
								
								
				                    //start album songs fragment..
				                     
				                     AlbumSongsFragment.albumQuery=albumId;
				                     AlbumSongsFragment.isSearch=true;
				                     
				                     // The album header values come from SharedValues, not from
				                     // the banner item, which supplies only the id.
				                     AlbumSongsFragment songsFragment=new AlbumSongsFragment(albumId,SharedValues.albumImage,SharedValues.albumTitle,SharedValues.artistName);
				                     FragmentSwitcher.replaceFragmentWithTag(getActivity(), R.id.activity_main_content_fragment, songsFragment, "songs");
				                     
								
							}else if(mediaType.equals("event")){
								
							
					            //show a loading dialog and fetch the event details
								loadingDialog=DialogHelper.showProcessingDialog(getActivity(), "Loading Event...");
				            	// Cancelling only closes the dialog; the task keeps running and
				            	// still opens the event.
				            	loadingDialog.setCancelable(true);
				            	
				            	// Storing it in eventTask replaces any earlier task, so onDestroy
				            	// cancels the latest one.
				            	eventTask=new EventLoadTask(albumId);
				            	eventTask.execute(new ArrayList[0]);
								
							}
							
						}
					});
                    //add your extra information
                    textSliderView.bundle(new Bundle());
                    // Each slide's bundle records its position as text, so the third banner gets
                    // extra = 2.
                    textSliderView.getBundle()
                    .putString("extra",""+i);


                    slider.addSlider(textSliderView);
	        	
	        	i++;
	        	
	        }
	        
	        
	        // Transformer, indicator, animation and a 4000 ms duration are set once, after all
	        // slides are added.
	        slider.setPresetTransformer(SliderLayout.Transformer.Default);
	        slider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
	        slider.setCustomAnimation(new com.daimajia.slider.library.Animations.DescriptionAnimation());
	        slider.setDuration(4000);
	        
		    
		}
		

		
		
	}
	
	//download featured albums in the background and return the data back to ui thread
	private class FeaturedAlbumTask extends AsyncTask{

		@Override
		protected Object doInBackground(Object... params) {
			
			return loadFeaturedAlbums((ArrayList<MediaItem>[])params);
		}
		
		protected	void	onPostExecute(Object result){
			
			showFeaturedAlbums((ArrayList<MediaItem>)result);
		}
		
		
		protected	 ArrayList<MediaItem>	 loadFeaturedAlbums(final ArrayList<MediaItem>...params){

			try {
				// Waits two seconds before loading; cancel(true) interrupts the sleep, but the
				// catch only prints the trace and loading still runs.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// The field is written here on the worker thread before onPostExecute hands the same
			// list to the adapter and the click listener reads it.
			featuredAlbums= new com.example.media.FeaturedAlbumsLoader().getFeaturedAlbums();
			return   featuredAlbums;
			
		}

		
		protected  void  showFeaturedAlbums(final ArrayList<MediaItem> albums){

			// Expects a non-null list, since size() is called before any other check.
			Log.d("FALBUM SIZE", "SIZE IS "+albums.size());
		
			// An empty list shows a message and retries. Otherwise a new adapter replaces any old
			// one, the loading text is hidden and bringToFront raises the list above its siblings.
			if(albums.size()==0){
				
				albumLoadingText.setText("No Featured Album Found!");
				// load again after a pause, while the home screen is still shown
				LoadRetry.later(HomeFragment.this, albumLoadingText, new Runnable() {
					public void run() {
						featuredTask=new FeaturedAlbumTask();
						featuredTask.execute(new ArrayList[0]);
					}
				});


			}else{
				


				//set list adapter
				featuredAdapter=new MediaListAdapter(getActivity(), albums,R.layout.list_feat_album_item,11);
				featuredAlbumList.setAdapter(featuredAdapter);

				albumLoadingText.setVisibility(View.INVISIBLE);
				
				featuredAlbumList.bringToFront();
				
			}

			
		}
	
	}
	
/**
 * Loads one event by id on a worker thread after a two-second pause, then opens it in
 * EventDetailFragment.
 */
private class EventLoadTask extends AsyncTask{

		private String eventId;
	
	public EventLoadTask(String eventId){
			
			this.eventId=eventId;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) {
			
			return fetchEvent((ArrayList<NameValuePair>[])params);
		}
		
		protected	void	onPostExecute(Object result){
			
			// Skipped when the fragment is detached, since getActivity() would be null; the
			// loading dialog is then left as it is.
			if(!isAdded())
				return;
			openEvent((ArrayList<NameValuePair>)result);
		}
		
		protected	 ArrayList<NameValuePair> fetchEvent(final ArrayList<NameValuePair>...params){
			
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			 return new EventLoader(eventId).getEventDetails();
			
		}

		
		/**
		 * Dismisses the banner's loading dialog, then passes EventLoader's list unchanged to
		 * EventDetailFragment, which reads pairs by index 0 to 8; the tag events lets Back return
		 * here.
		 */
		protected  void  openEvent(final ArrayList<NameValuePair> data){
			
			if(loadingDialog!=null){
				
				loadingDialog.dismiss();
			}
			
			EventDetailFragment detailsFragment=new EventDetailFragment(data);
		    FragmentSwitcher.replaceFragmentWithTag(getActivity(), R.id.activity_main_content_fragment, detailsFragment, "events");
		}
		
		
	}
}
