/*
 * Fetches a category's videos from the server and builds a MediaItem and a Song for each video
 * directly from the response, with no local database writes and no local-file lookup. fetchVideos
 * makes a fresh request on each call and refills the videos list that getVideos returns.
 */
package com.example.media;

import com.example.d.database.DatabaseManager;
import com.example.d.database.HttpHelper;
import com.example.ztherest.AppConfig;
import com.example.ztherest.JsonUtils;
import com.example.ztherest.MediaItem;
import com.example.ztherest.Song;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class VideoCategoryLoader {

	private ArrayList<Song> videos = new ArrayList<Song>();
	private String category;
	

	public VideoCategoryLoader(String category) {
		this.category = category;
		
	}

	public ArrayList<Song> getVideos() {
		return videos;
	}

	/**
	 * Every MediaItem is marked as not stored locally, and every Song points at the streaming URL
	 * with a null image and an empty duration.
	 */
	private ArrayList<MediaItem> parseVideos() {

		ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
		videos.clear();
		String file = "";
		String image = "";
		String specificTitle = "";
		String personName = "";
		String locationId = "";
		String contentId = "";

		try {
			String response = HttpHelper
					.postRequest(AppConfig.baseUrl
							+ "JSON/getVideosByCategory.php?cat=" + category,
							null);

			String[] allNames = { "name", "content_id", "specific_title", "pic",
					"file", "location_id", "specific_title" };

			if (response != null && !response.equals("")) {

				ArrayList<ArrayList<NameValuePair>> allRows = DatabaseManager
						.splitIntoRows(
								JsonUtils.splitAll(JsonUtils
										.parseJsonAttributes(response,
												"Response", allNames), "&"),
								allNames);

				for (int i = 0; i < allRows.size(); i++) {
					ArrayList<NameValuePair> row = allRows.get(i);
					// An empty row ends the load and returns the videos built before it.
					if (row.size() == 0) {
						return mediaItems;
					}
					
					for (NameValuePair keyval : row) {
						if (keyval.getName().equals("content_id")) {
							contentId = keyval.getValue();
						}
						if (keyval.getName().equals("name")) {
							personName = keyval.getValue();
						}
						if (keyval.getName().equals("location_id")) {
							locationId = keyval.getValue();
						}
						if (keyval.getName().equals("specific_title")) {
							specificTitle = keyval.getValue();
						}
						if (keyval.getName().equals("pic")) {
							image = keyval.getValue();
						}
						
						if (keyval.getName().equals("file")) {
							// Spaces become %20 so the path forms a usable URL, e.g. my clip.mp4
							// becomes my%20clip.mp4; the MediaItem receives the encoded path too.
							file = keyval.getValue().replaceAll(" ", "%20");
						}
						 
					}
					
					
					String videoUrl = AppConfig.siteUrl + file;

					mediaItems.add(new MediaItem(file,
							specificTitle, personName,
							false, image, "", "",locationId));
					videos.add(new Song(locationId,contentId, "", videoUrl, null, "",
							specificTitle, "", personName, "true"));
				}
				return mediaItems;
			}

		} catch (Exception e) {
			// The exception is printed and the list built so far is returned; videos is not
			// cleared here, so it keeps the entries matching that list.
			e.printStackTrace();
		}

		return mediaItems;

	}

	public ArrayList<MediaItem> fetchVideos() {
		return parseVideos();
	}
}
