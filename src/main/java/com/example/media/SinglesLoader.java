/*
 * Builds track lists from a caller-supplied SQL query over the local database, refreshing that
 * database from the server first when needed. In album mode, load runs the query and asks the
 * server how many singles the album has. It syncs media_location and reruns the query only when
 * the local result is empty or smaller than that count. In category mode, load always fetches the
 * category's songs, caches performer, media_details and media_location rows, then reruns the
 * query. Every run of the query rebuilds the shared songs list, so getSongs reflects the last run.
 */
package com.example.media;

import android.app.Activity;
import android.content.Context;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class SinglesLoader {

	/**
	 * Local SQL supplied by the caller; only result columns named content_id, name, location_id,
	 * specific_title, title, pic, file, duration and likes are read, and any other column is
	 * ignored.
	 */
	private String query;
	private String albumId;
	/**
	 * Selects the branch taken in load; only the int constructor sets it to true.
	 */
	private boolean albumMode = false;
	private String category;
	private Activity activity;
	private ArrayList<Song> songs = new ArrayList<Song>();

	/**
	 * Album mode: the int id becomes text for the getSingles request, and category stays null.
	 */
	public SinglesLoader(Activity activity, int contentId, String query) {
		albumId = String.valueOf(contentId);
		this.query = query;
		albumMode = true;
		this.activity = activity;
	}

	/**
	 * Category mode: albumId stays null and is not used on this path.
	 */
	public SinglesLoader(Activity activity, String query,
			String category) {
		this.query = query;
		this.category = category;
		this.activity = activity;
		this.albumMode = false;

	}

	public ArrayList<Song> getSongs() {
		return songs;
	}

	/**
	 * Runs query and maps each row. An exception is logged and ends the loop, returning the tracks
	 * built before it while songs keeps the matching entries.
	 */
	private ArrayList<MediaItem> loadQueryResults() {
		songs.clear();
		ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
		String file = "";
		String image = "";
		String specificTitle = "";
		String personName = "";
		String likes = "";
		String locationId = "";
		String duration = "";
		String title = "";
		String contentId = "";
		try {
			Log.d("QUERY",query);
			ArrayList<ArrayList<NameValuePair>> resultRows = DatabaseManager
					.queryRows(query);
			for (int i = 0; i < resultRows.size(); i++) {
				ArrayList<NameValuePair> row = resultRows.get(i);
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
					if (keyval.getName().equals("title")) {
						title = keyval.getValue();
					}
					// The local query supplies the cover as pic, whereas the server responses name
					// it c_pic.
					if (keyval.getName().equals("pic")) {
						image = keyval.getValue();
					}
					if (keyval.getName().equals("file")) {
						file = keyval.getValue();
					}
					if (keyval.getName().equals("duration")) {
						duration = keyval.getValue();
					}
					if (keyval.getName().equals("likes")) {
						likes = keyval.getValue();
					}
					
				}

				boolean mediaAvailable = false;
				File publicBase = new File(Environment
						.getExternalStorageDirectory().getPath()
						+ AppConfig.downloadPath);
				File privateBase = new File(activity.getDir("zim",
						Context.MODE_PRIVATE), AppConfig.downloadPath);
				// A title of "-" means the track has no album, so its folder is Singles.
				File file1Public = new File(Environment
						.getExternalStorageDirectory().getPath()
						+ AppConfig.downloadPath
						+ "/"
						+ personName
						+ "/"
						+ (title.equals("-") ? "Singles" : title)
						+ "/" + specificTitle + ".mp3");

				File file1 = new File(activity.getDir("zim",
						Context.MODE_PRIVATE), AppConfig.downloadPath
						+ "/"
						+ personName
						+ "/"
						+ (title.equals("-") ? "Singles" : title)
						+ "/"
						+ specificTitle
						+ ".mp3");

				Log.d("PRIVATEFOLDER", file1.getAbsolutePath() + " "
						+ file1.exists());

				String audioPath;
				// Doubles single quotes so the name can sit inside the quoted SQL literal.
				String escapedFile = String.valueOf(file).replace("'", "''");
				// play a finished public download, else a private copy for premium users, else stream
				if (isInside(publicBase, file1Public) && file1Public.exists()
						&& DatabaseManager.countRows(
								"select * from download where file='" + escapedFile
										+ "' and status='done'") > 0&&PurchaseChecker.isPurchased(locationId,"song")) {

					audioPath = file1Public.getAbsolutePath();
					Log.d("PUBLICFOLDER", "ABOUT TO PLAY " + audioPath);
					mediaAvailable = true;
				} else {

					if (isInside(privateBase, file1)&&file1.exists()&&PurchaseChecker.isFree(locationId,"song")&&Subscription.subscriptionType.equals("premium")&&
							DatabaseManager.countRows(
							"select * from download where file='" + escapedFile
									+ "' and status='done'") > 0) {

						audioPath = file1.getAbsolutePath();
						Log.d("PRIVATEFOLDER", "ABOUT TO PLAY " + audioPath);
						mediaAvailable = true;

					} else {
						// Streaming fallback, so mediaAvailable stays false.
						audioPath = AppConfig.siteUrl + file;
					}

				}

					
				String imgPath = AppConfig.siteUrl + image;
				Log.d("PICTOLOAD",imgPath);

				// Both branches add the same MediaItem; only the Song type differs, "single" or
				// the album title.
				if (title.equals("-")) {
					mediaItems.add(new MediaItem(file, specificTitle,
							personName, mediaAvailable, image, likes,"",locationId));
					songs.add(new Song(locationId,contentId, "", audioPath, imgPath,
							duration, specificTitle, "single", personName,
							"true"));
				} else {
					mediaItems.add(new MediaItem(file, specificTitle,
							personName, mediaAvailable, image, likes,"",locationId));
					songs.add(new Song(locationId,contentId, "", audioPath, imgPath,
							duration, specificTitle, title, personName, "true"));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.d("ERROR FOUND","ERROR ON SINGLES");
		}

		return mediaItems;
	}

	/**
	 * Canonical-path prefix test with a trailing separator; an IOException counts as outside,
	 * which leads to streaming.
	 */
	private static boolean isInside(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			return target.getCanonicalPath().startsWith(
					basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Makes its own request, separate from the one in syncAndLoadAlbum, so a sync costs two
	 * requests. A null or empty response counts as 0, which forces a sync only when the local
	 * result is also empty.
	 */
	private int countServerSingles() {
		String response = HttpHelper
				.postRequest(AppConfig.baseUrl
						+ "JSON/getSingles.php?id=" + albumId, null);
		String[] allNames = { "location_id", "content_id", "person_id",
				"specific_title", "duration", "file", "likes", "shares" };
		return response != null && !response.equals("")
				? JsonUtils.parseJsonAttributes(response, "Response", allNames).size()
				: 0;
	}

	/**
	 * A null or empty response skips the insert, but the query still reruns and returns whatever
	 * is stored locally.
	 */
	private ArrayList<MediaItem> syncAndLoadAlbum() {
		String response = HttpHelper
				.postRequest(AppConfig.baseUrl
						+ "JSON/getSingles.php?id=" + albumId, null);
		String[] allNames = { "location_id", "content_id", "person_id",
				"specific_title", "duration", "file", "likes", "shares" };
		if (response != null && !response.equals("")) {
			ArrayList<String> values = JsonUtils.splitAll(
					JsonUtils.parseJsonAttributes(response, "Response", allNames), "&");
			DatabaseManager.insertAll(DatabaseManager.splitIntoRows(values, allNames), "media_location");

		}

		// These fixed-id counts are only logged and do not affect the result.
		Log.d("media_location_rows",
				""
						+ DatabaseManager
								.countRows("select * from media_location where location_id='21'"));
		Log.d("media_details_rows", ""
				+ DatabaseManager
						.countRows("select * from media_details where content_id='8'"));
		Log.d("performers_rows",
				""
						+ DatabaseManager
								.countRows("select * from performers where person_id='4'"));

		return loadQueryResults();
	}

	/**
	 * Each of the three inserts is wrapped on its own and a failure is ignored, so the other
	 * inserts still run and the query reruns in any case.
	 */
	private ArrayList<MediaItem> loadCategorySongs() {
		String response = HttpHelper
				.postRequest(AppConfig.baseUrl
						+ "JSON/getSongsByCategory.php?cat=" + category, null);

		// Positional mapping to performerColumns: pid is stored as person_id and p_pic as pic.
		String[] performerNames = { "pid", "name", "person_type", "p_pic",
				"description", "contact", "albumnum" };

		String[] performerColumns = { "person_id", "name", "person_type", "pic",
				"description", "contact", "albumnum" };

		if (response != null && !response.equals("")) {

			ArrayList<String> values = JsonUtils.splitAll(
					JsonUtils.parseJsonAttributes(response, "Response", performerNames), "&");

			try {
				DatabaseManager.insertAll(DatabaseManager.splitIntoRows(values,
						performerColumns), "performers");

			} catch (Exception e) {

			}
		}

		// Positional mapping to detailColumns: cp_id is stored as person_id and c_pic as pic.
		String[] detailNames = { "content_id", "cp_id", "title", "category",
				"type", "isalbum", "c_pic", "upload_time", "released_time",
				"free", "status" };

		String[] detailColumns = { "content_id", "person_id", "title",
				"category", "type", "isalbum", "pic", "upload_time",
				"released_time", "free", "status" };

		if (response != null && !response.equals("")) {

			ArrayList<String> values = JsonUtils.splitAll(
					JsonUtils.parseJsonAttributes(response, "Response", detailNames), "&");
			try {
				DatabaseManager.insertAll(DatabaseManager.splitIntoRows(values,
						detailColumns), "media_details");

			} catch (Exception e) {

			}
		}

		// Positional mapping to locationColumns: lc_id is stored as content_id and lp_id as
		// person_id.
		String[] locationNames = { "location_id", "lc_id", "lp_id",
				"specific_title", "duration", "file", "likes", "shares",
				"playes" };

		String[] locationColumns = { "location_id", "content_id", "person_id",
				"specific_title", "duration", "file", "likes", "shares",
				"playes" };

		if (response != null && !response.equals("")) {

			ArrayList<String> values = JsonUtils.splitAll(
					JsonUtils.parseJsonAttributes(response, "Response", locationNames), "&");
			try {
				DatabaseManager.insertAll(DatabaseManager.splitIntoRows(values,
						locationColumns), "media_location");

			} catch (Exception e) {

			}

		}

		return loadQueryResults();
	}

	public ArrayList<MediaItem> load() {
		// The local result is computed first in both modes; category mode discards it after the
		// server fetch.
		ArrayList<MediaItem> mediaItems = loadQueryResults();
		
		if (albumMode) {

			int serverCount = countServerSingles();
			Log.d("COUNT",serverCount+"");
			// Example: 3 local rows and a server count of 5 trigger a sync; 5 and 5 keep the local
			// result, as do 5 local rows with a server count of 0.
			if (mediaItems.size() == 0 || serverCount > mediaItems.size() ) {
				// fetch the album from the server
				Log.d("ALBUM", "GETTING DATA FROM ONLINE");
				mediaItems = syncAndLoadAlbum();

			} else {
				// local db already holds the album
				Log.d("ALBUM", "GETTING DATA FROM LOCAL DB");
			}

		} else {

			mediaItems = loadCategorySongs();

		}

		return mediaItems;
	}

}
