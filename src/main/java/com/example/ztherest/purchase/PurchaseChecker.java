/*
 * Answers two questions from the local database: whether a media item is marked free, and whether
 * it has a purchase record. Both methods build SQL with single quotes doubled and read results
 * through DatabaseManager. A song is mapped through media_location to its content_id, which links
 * it to media_details or to an album purchase.
 */
package com.example.ztherest.purchase;

import android.util.Log;

import com.example.d.database.DatabaseManager;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class PurchaseChecker {
	/**
	 * Defaults to true. Any type other than song or album, an empty result, or a failed query all
	 * yield free; only a stored value of "no" yields false.
	 */
	public static boolean isFree(String mediaId,String mediaType){
		Log.d("ITEM ID",mediaId+"");Log.d("ITEM TYPE",mediaType+"");
		boolean isFree = true;
		if(mediaType.equals("song")){
			try{
				ArrayList<ArrayList<NameValuePair>> rows = DatabaseManager.queryRows("select media_details.free from media_details where content_id=(select content_id from media_location where location_id='"+String.valueOf(mediaId).replace("'", "''")+"')");
				ArrayList<NameValuePair> row = rows.get(0);
				String free = row.get(0).getValue();
				isFree = (free.equals("no")) ? false : true;
			}catch(Exception e){
				isFree = true;
			}
		}else if(mediaType.equals("album")){
			try{
			ArrayList<ArrayList<NameValuePair>> rows = DatabaseManager.queryRows("select media_details.free from media_details where content_id='"+String.valueOf(mediaId).replace("'", "''")+"'");
			ArrayList<NameValuePair> row = rows.get(0);
			String free = row.get(0).getValue();
			isFree = (free.equals("no")) ? false : true;
			}catch(Exception e){
				isFree = true;
			}
		}

		return isFree;
		
	}
	public static boolean isPurchased(String mediaId,String mediaType){

		boolean isPurchased = false;
		int count = DatabaseManager.countRows("select * from purchase where item_id='"+String.valueOf(mediaId).replace("'", "''")+"' and item_type='"+String.valueOf(mediaType).replace("'", "''")+"'");
		
		// A song with no direct record still counts as purchased when its album, found through
		// media_location, has an album purchase row.
		if(count<=0){
			//check if album that contains the song has been purchased
			if(mediaType.equals("song")){
				count = DatabaseManager.countRows("select * from purchase where item_id=(select content_id from media_location where location_id='"+String.valueOf(mediaId).replace("'", "''")+"') and item_type='album'");
				if(count>0)
					isPurchased = true;
			}
		}else
			isPurchased = true;
		
		return isPurchased;
		
	}
}
