/*
 * Shows one artist's albums and singles. Each argument-taking constructor keeps the artist id and
 * name, plus an image path in the three-argument one, in both fields and the argument bundle.
 * onCreateView reads the bundle back when the fields are empty. It then fills the header, starts
 * the artist image and launches an AlbumLoadTask, which fetches through loadAlbums on a background
 * thread and binds the result with showAlbums on the UI thread, retrying through LoadRetry while
 * nothing comes back. A tapped row is stored in MediaHolder and swaps the main content for a song
 * list, built differently for the "Singles" row and for an album.
 */
package com.example.ztherest;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zimare.R;
import com.example.ztherest.util.ImageLoader;
import com.example.ztherest.util.LoadRetry;
import com.example.media.ArtistAlbumsLoader;

import java.util.ArrayList;

public class AlbumListFragment extends Fragment {

	ListView albumList;
	MediaListAdapter adapter;
	int artistId;
	String artistName;
	TextView loadingText;
	TextView artistNameView;
	CircleImageView artistImage;
 String imagePath;
 /**
  * Created in every constructor, so it is bound to the looper of the thread that builds the
  * fragment; loadAlbums hands it to the deferred image loader from the background thread.
  */
 private Handler handler; 
	
	/**
	 * This constructor leaves artistName null, which is the signal onCreateView uses to take the
	 * artist from the arguments bundle instead.
	 */
	public AlbumListFragment()
	{
		handler=new Handler();
	}

	public AlbumListFragment(int artistId, String name) 
	{
		this.artistId = artistId;
		this.artistName = name;
		handler=new Handler();
		// kept in the arguments so that a recreated list shows the same artist
		Bundle args=new Bundle();
		args.putInt("artistId",artistId);
		args.putString("artistName",name);
		setArguments(args);
	}

/**
 * Like the two-argument constructor, but the image path is also stored in a field and in the
 * arguments, so a fragment rebuilt from the bundle gets it back too.
 */
public AlbumListFragment(int artistId, String name,String imagePath) 
{
	this.artistId = artistId;
	this.artistName = name;
	handler=new Handler();
	this.imagePath=imagePath;
	Bundle args=new Bundle();
	args.putInt("artistId",artistId);
	args.putString("artistName",name);
	args.putString("imagePath",imagePath);
	setArguments(args);
}

	

	@Override
	public View onCreateView(android.view.LayoutInflater inflater,
			android.view.ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_album, null);
		// A null name means the fields were never set by a constructor, so the id, name and image
		// path are all read back from the arguments.
		if(artistName==null)
		{
			artistId=getArguments().getInt("artistId");
			artistName=getArguments().getString("artistName");
			imagePath=getArguments().getString("imagePath");
		}
		TitleHelper.setTitle(getActivity(),"ALBUMS AND SINGLES");

		albumList = (ListView) view.findViewById(R.id.lstalbums);
		loadingText=(TextView)view.findViewById(R.id.txtalbumloading);
		loadingText.setVisibility(View.VISIBLE);
		
		artistNameView=(TextView)view.findViewById(R.id.txtartistname);
		artistImage=(CircleImageView)view.findViewById(R.id.imgartist);

		// artistName must be non-null by this point, either from a constructor or from the
		// arguments, because it is upper-cased here.
		artistNameView.setText(artistName.toUpperCase());
		

		// The loading text is stretched to the full display size so that it covers the list until
		// showAlbums shrinks it to 0 by 0.
		int screenWidth=getActivity().getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight=getActivity().getWindowManager().getDefaultDisplay().getHeight();

		Log.d("IMAGE IS ",AppConfig.siteUrl+imagePath);
		// This first load uses the stored image path; loadAlbums later loads the performer picture
		// returned by the server into the same view.
		ImageLoader.loadImage(getActivity(),artistImage,AppConfig.siteUrl+imagePath);
		loadingText.setWidth(screenWidth);
		loadingText.setHeight(screenHeight);
		
		// The empty ArrayList array only satisfies execute; the task ignores its parameters.
		new AlbumLoadTask().execute(new ArrayList[0]);

		//set on item click listener
		albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) 
			{
				// adapter is assigned only in showAlbums after a non-empty load, and until then
				// the list has no rows to tap.
				MediaItem item = (MediaItem) adapter.getItem(position);
				MediaHolder.selectedItem=item;
			
			// The "Singles" row builds a query for this artist's audio that is ready and not part
			// of an album, joining details, locations and performers, and passes it to
			// SongListFragment with the store options type.
			if(item.title.equals("Singles"))
			{
				String query="select performers.name,media_details.content_id,media_details.title,media_location.duration,media_details.pic,media_location.file,"
						+"media_location.likes,media_location.location_id,media_location.specific_title " 
						+" from media_details,media_location,performers where " 
						+" media_details.person_id=performers.person_id and media_details.content_id=media_location.content_id"
						+" and media_details.person_id='"+artistId+"' and media_details.status='ready' and media_details.isalbum='no' and media_details.type='audio'";

				SongListFragment songsFrag = new SongListFragment(item.id, item.detail,query,SongOptionsDialog.TYPE_STORE,"SINGLES");

				FragmentSwitcher.replaceFragmentWithTag(getActivity(),
						R.id.activity_main_content_fragment, songsFrag, "songs");		
			}
			else
			{
				// An album row records its title in MediaHolder and opens AlbumSongsFragment with
				// the item's id, image, title and detail.
				MediaHolder.albumTitle=item.title;
				Log.d("ALBUM TITLE",MediaHolder.albumTitle);
				
				AlbumSongsFragment albumSongs = new AlbumSongsFragment(item.id,
						 item.image,item.title,item.detail);

				FragmentSwitcher.replaceFragmentWithTag(getActivity(),
						R.id.activity_main_content_fragment, albumSongs, "songs");

			}

			}
		});

		return view;
	}

	/**
	 * Runs on the task's background thread. It loads the albums and the performer picture through
	 * one ArtistAlbumsLoader keyed by artistId as a string, and it touches artistImage only
	 * through the deferred loader and handler.
	 */
	private ArrayList<MediaItem> loadAlbums()
	 {

		ArtistAlbumsLoader albumsLoader = new ArtistAlbumsLoader(
				String.valueOf(artistId));

        ArrayList<MediaItem> data=albumsLoader.getArtistAlbums();

		String imageData=albumsLoader.getPerformerPic();
	    	Log.d("PICTURE",imageData);
		
	    	ImageLoader.loadImageDeferred(handler,artistImage,imageData,false);
			return data;

	}
	
	/**
	 * A raw AsyncTask; the casts in doInBackground and onPostExecute hold only because fetchAlbums
	 * always returns an ArrayList of MediaItem.
	 */
	private class AlbumLoadTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			// The cast works because execute is given an ArrayList[0], so the varargs array's
			// runtime type is already ArrayList[].
			return fetchAlbums((ArrayList<MediaItem>[])params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			showAlbums((ArrayList<MediaItem>)result);
		}
		
		protected ArrayList<MediaItem> fetchAlbums(ArrayList<MediaItem>... arrayLists) 
		{
			return loadAlbums();
		}
		
		protected void showAlbums(ArrayList<MediaItem> result) 
		{
			// An empty result shows the message and starts a new load after a pause, repeating
			// for as long as nothing comes back and the list is still shown.
			if(result.size()==0)
			{
				loadingText.setText("No Album Found!");	
				// try loading again until albums arrive
				LoadRetry.later(AlbumListFragment.this, loadingText, new Runnable() {
					public void run() {
						new AlbumLoadTask().execute(new ArrayList[0]);
					}
				});
			}
			else
			{
			  Log.d("DATA SIZE",""+result.size());
		    Log.d("PICTURES","STARTED");
		 	  // viewType 1 fills title and detail and loads art from baseUrl plus image plus the
		 	  // album art file name.
		 	  adapter = new MediaListAdapter(AlbumListFragment.this.getActivity(),
						result,
						R.layout.list_album_artist_and_playlist, 1);
			  
			  albumList.setAdapter(adapter);
			  // The loading text is hidden and shrunk, and the list is brought to the front so the
			  // rows are drawn on top.
			  loadingText.setVisibility(View.INVISIBLE);
			  loadingText.setWidth(0);
			  loadingText.setHeight(0);
			  albumList.bringToFront();
			}
		}
		
	}

}
