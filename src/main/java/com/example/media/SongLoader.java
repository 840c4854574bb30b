/*
 * Loads the tracks of one content id. fetchAlbumSongs posts a single request whose response holds
 * performer, detail and location data under prefixed keys, stores each set in its own table and
 * then calls loadTracks. loadTracks clears the shared state and chooses loadAlbumTracks when the
 * content's person_id is "1", or loadSingleTracks otherwise. Both loaders return MediaItems for
 * display, append Song objects to songs, set trackCount and count unpurchased tracks in
 * skippedCount. A track plays from a local file only when a completed download exists and the
 * purchase or subscription check passes; otherwise it streams from the site. getSongs,
 * getTrackCount and getSkippedCount reflect only the last getAlbumSongs call.
 */
package com.example.media;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.util.Log;

import com.example.d.database.DatabaseManager;
import com.example.d.database.HttpHelper;
import com.example.ztherest.AppConfig;
import com.example.ztherest.JsonUtils;
import com.example.ztherest.MediaItem;
import com.example.ztherest.Song;
import com.example.ztherest.account.Subscription;
import com.example.ztherest.purchase.PurchaseChecker;
import com.example.ztherest.util.SharedValues;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class SongLoader 
{
    /**
     * Filled by the two track loaders and cleared at the start of loadTracks; getSongs hands out
     * this same list.
     */
    private ArrayList<Song> songs = new ArrayList<Song>();
    private Activity activity;
    private String contentId;
    /**
     * Set to the number of rows the last track loader read.
     */
    private int trackCount = 0;
    /**
     * Counts tracks that PurchaseChecker does not report as purchased, whether or not they have a
     * local copy.
     */
    private int skippedCount = 0;
    
    public SongLoader(Activity activity,String contentId)
    {
    	this.contentId = contentId;
    	this.activity = activity;
    }
    
    /**
     * String.valueOf turns a null id into "null" before escaping, and sqlEscapeString quotes the
     * value and doubles inner quotes.
     */
    private static String sqlString(String value)
    {
    	return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
    
    public ArrayList<Song> getSongs()
    {
       return songs;
    }
    
    public int  getTrackCount()
    {
    	return trackCount;
    }
    
    public int getSkippedCount()
    {
    	return skippedCount;
    }
    
    /**
     * Returns the person_id of the first matching media_details row, or "-1" when the content is
     * not stored; "-1" sends loadTracks to loadSingleTracks.
     */
    public String getPerformerIdForContent()
    { 
        String query = "select person_id from media_details where content_id="+sqlString(contentId);
	
	    ArrayList<ArrayList<NameValuePair>> results = DatabaseManager.queryRows(query);
	
	    if(results.size()>0)
	    {
	        ArrayList<NameValuePair> row = results.get(0);
	        return row.get(0).getValue();
	    }
	
    	return "-1";
    }
    
    private ArrayList<MediaItem> loadAlbumTracks()
    {
		// The subquery takes the performer name from each location's own person_id, so each track
		// shows its own artist instead of the content owner.
		String query = "select media_location.location_id,media_details.title,media_details.pic,media_location.specific_title, (select name from performers where person_id=media_location.person_id) as name,media_location.file,media_location.duration,media_location.likes from media_location,media_details where media_location.content_id="+sqlString(contentId)+" and media_location.content_id = media_details.content_id";
	
	    ArrayList<MediaItem> tracks = new ArrayList<MediaItem>();

	  
	    // Declared outside the row loop, so a row that lacks a column keeps the previous track's
	    // value.
	    String name = "";
	    String specific_title = "";
	    String trackId = "";
	    String likes = "";
	    String duration = "";
	    String file = "";
	    String title = "";
	    String pic = "";
	
	    ArrayList<ArrayList<NameValuePair>>  results = DatabaseManager.queryRows(query);

	    for(int i = 0;i<results.size();i++)
	    {
	        ArrayList<NameValuePair> row = results.get(i);
	        for(NameValuePair pair:row)
	        {
		        if(pair.getName().equals("location_id"))
		        {
		            trackId = pair.getValue();
		        }
		
		        if(pair.getName().equals("specific_title"))
		        {
		            specific_title = pair.getValue();
		        }
		        
		        if(pair.getName().equals("name"))
		        {
		            name = pair.getValue();
		        }
		        
		        if(pair.getName().equals("file"))
		        {
		            file = pair.getValue();
		        }
		
		        if(pair.getName().equals("duration"))
		        {
		            duration = pair.getValue();
		         }
		
		        if(pair.getName().equals("likes"))
		        {
		            likes = pair.getValue();
		        }   
		        
		        if(pair.getName().equals("title"))
	    		{
		        	title = pair.getValue();
	    		}
	    		
	    		if(pair.getName().equals("pic"))
	    		{
	    			pic = pair.getValue(); 
	    		}
		
	        }
	        
	        boolean isPlayable = false;
	        String url;
	        
	        //remember the album title and artist of the current track
	        SharedValues.albumTitle = title;
	        // Written on every row, so after the loop these hold the last track's album title and
	        // always "Various Artists".
	        SharedValues.artistName = "Various Artists";
	        
	        //checking public download folder
	        File publicFolder = new File(Environment.getExternalStorageDirectory().getPath() + AppConfig.downloadPath +"/"+name+"/"+title+"/"+specific_title+".mp3");
	        //checking private folder
	        File privateFolder = new File(activity.getDir("zim", Activity.MODE_PRIVATE),AppConfig.downloadPath+"/"+name+"/"+title+"/"+specific_title+".mp3");
	        
	        
	        Log.d("PRIVATEFOLDER", privateFolder.getAbsolutePath()+" "+privateFolder.exists());
	        
	        // The conditions are checked left to right and stop at the first false one, so the
	        // download table and purchase checks run only when the public file exists; all three
	        // must pass.
	        if(publicFolder.exists()&&DatabaseManager.countRows("select * from download where file="+sqlString(file)+" and status='done'")>0&&PurchaseChecker.isPurchased(trackId, "song"))
	        {
	            isPlayable = true; 
	            url = publicFolder.getAbsolutePath(); 
	            Log.d("PUBLICFOLDER", "ABOUT TO PLAY "+url);
	        }else if(privateFolder.exists()&&PurchaseChecker.isFree(trackId, "song")&&Subscription.subscriptionType.equals("premium")&&DatabaseManager.countRows("select * from download where file="+sqlString(file)+" and status='done'")>0)
	        {
	            isPlayable = true; 
	            url = privateFolder.getAbsolutePath(); 
	            Log.d("PRIVATEFOLDER", "ABOUT TO PLAY "+url);
	        }else
	        {
	            // Otherwise the track streams from siteUrl plus the stored file path, and
	            // isPlayable stays false, so isPlayable marks local playback only.
	            url = AppConfig.siteUrl+file;
	        }

	        // This check is separate from the branch above, so a free track played from the
	        // private folder still counts as skipped when it is not purchased.
	        if(!PurchaseChecker.isPurchased(trackId, "song"))
	        {
	        	skippedCount++;
	        }
	        
	         // The display item uses the file path as its id and carries the location id as its
	         // last argument.
	         MediaItem songEntry = new MediaItem(file, specific_title, name, isPlayable, pic, likes, "",trackId);
             tracks.add(songEntry);
	         
	         // The picture gets siteUrl as a prefix, while url may be a local path or a site URL
	         // depending on the branch taken.
	         Song track = new Song(trackId,contentId,"",url,AppConfig.siteUrl+pic,duration,specific_title,title,name,"true");
	         songs.add(track);
	   
	    }
	    
	    // Set from this call's list, so it counts only the tracks just loaded.
	    trackCount = tracks.size();
	    return tracks;
    }
    
    private ArrayList<MediaItem> loadSingleTracks()
    {
	    // Here the performer comes from media_details.person_id, so every track shows the content
	    // owner's name.
	    String query = "select performers.name,media_location.location_id,media_location.specific_title,media_details.pic,media_details.title,media_location.file,media_location.duration,media_location.likes from media_location,media_details,performers where media_location.content_id="+sqlString(contentId)+" and media_location.content_id = media_details.content_id and performers.person_id = media_details.person_id";
	
	    ArrayList<MediaItem> tracks = new ArrayList<MediaItem>();

	   
	    // Declared outside the row loop, so a row that lacks a column keeps the previous track's
	    // value.
	    String name = "";
	    String specific_title = "";
	    String trackId = "";
	    String likes = "";
	    String duration = "";
	    String file = "";
	    String title = "";
	    String pic = "";
	
	    ArrayList<ArrayList<NameValuePair>>  results = DatabaseManager.queryRows(query);

	    for(int i = 0;i<results.size();i++)
	    {
	        ArrayList<NameValuePair> row = results.get(i);
	        for(NameValuePair pair:row)
	        {
		
		        if(pair.getName().equals("location_id"))
		        {
		            trackId = pair.getValue();
		        }
		        
		        if(pair.getName().equals("specific_title"))
		        {
		            specific_title = pair.getValue();
		        }
	
		        if(pair.getName().equals("duration"))
		        {
		            duration = pair.getValue();
		         }
	
		        if(pair.getName().equals("file"))
		        {
		            file = pair.getValue();
		        }
	        
		        if(pair.getName().equals("likes"))
		        {
		            likes = pair.getValue();
		        }
	        
		        if(pair.getName().equals("name"))
		        {
		            name = pair.getValue();
		        }
		        
		        if(pair.getName().equals("pic"))
	    		{
		        	pic = pair.getValue();
	    		}
	    		
	    		if(pair.getName().equals("title"))
	    		{
	    			title = pair.getValue();
	    		}
	
	        }
	        
	        boolean isPlayable = false;
	        String url;
	      
	        //remember the album title and artist of the current track
	        SharedValues.albumTitle = title;
	        // Unlike loadAlbumTracks, the artist name comes from the row, and after the loop it
	        // holds the last track's performer.
	        SharedValues.artistName = name;
	        
	        //checking public download folder
	        File publicFolder = new File(Environment.getExternalStorageDirectory().getPath() + AppConfig.downloadPath +"/"+name+"/"+title+"/"+specific_title+".mp3");
	        //checking private folder
	        File privateFolder = new File(activity.getDir("zim", Activity.MODE_PRIVATE),AppConfig.downloadPath+"/"+name+"/"+title+"/"+specific_title+".mp3");
	        
	        
	        Log.d("PRIVATEFOLDER", privateFolder.getAbsolutePath()+" "+privateFolder.exists());
	        
	        // Uses the same playback rules as loadAlbumTracks: a public copy needs a completed
	        // download and a purchase.
	        if(publicFolder.exists()&&DatabaseManager.countRows("select * from download where file="+sqlString(file)+" and status='done'")>0&&PurchaseChecker.isPurchased(trackId, "song"))
	        {
	            isPlayable = true; 
	            url = publicFolder.getAbsolutePath(); 
	            Log.d("PUBLICFOLDER", "ABOUT TO PLAY "+url);
	        }else if(privateFolder.exists()&&PurchaseChecker.isFree(trackId, "song")&&Subscription.subscriptionType.equals("premium")&&DatabaseManager.countRows("select * from download where file="+sqlString(file)+" and status='done'")>0)
	        {
	            isPlayable = true; 
	            url = privateFolder.getAbsolutePath(); 
	            Log.d("PRIVATEFOLDER", "ABOUT TO PLAY "+url);
	        }else
	        {
	            url = AppConfig.siteUrl+file;
	        }

	        // Counted independently of the playback branch, as in loadAlbumTracks.
	        if(!PurchaseChecker.isPurchased(trackId, "song"))
	        {
	        	skippedCount++;
	        }
	        
	         MediaItem songEntry = new MediaItem(file, specific_title, name, isPlayable, pic, likes, "",trackId);
             tracks.add(songEntry);
	         
	         Song track = new Song(trackId,contentId,"",url,AppConfig.siteUrl+pic,duration,specific_title,title,name,"true");
	         songs.add(track);
	   
	    }
	    
	    // Set from this call's list, so it counts only the tracks just loaded.
	    trackCount = tracks.size();
	    return tracks;
    }
    
    /**
     * Songs and the skipped count are cleared first so repeated loads do not pile up, since both
     * loaders only append.
     */
    private ArrayList<MediaItem> loadTracks()
    {
    	songs.clear();
    	skippedCount = 0;
    	
	    // The id is compared as text, so only the exact string "1" selects the per-track-artist
	    // query.
	    if(getPerformerIdForContent().equals("1"))
	    {
	        return loadAlbumTracks();//when various artists is detected, use the specific artist for the tracks	
	    }else
	    {
	    	return loadSingleTracks();
	    }
    }
    
    private ArrayList<MediaItem> fetchAlbumSongs()
    {

        Log.d("SONGS ID", contentId);
        // contentId is appended to the query string without encoding.
        String url = AppConfig.baseUrl+"JSON/getAlbumSongsFromContentID.php?conid="+contentId;
        
		String response = HttpHelper.postRequest(url, null);

		// The response's performer keys are prefixed; the two arrays line up by index, so pid is
		// stored as person_id and p_pic as pic.
		String[] performerNames = {"pid","name","person_type","p_pic","description","contact","albumnum"};
		String[] performerColumns = {"person_id","name","person_type","pic","description","contact","albumnum"};
		
	    if(response!=null&&!response.equals(""))
	    {
	        // The same response is parsed three times, once per table, each time with a different
	        // key set.
	        ArrayList<String> data = JsonUtils.parseJsonAttributes(response,"Response",performerNames);
	        ArrayList<String> values = JsonUtils.splitAll(data,"&");
	        ArrayList<ArrayList<NameValuePair>> rows = DatabaseManager.splitIntoRows(values, performerColumns);
	     

        	DatabaseManager.insertAll(rows, "performers");
	    }

	     // Likewise cp_id is stored as person_id and c_pic as pic in media_details.
	     String[] detailNames = {"content_id","cp_id","title","category","type","isalbum","c_pic","upload_time","released_time","free","status"};
	     String[] detailColumns = {"content_id","person_id","title","category","type","isalbum","pic","upload_time","released_time","free","status"};
		
	     
	     if(response!=null&&!response.equals(""))
	     { 
		     ArrayList<String> data = JsonUtils.parseJsonAttributes(response,"Response",detailNames);
		     ArrayList<String> values = JsonUtils.splitAll(data,"&"); 
		      
		     ArrayList<ArrayList<NameValuePair>> rows = DatabaseManager.splitIntoRows(values, detailColumns);
		        
		     DatabaseManager.insertAll(rows, "media_details");
	     }
         
         // lc_id and lp_id are stored as content_id and person_id in media_location.
         String[] locationNames  = {"location_id","lc_id","lp_id","specific_title","duration","file","likes","shares","playes"};
         String[] locationColumns  = {"location_id","content_id","person_id","specific_title","duration","file","likes","shares","playes"};
     
        /*media_location table entry*/ 
        if(response!=null&&!response.equals(""))
        {
        	ArrayList<String> data = JsonUtils.parseJsonAttributes(response,"Response",locationNames);
        	ArrayList<String> values = JsonUtils.splitAll(data,"&");
         
		    ArrayList<ArrayList<NameValuePair>> rows = DatabaseManager.splitIntoRows(values, locationColumns);
	        DatabaseManager.insertAll(rows, "media_location");
        }

	    // The tracks are read from the local tables even when the response was empty, so earlier
	    // stored data is still returned.
	    return loadTracks(); 
         
    }
    
    

    /**
     * Each call repeats the server sync and resets songs and skippedCount before loading.
     */
    public ArrayList<MediaItem> getAlbumSongs()
    {
        return fetchAlbumSongs();
    }    
}
