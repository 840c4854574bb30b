package com.example.media;

import com.example.d.database.DatabaseManager;
import com.example.d.database.HttpHelper;
import com.example.ztherest.AppConfig;
import com.example.ztherest.JsonUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * Fetches one event by id straight from the server, with nothing stored locally.
 */
public class EventLoader
{
    private String eventId;
    
    public EventLoader(String eventId)
    {
       this.eventId = eventId;
    }

    /**
     * Returns an empty list when the request fails or no event comes back; only the first row is
     * used if several do.
     */
    public ArrayList<NameValuePair> getEventDetails()
    {
        ArrayList<ArrayList<NameValuePair>> events;
        ArrayList<NameValuePair> event = new ArrayList<NameValuePair>();
			
			String url = "";
            url =  AppConfig.baseUrl+"JSON/getEventFromId.php?eid="+eventId;
			String mediaDetailsData = HttpHelper.postRequest(url, null);
			
	        String[] content_attributes = {"event_id","image","title","host","description","startdate","enddate","currency","price"};	        
	        
	        if(mediaDetailsData!=null&&!mediaDetailsData.equals(""))
	        {
	        	ArrayList<String> data  = JsonUtils.parseJsonAttributes(mediaDetailsData,"Response",content_attributes);
	        	
	        	
	        	ArrayList<String> dataQueries = JsonUtils.splitAll(data,"&");
	            
			    events = DatabaseManager.splitIntoRows(dataQueries, content_attributes);

			    if(events.size()>0)
			    {
			    	event = events.get(0);
			    }
	        }
        
        return event;	
    }
}
