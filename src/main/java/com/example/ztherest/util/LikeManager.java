/*
 * Keeps an item's like state in step between the server and the local likes table. like and unlike
 * each send a request on a new thread and change the table only when the response, with whitespace
 * removed, is exactly "1". Failures are swallowed and nothing is returned. isLikedLocally reads
 * the table, while isLikedRemotely asks the server on the calling thread.
 */
package com.example.ztherest.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.example.currency.CurrencyManager;
import com.example.d.database.DatabaseManager;
import com.example.d.database.HttpHelper;
import com.example.ztherest.AppConfig;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LikeManager {
	private String itemId;
	/**
	 * Opens DatabaseManager with the given context before any method runs.
	 */
	public LikeManager(String itemId,Context context){
		this.itemId = itemId;
	    DatabaseManager.open(context);
	}
	public void like(){
		//SEND THIS TO SERVER AND UPON RESPONSE, UPDATE SQLITE WITH LIKE
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					// The request carries the item, the member and CurrencyManager.ipAddress as
					// query parameters.
					String url = AppConfig.baseUrl+"JSON/likeItem.php?item="+itemId+"&likedby="+UserSession.memberId+"&likedfrom="+CurrencyManager.ipAddress;
					String response = HttpHelper.postRequest(url,null);
					Log.d("RESPONSE",response);
					if(response.replaceAll("\\s", "").equals("1")){
						//then like successful
						ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
						values.add(new BasicNameValuePair("liked_item",itemId));
						values.add(new BasicNameValuePair("liked_by",UserSession.memberId));
						String cols[] = {"liked_item","liked_by"};
						String tableName = "likes";
						DatabaseManager.insertValues(values, cols, tableName);
						
					}
				}catch(Exception e){
					
				}
			}
		});
		t.start();
	}
	
	public void unlike(){
		//SEND THIS TO SERVER AND UPON RESPONSE, REMOVE THE LIKE FROM SQLITE
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					String url2 = AppConfig.baseUrl+"JSON/unlikeitem.php?item="+itemId+"&unlikedby="+UserSession.memberId;
					Log.d("URL is",url2);
					String url = AppConfig.baseUrl+"JSON/unlikeItem.php?item="+itemId+"&unlikedby="+UserSession.memberId;
					String response = HttpHelper.postRequest(url,null);
					Log.d("RESPONSE",response);
					if(response.replaceAll("\\s", "").equals("1")){
						//then unlike successful
						
						DatabaseManager.execute("delete from likes where liked_by='"+String.valueOf(UserSession.memberId).replace("'", "''")+"' and liked_item='"+String.valueOf(itemId).replace("'", "''")+"'");
						
						
					}
				}catch(Exception e){
					
				}
			}
		});
		t.start();
	}
	public boolean isLikedLocally(){
		boolean isliked = false;
		// Matches on liked_item only, so a stored like by any member counts.
		Cursor c = DatabaseManager.query("select * from likes where liked_item='"+String.valueOf(itemId).replace("'", "''")+"'");
		if(c.getCount()>0){
			isliked = true;
		}
		if(c==null || c.isClosed()){
			
		}else
			c.close();
		return isliked;
		
	}
	public boolean isLikedRemotely(){
		boolean isliked = false;
		// Blocks the caller for the HTTP call; a null response, or anything other than "1", gives
		// false.
		String checkUrl = AppConfig.baseUrl+"JSON/isLikedByMe.php?memid="+UserSession.memberId+"&item="+itemId;
		String response = HttpHelper.postRequest(checkUrl,null);
		if(response!=null){
			if(response.replaceAll("\\s", "").equals("1")){
				isliked = true;
			}
		}
		return isliked;
	}
	
}
