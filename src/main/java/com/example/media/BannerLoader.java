/*
 * Downloads banner records and turns them directly into MediaItems without storing them in the
 * local database. Each record's tb_id becomes the id, its type the title slot and item_id the
 * third field, with img as the picture. A null or empty response gives an empty list.
 */
package com.example.media;

import com.example.d.database.DatabaseManager;
import com.example.d.database.HttpHelper;
import com.example.ztherest.AppConfig;
import com.example.ztherest.JsonUtils;
import com.example.ztherest.MediaItem;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class BannerLoader
{
	public ArrayList<MediaItem> getBanners()
    {
		ArrayList<MediaItem> banners = new ArrayList<MediaItem>();
		
        String url = AppConfig.baseUrl+"JSON/getBanners.php";
		String response = HttpHelper.postRequest(url, null);
        
		
		String[] bannerAttributes = {"tb_id","img","type","item_id"};
		
		if(response!=null&&!response.equals(""))
        {
            ArrayList<String> data  = JsonUtils.parseJsonAttributes(response,"Response",bannerAttributes);
            ArrayList<String> values = JsonUtils.splitAll(data,"&");
            
            ArrayList<ArrayList<NameValuePair>> rows = DatabaseManager.splitIntoRows(values, bannerAttributes);
            
            
            // Declared outside the loop, so a record that lacks a key keeps the previous record's
            // value.
            String tb_id,img,type,item_id = "";
            tb_id = img = type = item_id = "";
    	    
            for(int i = 0; i<rows.size();i++)
    	    {
            	ArrayList<NameValuePair> row= rows.get(i);
            	
            	// Empty rows are skipped with continue, so any rows after them are still read.
            	if(row.size()==0 )
            	{
            		continue;	
            	}
            	
            	for(NameValuePair pair:row)
        	    {
        	    		if(pair.getName().equals("tb_id"))
        	    		{
        	    			tb_id = pair.getValue();
        	    		}
        	    		
        	    		if(pair.getName().equals("img"))
        	    		{
        	    			img = pair.getValue();
        	    		}
        	    		
        	    		if(pair.getName().equals("type"))
        	    		{
        	    			type = pair.getValue();
        	    		}
        	    		
        	    		if(pair.getName().equals("item_id"))
        	    		{
        	    			item_id = pair.getValue();
        	    		}
        	    }
            	
            	// The type goes in the title slot and item_id in the third slot, so callers must
            	// read the fields in that order.
            	banners.add(new MediaItem(tb_id, type, item_id, false, img, "", ""));
    	    }	
        }
        
		return banners;
    }
}
