/*
 * Loads the current member's playlists from the server as MediaItems and also keeps a matching
 * list of id/name pairs. Both lists are fields that loadPlaylists refills, and getPlaylistPairs
 * returns the pair list itself. Reading the pairs is therefore valid only after a load, and a
 * later load changes them.
 */
package com.example.media;

import android.util.Log;

import com.example.d.database.DatabaseManager;
import com.example.d.database.HttpHelper;
import com.example.ztherest.AppConfig;
import com.example.ztherest.JsonUtils;
import com.example.ztherest.MediaItem;
import com.example.ztherest.util.UserSession;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The lists are fields, cleared at the start of each load so that they hold the latest one.
 */
public class PlaylistLoader
{
	ArrayList<MediaItem> playlists = new ArrayList<MediaItem>();
	ArrayList<NameValuePair> playlistPairs = new ArrayList<NameValuePair>();
	
    /**
     * Returns the live field, so a later loadPlaylists call empties and refills the list the
     * caller holds.
     */
    public ArrayList<NameValuePair> getPlaylistPairs()
    {
       return playlistPairs;
    }
	
   public ArrayList<MediaItem> loadPlaylists()
   {
	   playlists.clear();
	   playlistPairs.clear();
	   // The member id is read from UserSession at call time and appended without encoding.
	   String url =  AppConfig.baseUrl+"JSON/getPlayList.php?mem_id="+UserSession.memberId;
	   String response = HttpHelper.postRequest(url,null);
	   String[] playlist_attributes = {"play_id","playlist_name"};
	   
	   
	   if(response!=null&&!response.equals(""))
	   {
		   ArrayList<String> data = JsonUtils.parseJsonAttributes(response,"Response",playlist_attributes);
           ArrayList<String> values = JsonUtils.splitAll(data,"&");
           
           ArrayList<ArrayList<NameValuePair>> rows = DatabaseManager.splitIntoRows(values, playlist_attributes);
           
           Log.d("ARRR",""+rows.size());
           for(int i = 0; i<rows.size();i++)
           {
                   ArrayList<NameValuePair> row = rows.get(i);
                   Log.d("BRRR",""+row.size());
                   // The first empty row ends the loop with break, so any rows after it are
                   // dropped, unlike the loaders that skip empty rows with continue.
                   if(row.size()==0)
                   {
                       break;
                   }else
                   {
                       // Read by position: index 0 is play_id and index 1 is playlist_name,
                       // following the playlist_attributes order.
                       NameValuePair idPair = row.get(0);
                       NameValuePair namePair = row.get(1);
                       // The pair's name is the playlist id and its value is the playlist name.
                       playlistPairs.add(new BasicNameValuePair(idPair.getValue(), namePair.getValue()));
                       // Playlist items carry a null picture and an empty third field.
                       playlists.add(new MediaItem(idPair.getValue(), namePair.getValue(), "", false, null, "", ""));
                   }
           }
           
          
	   }
	   
	   return playlists;
   }
}
