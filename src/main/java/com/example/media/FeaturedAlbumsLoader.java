/*
 * Downloads the featured albums and turns each record directly into a MediaItem without storing it
 * in the local database. Records are matched by key, not position, so the content_id, title, name
 * and pic values can arrive in any order. A null or empty response gives an empty list.
 */
package com.example.media;

import com.example.d.database.DatabaseManager;
import com.example.d.database.HttpHelper;
import com.example.ztherest.AppConfig;
import com.example.ztherest.JsonUtils;
import com.example.ztherest.MediaItem;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class FeaturedAlbumsLoader 
{
	public ArrayList<MediaItem> getFeaturedAlbums()
    {
		ArrayList<MediaItem> albums = new ArrayList<MediaItem>();
		
        String url = AppConfig.baseUrl+"JSON/getFeaturedAlbums.php";
		String response = HttpHelper.postRequest(url, null);
        
		
		String[] albumAttributes = {"content_id","title","name","pic"};
		
		// Nothing is cached here, so each call makes a fresh request.
		if(response!=null&&!response.equals(""))
        {
            ArrayList<String> data  = JsonUtils.parseJsonAttributes(response,"Response",albumAttributes);
            ArrayList<String> values = JsonUtils.splitAll(data,"&");
            
            ArrayList<ArrayList<NameValuePair>> rows = DatabaseManager.splitIntoRows(values, albumAttributes);
            
            
            String content_id,title,name,pic;
            // Declared outside the loop, so a record that lacks a key keeps the previous record's
            // value.
            content_id = title = name = pic = "";
    	   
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
        	    	if(pair.getName().equals("content_id"))
        	    	{
        	    		content_id = pair.getValue();
        	    	}
        	    		
        	    	if(pair.getName().equals("title"))
        	    	{
        	    		title = pair.getValue();
        	    	}
        	    		
        	    	if(pair.getName().equals("name"))
        	    	{
        	    		name = pair.getValue();
        	    	}
        	    		
        	    	if(pair.getName().equals("pic"))
        	    	{
        	    		pic = pair.getValue();
        	    	}
        	    }
            	
        	    // The performer name fills the third MediaItem field.
        	    albums.add(new MediaItem(content_id, title, name, false, pic, "", ""));
    	    }	
        }
        
		return albums;
    }
}
