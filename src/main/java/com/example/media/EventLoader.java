/*
 * Fetches one event by id and returns its first record as name/value pairs keyed by the entries in
 * eventAttributes. The result is an empty list when the response is null or empty or holds no
 * records.
 */
package com.example.media;

import com.example.d.database.DatabaseManager;
import com.example.d.database.HttpHelper;
import com.example.ztherest.AppConfig;
import com.example.ztherest.JsonUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class EventLoader
{
    private String eventId;
    
    public EventLoader(String eventId)
    {
       this.eventId = eventId;
    }

    public ArrayList<NameValuePair> getEventDetails()
    {
        ArrayList<NameValuePair> event = new ArrayList<NameValuePair>();
			
            // eventId is appended to the query string without encoding.
            String url =  AppConfig.baseUrl+"JSON/getEventFromId.php?eid="+eventId;
			String response = HttpHelper.postRequest(url, null);
			
	        String[] eventAttributes = {"event_id","image","title","host","description","startdate","enddate","currency","price"};	        
	        
	        if(response!=null&&!response.equals(""))
	        {
	        	ArrayList<String> data  = JsonUtils.parseJsonAttributes(response,"Response",eventAttributes);
	        	
	        	
	        	ArrayList<String> values = JsonUtils.splitAll(data,"&");
	            
			    ArrayList<ArrayList<NameValuePair>> events = DatabaseManager.splitIntoRows(values, eventAttributes);

			    // Only the first record is used; any further records are ignored.
			    if(events.size()>0)
			    {
			    	event = events.get(0);
			    }
	        }
        
        return event;	
    }
}
