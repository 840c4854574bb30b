/*
 * Fetches one song's performer, media and file records from the server and caches them in the
 * local performers, media_details and media_location tables. A single response is parsed three
 * times, each time picking a different set of JSON attributes. The attributes are renamed by
 * position to the local column names, and the values are grouped into rows that DatabaseManager
 * inserts with replace. The call blocks on the network, so it belongs off the UI thread, and
 * DatabaseManager must already be open.
 */
package com.example.media;

import com.example.d.database.DatabaseManager;
import com.example.d.database.HttpHelper;
import com.example.ztherest.AppConfig;
import com.example.ztherest.JsonUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class SongDetailsSync {
	
	private String songId;
	
	public SongDetailsSync(String id){
		songId = id;
	}
	
	/**
	 * Returns false only when no response arrived. An empty response skips every insert yet still
	 * returns true, and insertAll swallows insert errors, so they do not change the result.
	 */
	public boolean syncSongDetails(){
		boolean success = true;
		
		String responseString;
		
		String postUrl = AppConfig.baseUrl+"JSON/getDetailsFromSong.php?id=" + songId ;
		
		responseString = HttpHelper.postRequest(postUrl, null);
		
		// PARSE PERFORMER INFO
		String[] performerInitialAttribs = {"pid", "name", "person_type", "p_pic", "description", "contact", "albumnum"};
		// Renamed by position, so pid becomes person_id and p_pic becomes pic; both arrays must
		// keep the same length and order.
		String[] performerFinalAttribs = {"person_id", "name", "person_type", "pic", "description", "contact", "albumnum"};
		
		if(responseString != null){
			if(!responseString.equals("")){
				ArrayList<String> attribValues = JsonUtils.parseJsonAttributes(responseString, "Response", performerInitialAttribs);
				ArrayList<String> performerData = JsonUtils.splitAll(attribValues, "&");
				ArrayList<ArrayList<NameValuePair>> rows = DatabaseManager.splitIntoRows(performerData, performerFinalAttribs);
				// Performers are inserted first, then media details, then locations, so parent
				// rows come before the rows that refer to them.
				DatabaseManager.insertAll(rows, "performers");
			}
		}else success = false;
		
		// PARSE MEDIA INFO
		String[] mediaInitialAttribs = {"content_id", "cp_id", "title", "category", "type", "isalbum", "c_pic", "upload_time", "released_time", "free", "status"};
		// By position, cp_id maps to person_id and c_pic maps to pic.
		String[] mediaFinalAttribs = {"content_id", "person_id", "title", "category", "type", "isalbum", "pic", "upload_time", "released_time", "free", "status"};
		
		if(responseString != null){
			if(!responseString.equals("")){
				ArrayList<String> attribValues = JsonUtils.parseJsonAttributes(responseString, "Response", mediaInitialAttribs);
				ArrayList<String> mediaData = JsonUtils.splitAll(attribValues, "&");

				ArrayList<ArrayList<NameValuePair>> rows = DatabaseManager.splitIntoRows(mediaData, mediaFinalAttribs);
				DatabaseManager.insertAll(rows, "media_details");
			}
		}else success = false;
		
		// PARSE MEDIA LOCATION INFO
		String[] mediaLocationInitialAttribs = {"location_id", "lc_id", "lp_id", "specific_title", "duration", "file", "likes", "shares", "playes"};
		// lc_id and lp_id map to content_id and person_id; location_id is taken from the server as
		// it is.
		String[] mediaLocationFinalAttribs = {"location_id", "content_id", "person_id", "specific_title", "duration", "file", "likes", "shares", "playes"};
		
		if(responseString != null){
			if(!responseString.equals("")){
				ArrayList<String> attribValues = JsonUtils.parseJsonAttributes(responseString, "Response", mediaLocationInitialAttribs);
				ArrayList<String> mediaLocationData = JsonUtils.splitAll(attribValues, "&");
				ArrayList<ArrayList<NameValuePair>> rows = DatabaseManager.splitIntoRows(mediaLocationData, mediaLocationFinalAttribs);
				DatabaseManager.insertAll(rows, "media_location");
			}
		}else success = false;
		
		return success;
	}
	
}
