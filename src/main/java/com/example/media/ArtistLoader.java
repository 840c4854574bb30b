/*
 * Downloads the artist list into the performers table and reads artists back from it as MediaItems
 * sorted by name. getArtists runs syncArtists, which posts the request, inserts the parsed rows
 * and then calls queryArtistList. Each item carries the person id, the name, an album-count label
 * and a picture. getArtistCount is protected so that subclasses can compare the server's artist
 * count with local rows.
 */
package com.example.media;

import android.util.Log;

import com.example.d.database.DatabaseManager;
import com.example.d.database.HttpHelper;
import com.example.ztherest.AppConfig;
import com.example.ztherest.JsonUtils;
import com.example.ztherest.MediaItem;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class ArtistLoader
{
   private ArrayList<MediaItem> queryArtistList()
   {
	   ArrayList<MediaItem> artists = new ArrayList<MediaItem>();
	   
	   // Only rows whose person_type is 'artist' are listed, sorted by name ascending.
	   ArrayList<ArrayList<NameValuePair>> rows = DatabaseManager.queryRows("select person_id,name,pic,albumnum from performers where person_type='artist' order by name asc");
	   
	   Log.d("FETCH ROWS", ""+rows.size());
	   // Declared outside the loop, so a row that lacks a column keeps the previous row's value.
	   String id,pic,name,albumnum="";
	
	   id = pic = name = "";
       
	   for(int i = 0; i<rows.size(); i++)
	   {
		   ArrayList<NameValuePair> row = rows.get(i);
		   for(NameValuePair pair:row)
		   { 
			   if(pair.getName().equals("person_id"))
				 {
					id = pair.getValue();
					Log.d("person_id", id);
				 }
			   
			   if(pair.getName().equals("albumnum"))
			   { 
				      String albumText = pair.getValue();
				      // Only counts above 1 are pluralized: "3" gives "3 albums", while "1" and
				      // "0" give "1 album" and "0 album"; a non-numeric value makes parseInt throw
				      // NumberFormatException.
				      if(  Integer.parseInt(albumText)>1 )
				      {
					      albumText += " albums";
				      }
				      else
				      {
					      albumText += " album";
				      }
	    	     
				      albumnum = albumText;
			   }
			   
			   if(pair.getName().equals("name"))
			   { 
				   name =  pair.getValue();
			   }
			   
			   if(pair.getName().equals("pic"))
			   {
				   pic = pair.getValue();
			   }
		   }
		   
		   // The album-count label fills the third MediaItem field.
		   MediaItem item = new MediaItem(id, name, albumnum, false, pic, "", "");
		   artists.add(item);
	   } 
	   
	   return artists;
   }
   
   /**
    * Returns the number in the first "count" entry, and 0 when the request fails.
    */
   protected int  getArtistCount()
   {
		String url =  AppConfig.baseUrl+"JSON/getArtistCount.php";
		String response = HttpHelper.postRequest(url, null);
		
		String[] countAttributes = {"count"};
	  
	    if(response!=null&&!response.equals(""))
	    { 
	        ArrayList<String> data  = JsonUtils.parseJsonAttributes(response,"Response",countAttributes);
	      
	        if(data!=null&&data.size()>0)
	        {
	        	// Only the first parsed value is used, and a non-numeric value makes parseInt
	        	// throw NumberFormatException.
	        	return Integer.parseInt(data.get(0));
	        }
	    }
	    
	    return 0;
   }
   
   private ArrayList<MediaItem> syncArtists()
   {
	    
		String url =  AppConfig.baseUrl+"JSON/getArtists.php";
		String response = HttpHelper.postRequest(url, null);
		
		String[] performerAttributes = {"person_id","name","person_type","pic","description","contact","albumnum"};
	  
	    if(response!=null&&!response.equals(""))
	    { 
	        ArrayList<String> data  = JsonUtils.parseJsonAttributes(response,"Response",performerAttributes);
	        ArrayList<String> values = JsonUtils.splitAll(data,"&");
	      
	        ArrayList<ArrayList<NameValuePair>> rows = DatabaseManager.splitIntoRows(values, performerAttributes);
	        DatabaseManager.insertAll(rows, "performers");
	    }
	    
	    // The count is only logged.
	    int rowCount = DatabaseManager.countRows("select * from performers");
	    Log.d("ROWS", ""+rowCount);

        // The list is read from the local table even when the request failed or returned nothing.
        return queryArtistList();
   }

   public ArrayList<MediaItem> getArtists()
   {
       return syncArtists();
   }
}
