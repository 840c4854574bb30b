/*
 * Builds one artist's album list by syncing server data into the local database and then reading
 * it back. getArtistAlbums runs fetchArtistData, which posts up to three requests and stores the
 * results in media_details, performers and media_location, then calls getArtistContent to read
 * them. getArtistContent lists the artist's own albums, puts a "Singles" entry first when
 * hasSingles finds ready audio singles, and appends collections from getCollectionAlbums.
 * performerPic is shared state that each row read overwrites, so getPerformerPic is meaningful
 * only after getArtistAlbums has run.
 */
package com.example.media;

import android.database.DatabaseUtils;
import android.util.Log;

import com.example.d.database.DatabaseManager;
import com.example.d.database.HttpHelper;
import com.example.ztherest.AppConfig;
import com.example.ztherest.JsonUtils;
import com.example.ztherest.MediaItem;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * Extends ArtistLoader so fetchArtistData can call the inherited getArtistCount and compare the
 * server's artist count with the local one.
 */
public class ArtistAlbumsLoader extends ArtistLoader
{
	
	private String artistId;
	/**
	 * Holds the p_pic value of the last row read by either query; it starts empty, which
	 * getPerformerPic reports as " -- ".
	 */
	private String performerPic = "";
	
	
    public ArtistAlbumsLoader(String id) 
    {
       this.artistId = id; 
    }
    
    /**
     * String.valueOf turns a null id into the text "null" before escaping, and sqlEscapeString
     * wraps the value in single quotes and doubles inner quotes, so O'Neil becomes 'O''Neil'.
     */
    private static String sqlString(String value)
    {
    	return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
    
    private ArrayList<MediaItem> getCollectionAlbums()
    {
    	Log.d("artist_id", String.valueOf(artistId));
    	// Ordering by content_id keeps all track rows of one collection next to each other, which
    	// the de-duplicating loop below depends on.
    	String query ="select media_location.content_id,media_location.person_id,media_details.title,media_details.pic,performers.name,performers.pic as p_pic from media_location INNER JOIN media_details ON media_location.content_id=media_details.content_id INNER JOIN performers ON media_location.person_id=performers.person_id where media_details.isalbum='collection' and media_location.person_id="+sqlString(artistId)+" order by media_location.content_id";
    	ArrayList<MediaItem> albums = null;
		
    	
	    // When queryRows returns null the method returns null rather than an empty list.
	    ArrayList<ArrayList<NameValuePair>> rows = DatabaseManager.queryRows(query);
	    String cid,title,pic,name;
        String previousId = "";
        if(rows!=null)
	    {
	        cid = title = pic = name = "";
	    
		    albums = new ArrayList<MediaItem>();
			for(int i = 0; i<rows.size();i++)
			{ 
				 ArrayList<NameValuePair> row = rows.get(i); 
				 // Columns are read by position, so these indexes must follow the select order: 0
				 // content_id, 2 title, 3 pic, 4 name, 5 p_pic; index 1 (person_id) is unused.
				 NameValuePair idPair = row.get(0);
				 NameValuePair titlePair = row.get(2);
				 NameValuePair picPair = row.get(3);
				 NameValuePair namePair = row.get(4);
				 NameValuePair performerPicPair = row.get(5);

				 // Set on every row, duplicates included, so the field ends with the last row's
				 // performer picture.
				 performerPic =performerPicPair.getValue();
			 
				 // a collection spans several rows, one per track, kept together by the ordering; add it once
				 if(!idPair.getValue().equals(previousId))
				{
					 // previousId starts as "", so the first row always adds an item; ids 5, 5, 7
					 // in that order yield two items.
					 previousId =  idPair.getValue();
					 cid = idPair.getValue();
					 title = titlePair.getValue();
					 pic = picPair.getValue(); 
					 name = namePair.getValue()  + " and various artists";
					 
					 MediaItem entry = new MediaItem(cid, title, name, false, pic, "", "");
					 albums.add(entry);
					
				}
			}
	    }
        return albums;
    }
    
    private boolean hasSingles()
    {
    	// A count query returns one row even when nothing matches, so row 0 holds a number such as
    	// "0", which gives false.
    	String query = "select count(content_id) as singlenum from media_details where person_id="+sqlString(artistId)+" and isalbum='no' and type='audio' and status='ready'";
        ArrayList<ArrayList<NameValuePair>> rows = DatabaseManager.queryRows(query);
        ArrayList<NameValuePair> resRow = rows.get(0);
        NameValuePair pair = resRow.get(0);
        Log.d("name value", pair.getValue());
        return Integer.parseInt(pair.getValue())>0;
    }
    
    private ArrayList<MediaItem> getArtistContent()
    {
    	// Unlike getCollectionAlbums, this query is read by column name, so its select order can
    	// change freely.
    	String query = "select media_details.content_id,performers.name,media_details.title,media_details.pic as pic,performers.pic as p_pic  from performers,media_details where  performers.person_id=media_details.person_id and media_details.person_id="+sqlString(artistId)+" and media_details.status='ready' and media_details.isalbum='yes'";
    	ArrayList<MediaItem> albums = new ArrayList<MediaItem>();
    	ArrayList<ArrayList<NameValuePair>> rows = DatabaseManager.queryRows(query);
    	String cid,title,pic,name;
	    // These variables live outside the row loop, so a row that lacks a column keeps the
	    // previous row's value.
	    cid = title = pic = name = "";

	    for(int i = 0; i<rows.size();i++)
	    {
	    	ArrayList<NameValuePair> row = rows.get(i);
	    	for(NameValuePair pair:row)
	    	{
	    		if(pair.getName().equals("title"))
	    		{
	    			title  = pair.getValue();
	    		}
	    		
	    		if(pair.getName().equals("name"))
	    		{
	    			name  = pair.getValue();
	    		}
	    		
	    		if(pair.getName().equals("pic"))
	    		{
	    			pic  = pair.getValue();
	    		}
	    		
	    		if(pair.getName().equals("content_id"))
	    		{
	    			cid  = pair.getValue();
	    		}
	    		
	    		if(pair.getName().equals("p_pic"))
	    		{
	    			performerPic = pair.getValue();
	    		}
	    	}
	    	MediaItem album = new MediaItem(cid, title, name, false, pic, "", "");
	    	albums.add(album);
	    }
	    
	    if(hasSingles())
        {
	    	// The Singles entry uses the artist id as its id and the name and pic left by the last
	    	// album row, which stay "" when the artist has no albums; index 0 puts it first.
	    	MediaItem album = new MediaItem(String.valueOf(artistId), "Singles", name, false, pic, "", "");
	    	albums.add(0,album);
        }
	    
	    ArrayList<MediaItem> collectionAlbums = getCollectionAlbums();
	    Log.d("albbbb",String.valueOf(collectionAlbums.isEmpty()));
	    if(collectionAlbums!=null)
	    {
	    	// Collections come last, giving the order Singles, own albums, collections.
	    	for(MediaItem collectionAlbum:collectionAlbums)
	    	{
	    		albums.add(collectionAlbum);
	    	}
	    }

    	
    	return albums;
    }
    
    /**
     * Returns " - " for null and " -- " for an empty value, so callers can tell those two cases
     * from a real picture value.
     */
    public String getPerformerPic()
    {
    	if(performerPic==null)
    	{
    		return " - ";
    	}
    	
    	if(performerPic.equals(""))
    	{ 
    		return " -- "; 	
    	}
    	
    	return performerPic;    
    }
    
    
    private ArrayList<MediaItem> fetchArtistData()
    {
        // artistId is appended to the query string without encoding.
        String url = AppConfig.baseUrl+"JSON/getAlbumsOrSinglesFromArtist.php?id="+artistId;
		String response = HttpHelper.postRequest(url, null);
		
		//content
        String[] content_attributes = {"content_id","person_id","title","category","type","isalbum","pic","upload_time","released_time","free","status"};
  
        // A null or empty response skips the insert, but the method still reads whatever is
        // already stored locally.
        if(response!=null&&!response.equals(""))
        {
            //parse the data, get the media details
        	ArrayList<String> data  = JsonUtils.parseJsonAttributes(response,"Response",content_attributes);
        	//split the response into single records
            ArrayList<String> values = JsonUtils.splitAll(data,"&");
		    if(values!=null)
		    {
		        //insert data row by row into media_details table
		    	DatabaseManager.insertAll(DatabaseManager.splitIntoRows(values, content_attributes), "media_details");
		    }
        }

        // The performers list is downloaded again only when the server reports more artists than
        // are stored locally; getArtistCount returns 0 on failure, so a failed count skips this
        // step.
        int performerCount = DatabaseManager.countRows("select * from performers where person_type='artist'");
        if(getArtistCount()>performerCount)
		{
			Log.d("FETCHING", "FETCHIG ARTISTS ONLINE FROM ALBUMS BROWSE"); 
		    url =  AppConfig.baseUrl+"JSON/getArtists.php";
		    response = HttpHelper.postRequest(url, null);
		
		    String[] performers_attributes = {"person_id","name","person_type","pic","description","contact","albumnum"};
      
		    if(response!=null&&!response.equals(""))
		    { 
		            ArrayList<String> data  = JsonUtils.parseJsonAttributes(response,"Response",performers_attributes);
		            ArrayList<String> values = JsonUtils.splitAll(data,"&");
				    //inserting performers data in the performers table
				    DatabaseManager.insertAll(DatabaseManager.splitIntoRows(values, performers_attributes), "performers");
		    }
		 }
        
        //media_location
        
        response = HttpHelper.postRequest(AppConfig.baseUrl+"JSON/getSongsFromCollectionByArtist.php?id="+artistId, null );
        Log.d("ARTIST", artistId);
        // The attribute order is also the column order that splitIntoRows uses for media_location
        // rows.
        String[] location_attributes = {"location_id","content_id","person_id","specific_title","duration","file","likes","shares","playes"};
        if(response!=null&&!response.equals(""))
        {
            //values gets the single records
            ArrayList<String> data  = JsonUtils.parseJsonAttributes(response,"Response",location_attributes);
            ArrayList<String> values = JsonUtils.splitAll(data,"&");
            if(values!=null&&values.size()>0)
	    	{
	    		 Log.d("splitted", ""+values.size());
	    		 DatabaseManager.insertAll(DatabaseManager.splitIntoRows(values, location_attributes), "media_location");
	    	}
           
        }
        
        
        // These counts are only logged and do not affect the result.
        int rowCount = DatabaseManager.countRows("select * from media_details");
        Log.d("media_details_rows", ""+rowCount);
        rowCount = DatabaseManager.countRows("select * from media_location");
        Log.d("media_location_rows", ""+rowCount);
        // The result always comes from the local tables, whether or not the requests above
        // succeeded.
        return getArtistContent();
    }


    /**
     * Each call repeats the full server sync before reading the local data.
     */
    public ArrayList<MediaItem> getArtistAlbums()
    {
        return fetchArtistData(); 	
    } 
}
