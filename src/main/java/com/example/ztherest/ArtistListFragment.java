/*
 * Lists every artist. onCreateView covers the screen with a loading text and starts an
 * ArtistLoadTask. The task fetches through ArtistLoader on a background thread and binds on the UI
 * thread with showArtists, retrying through LoadRetry while the result is empty. Tapping an artist
 * records its id in MediaHolder and replaces the main content with an AlbumListFragment built from
 * the item's id, title and image.
 */
package com.example.ztherest;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zimare.R;
import com.example.media.ArtistLoader;
import com.example.ztherest.util.LoadRetry;

import java.util.ArrayList;

public class ArtistListFragment extends Fragment
{

	ListView artistList;
	MediaListAdapter adapter;
	TextView loadingText;

	@Override
	public View onCreateView(android.view.LayoutInflater inflater,
			android.view.ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_artists, null);

		TitleHelper.setTitle(getActivity(),"ARTISTS");


		artistList = (ListView) view.findViewById(R.id.lstartists);
		loadingText=(TextView)view.findViewById(R.id.txtartistloading);
		loadingText.setVisibility(View.VISIBLE);

		int screenWidth=getActivity().getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight=getActivity().getWindowManager().getDefaultDisplay().getHeight();

		// The full-screen loading text hides the empty list until showArtists shrinks it to 0 by
		// 0.
		loadingText.setWidth(screenWidth);
		loadingText.setHeight(screenHeight);

		new ArtistLoadTask().execute(new ArrayList[0]);

		artistList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// adapter exists only after a non-empty load. item.id is kept as a string in
				// MediaHolder but is parsed with Integer.parseInt for AlbumListFragment, so a
				// non-numeric id throws NumberFormatException.
				MediaItem item = (MediaItem) adapter.getItem(position);

				// set the artist id
				MediaHolder.artistId = item.id;

				//open fragment with artist id

				AlbumListFragment albums = new AlbumListFragment(Integer.parseInt(item.id), item.title,item.image);

				// The image passed on becomes the album screen's imagePath, which that screen
				// appends to siteUrl for the header picture.
				FragmentSwitcher.replaceFragmentWithTag(getActivity(),
						R.id.activity_main_content_fragment, albums, "album");

			}
		});

		return view;
	}
	
	/**
	 * Called from doInBackground, so the network work stays off the UI thread.
	 */
	private ArrayList<MediaItem> loadArtists()
	{
		ArtistLoader loader= new ArtistLoader();
		return loader.getArtists();
	}
	
	private class ArtistLoadTask extends AsyncTask
	{

		@Override
		protected Object doInBackground(Object... params) {
			// The cast holds because execute passes an ArrayList[0], making the params array an
			// ArrayList[] at runtime.
			return fetchArtists((ArrayList<MediaItem>[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showArtists((ArrayList<MediaItem>)result);
		}
		
		protected ArrayList<MediaItem> fetchArtists(ArrayList<MediaItem>... array)
		{
			return loadArtists();
		}
		
		protected void showArtists(ArrayList<MediaItem> result)
		{
			// Empty results show the message and start another load after a pause, repeating
			// until artists arrive while the list is still shown.
			if(result.size()==0)
			{
				loadingText.setText("No Artist Found!");	
				// try loading again until artists arrive
				LoadRetry.later(ArtistListFragment.this, loadingText, new Runnable() {
					public void run() {
						new ArtistLoadTask().execute(new ArrayList[0]);
					}
				});
			}
			else
			{
			
		 	  // viewType 6 uses image as the full image path with no file name appended.
		 	  adapter = new MediaListAdapter(ArtistListFragment.this.getActivity(),
						result,
						R.layout.list_album_artist_and_playlist, 6);
			  
			  // Binding hides and shrinks the loading text and brings the list to the front.
			  artistList.setAdapter(adapter);
			  loadingText.setVisibility(View.INVISIBLE);
			  loadingText.setWidth(0);
			  loadingText.setHeight(0);
			  artistList.bringToFront();
				
			}
		}

	}
	
	

}
