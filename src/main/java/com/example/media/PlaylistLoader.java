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
	ArrayList<MediaItem> albums = new ArrayList<MediaItem>();
	ArrayList<NameValuePair> playlistPairs = new ArrayList<NameValuePair>();
	
    public ArrayList<NameValuePair> getPlaylistPairs()
    {
       return playlistPairs;
    }
	
   public ArrayList<MediaItem> loadPlaylists()
   {
	   albums.clear();
	   playlistPairs.clear();
	   String url =  AppConfig.baseUrl+"JSON/getPlayList.php?mem_id="+UserSession.memberId;
	   String results = HttpHelper.postRequest(url,null);
	   String[] playlist_attributes = {"play_id","playlist_name"};
	   
	   
	   ArrayList<ArrayList<NameValuePair>> rows;
	   
	   if(results!=null&&!results.equals(""))
	   {
		   ArrayList<String>playlists = JsonUtils.parseJsonAttributes(results,"Response",playlist_attributes);
           ArrayList<String> resultsQueries = JsonUtils.splitAll(playlists,"&");
           
           rows = DatabaseManager.splitIntoRows(resultsQueries, playlist_attributes);
           
           Log.d("ARRR",""+rows.size());
           for(int i = 0; i<rows.size();i++)
           {
                   ArrayList<NameValuePair> row = rows.get(i);
                   Log.d("BRRR",""+row.size());
                   if(row.size()==0)
                   {
                       // The first empty row ends the loop, so any later rows are ignored.
                       break;
                   }else
                   {
                       // Fields are read by position: index 0 is play_id and index 1 is
                       // playlist_name, matching the attribute order above.
                       NameValuePair pair0 = row.get(0);
                       NameValuePair pair1 = row.get(1);
                       // Each pair stores the playlist id as the name and the playlist name as the
                       // value.
                       playlistPairs.add(new BasicNameValuePair(pair0.getValue(), pair1.getValue()));
                       albums.add(new MediaItem(pair0.getValue(), pair1.getValue(), "", false, null, "", ""));
                   }
           }
           
          
	   }
	   
	   return albums;
   }
}
