/*
 * Shows upcoming events. loadEvents posts to the events endpoint, parses the JSON response into
 * one name/value row per event and keeps those rows in eventRows. It turns each complete row into
 * a MediaItem for the list and drops incomplete rows from both. EventLoadTask runs loadEvents in
 * the background and binds with showEvents, which keeps a message up and retries through LoadRetry
 * while the list is empty. A tap passes the raw row at the same position to EventDetailFragment.
 */
package com.example.ztherest;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zimare.R;
import com.example.d.database.DatabaseManager;
import com.example.d.database.HttpHelper;
import com.example.ztherest.util.LoadRetry;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class EventListFragment extends Fragment{

	private ListView eventList;
	private TextView loadingText;
	private MediaListAdapter adapter;
	/**
	 * Written by loadEvents on the background thread and read by the click listener. It must hold
	 * one row per list item, in list order, and each load replaces it.
	 */
	private ArrayList<ArrayList<NameValuePair>> eventRows; 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_eventlist, null);

		TitleHelper.setTitle(getActivity(),"UPCOMING EVENTS");
		SessionHolder.authToken="events";
		eventList=(ListView)view.findViewById(R.id.lstevents);
		loadingText = (TextView) view.findViewById(R.id.txteventloading);
		//set loading text
		loadingText.setVisibility(View.VISIBLE);

		int screenWidth=getActivity().getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight=getActivity().getWindowManager().getDefaultDisplay().getHeight();

		loadingText.setWidth(screenWidth);
		loadingText.setHeight(screenHeight);
		// The listener is attached before any data exists; until showEvents sets an adapter the
		// list has no rows, so eventRows is read only after a load.
		eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) 
			{
				    // Indexes eventRows by list position; skipped rows are removed from eventRows.
				    EventDetailFragment eventDetail= new EventDetailFragment(eventRows.get(position));
			        FragmentSwitcher.replaceFragmentWithTag(getActivity(), R.id.activity_main_content_fragment, eventDetail, "events");
			}
		});

		new EventLoadTask().execute(new ArrayList[0]);
		return view;
	}
	
	public ArrayList<MediaItem> loadEvents()
	{
		ArrayList<MediaItem> eventMediaList=new ArrayList<MediaItem>();	

				// Null is passed as the post parameters. A null response skips all parsing and
				// returns the empty list, which showEvents treats as no events.
				String result = HttpHelper.postRequest(AppConfig.baseUrl+"JSON/getAllEvents.php", null);

				if(result!=null)
				{
				// The get(n) indexes below depend on this order: 1 image, 2 title, 3 host, 4
				// description, 5 start date, 6 end date, 7 currency, 8 price.
				String[] elements = { "event_id", "image","title", "host", "description", "startdate", "enddate", "currency", "price"};
				String splitNotationsBetween = "&";

				// Each parse stage can return null; any null stops the load here and returns the
				// still empty list.
				ArrayList<String> resultNamesValue = JsonUtils.parseJsonAttributes(result,"Response", elements);

				if (resultNamesValue != null)
				{
					resultNamesValue = JsonUtils.splitAll(resultNamesValue,splitNotationsBetween);

					if (resultNamesValue != null) 
					{
						// The field is replaced even when this returns null, so a failed parse
						// leaves no rows for the click listener.
						eventRows=DatabaseManager.splitIntoRows(resultNamesValue, elements);
						
					    
						
						if(eventRows!=null)
						{
						int numOfRows =eventRows.size();
						
						
						
						if (numOfRows != 0) 
						{
							// numOfRows is re-read after each removal. For example, with rows A,
							// short B, C: at index 1 B is removed, rowIndex returns to 0 and the
							// loop increments it to 1, so C is visited next and numOfRows becomes
							// 2.
							for (int rowIndex = 0; rowIndex < numOfRows; rowIndex++)
							{	
								String eImage;
								String eTitle;

								String eHost;
								String eDescription;

								String eStart;
								String eEnd;

								String eCurrency;
								String ePrice;
								
								ArrayList<NameValuePair> eventRow = eventRows.get(rowIndex);

								// A row needs all 9 fields, up to index 8.
								if (eventRow.size() > 8) 
								{
									
									eImage=eventRow.get(1).getValue();
									eTitle=eventRow.get(2).getValue();
									
									eDescription=eventRow.get(4).getValue();
									eHost=eventRow.get(3).getValue();

									eStart=eventRow.get(5).getValue();
									eEnd=eventRow.get(6).getValue();
									
									eCurrency=eventRow.get(7).getValue();
									ePrice=eventRow.get(8).getValue();
									// Only title, start date and image are shown; start date goes
									// in detail, which the adapter parses as yyyy-MM-dd.
									MediaItem item = new MediaItem("", eTitle.toUpperCase(),eStart,false, eImage, "", "");
					                eventMediaList.add(item);						
						 }else{
								// a skipped row leaves eventRows too, so positions match the list
								eventRows.remove(rowIndex--);
								numOfRows--;
						 }

					}
				
				}
			}
				}
				
			}
			
		}
		// An empty list is returned whenever the response is missing or no row is complete.
		return eventMediaList;
			
		
	}
	
	
	private class EventLoadTask extends AsyncTask
	{

		@Override
		protected Object doInBackground(Object... params) {
			return fetchEvents((ArrayList<MediaItem>[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showEvents((ArrayList<MediaItem>)result);
		}
		
		protected ArrayList<MediaItem> fetchEvents(ArrayList<MediaItem>... array)
		{
			return loadEvents();
		}
		
		protected void showEvents(ArrayList<MediaItem> result)
		{
			
				// viewType 10 renders event rows, and options type 0 is passed on. The adapter is
				// set before the count check, so getCount reflects this load's items.
				adapter = new MediaListAdapter(getActivity(),result, R.layout.list_event, 10,0);
				eventList.setAdapter(adapter);
				
				// An empty list keeps the loading text visible and fetches again 5 s later, while
				// this screen is still shown, until events appear.
				if(eventList.getCount()>0)
				{
				  loadingText.setVisibility(View.INVISIBLE);
				  loadingText.setWidth(0);
				  loadingText.setHeight(0);
				  eventList.bringToFront();
				}
				else
				{
					loadingText.setText("New Events Coming Soon!");	
					// try loading again in 5 s until events arrive
					LoadRetry.later(EventListFragment.this, loadingText, new Runnable() {
						public void run() {
							new EventLoadTask().execute(new ArrayList[0]);
						}
					});
				}
			
		}

	}

}
