/*
 * Loads a playlist's tracks from the server. One request returns rows that carry performer,
 * content and location fields together, and loadTracks reads that response four times with
 * different attribute sets. The first three passes cache performers, media_details and
 * media_location rows in the local database, renaming server fields to column names. The fourth
 * pass builds one MediaItem and one Song per track directly from the response, choosing a local
 * file or a streaming URL by the same rules as the other loaders here. getSongs returns the Song
 * list filled by the latest getTracks call.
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

public class PlaylistLoader2 {

	/**
	 * Appended without encoding to the getPlayListItems request URL.
	 */
	private String playlistId;
	private Activity activity;
	/**
	 * Shared with callers through getSongs; it is cleared at the start of each load and again on
	 * failure.
	 */
	private ArrayList<Song> songs = new ArrayList<Song>();

	public PlaylistLoader2(Activity activity, String playlistId) {
		this.playlistId = playlistId;
		this.activity = activity;
	}

	public ArrayList<Song> getSongs() {
		return songs;
	}

	private ArrayList<MediaItem> loadTracks() {
		ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
		// Cleared before the request, so a null or empty response leaves no songs from an earlier
		// load.
		songs.clear();
		try {

			String file = "";
			String image = "";
			String specificTitle = "";
			String personName = "";
			String likes = "";
			String locationId = "";
			String duration = "";
			String title = "";
			String contentId = "";

			String response = HttpHelper.postRequest(
					AppConfig.baseUrl + "JSON/getPlayListItems.php?id=" + playlistId, null);

			// Server names here map by position to performerColumns, e.g. pid is stored as
			// person_id and p_pic as pic, so the two arrays must keep the same length and order.
			String[] performerNames = { "pid", "name", "person_type", "p_pic",
					"description", "contact", "albumnum" };
			String[] performerColumns = { "person_id", "name", "person_type",
					"pic", "description", "contact", "albumnum" };
			if (response != null && !response.equals("")) {
				DatabaseManager.insertAll(DatabaseManager.splitIntoRows(
						JsonUtils.splitAll(JsonUtils.parseJsonAttributes(
								response, "Response", performerNames), "&"),
						performerColumns), "performers");
			}

			// Same positional mapping for media_details: cp_id is stored as person_id and c_pic as
			// pic.
			String[] detailNames = { "content_id", "cp_id", "title",
					"category", "type", "isalbum", "c_pic", "upload_time",
					"released_time", "free", "status" };

			String[] detailColumns = { "content_id", "person_id", "title",
					"category", "type", "isalbum", "pic", "upload_time",
					"released_time", "free", "status" };

			if (response != null && !response.equals("")) {
				DatabaseManager.insertAll(DatabaseManager.splitIntoRows(
						JsonUtils.splitAll(JsonUtils.parseJsonAttributes(
								response, "Response", detailNames), "&"),
						detailColumns), "media_details");
			}

			// lc_id and lp_id are stored as content_id and person_id in media_location.
			String[] locationNames = { "location_id", "lc_id", "lp_id",
					"specific_title", "duration", "file", "likes",
					"shares", "playes" };

			String[] locationColumns = { "location_id", "content_id",
					"person_id", "specific_title", "duration", "file",
					"likes", "shares", "playes" };

			if (response != null && !response.equals("")) {
				DatabaseManager.insertAll(DatabaseManager.splitIntoRows(
						JsonUtils.splitAll(JsonUtils.parseJsonAttributes(
								response, "Response", locationNames), "&"),
						locationColumns), "media_location");
			}

			// Unlike the three passes above, these names label the row pairs as they are, since
			// the rows are only read in memory and never inserted.
			String[] trackNames = { "name", "content_id", "title", "duration",
					"c_pic", "file", "likes",
					"location_id", "specific_title", "playes" };

			if (response != null && !response.equals("")) {
				ArrayList<ArrayList<NameValuePair>> rows = DatabaseManager.splitIntoRows(
						JsonUtils.splitAll(JsonUtils.parseJsonAttributes(
								response, "Response", trackNames), "&"),
						trackNames);
				for (int i = 0; i < rows.size(); i++) {
					ArrayList<NameValuePair> row = rows.get(i);
					// An empty row ends the load at once and returns the tracks built so far,
					// skipping any later rows.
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
						if (keyval.getName().equals("title")) {
							title = keyval.getValue();
						}
						if (keyval.getName().equals("c_pic")) {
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

					String audioPath;
					boolean mediaAvailable = false;
					File publicBase = new File(Environment
							.getExternalStorageDirectory().getPath()
							+ AppConfig.downloadPath);
					File privateBase = new File(activity.getDir("zim",
							Context.MODE_PRIVATE), AppConfig.downloadPath);
					// A title of "-" marks a track with no album, so its file is looked for in a
					// Singles folder, e.g. .../Name/Singles/Title.mp3; other tracks use the album
					// title as the folder.
					File file1Public = new File(Environment
							.getExternalStorageDirectory().getPath()
							+ AppConfig.downloadPath + "/" + personName + "/" + (title.equals("-") ? "Singles" : title) + "/" + specificTitle + ".mp3");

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

					// Doubles single quotes so the name can sit inside the quoted SQL literal.
					String escapedFile = String.valueOf(file).replace("'", "''");
					// play a finished public download, else a private copy for premium users, else stream
					if (isInside(publicBase, file1Public) && file1Public.exists()
							&& DatabaseManager.countRows(
									"select * from download where file='" + escapedFile
											+ "' and status='done'") > 0 && PurchaseChecker.isPurchased(locationId, "song")) {

						audioPath = file1Public.getAbsolutePath();
						Log.d("PUBLICFOLDER", "ABOUT TO PLAY " + audioPath);
						mediaAvailable = true;
					} else {

						if (isInside(privateBase, file1) && file1.exists() && PurchaseChecker.isFree(locationId, "song") && Subscription.subscriptionType.equals("premium") && DatabaseManager.countRows("select * from download where file='" + escapedFile + "' and status='done'")
								> 0) {

							audioPath = file1.getAbsolutePath();
							Log.d("PRIVATEFOLDER", "ABOUT TO PLAY " + audioPath);
							mediaAvailable = true;

						} else {
							// Streaming fallback, so mediaAvailable stays false.
							audioPath = AppConfig.siteUrl + file;
						}
					}

					// The Song gets this full URL, while the MediaItem keeps the raw image path.
					String imgPath = AppConfig.siteUrl + image;
					Log.d("PICTOLOAD", imgPath);

					// Both branches add the same MediaItem; they differ only in the Song type,
					// "single" for tracks without an album and the album title otherwise.
					if (title.equals("-")) {
						mediaItems.add(new MediaItem(file, specificTitle,
								personName, mediaAvailable, image, likes, "", locationId));
						songs.add(new Song(locationId, contentId, "", audioPath, imgPath,
								duration, specificTitle, "single", personName, "true"));
					} else {
						mediaItems.add(new MediaItem(file, specificTitle,
								personName, mediaAvailable, image, likes, "", locationId));
						songs.add(new Song(locationId, contentId, "", audioPath, imgPath,
								duration, specificTitle, title, personName, "true"));
					}
				}
				// Returns from inside the try, so reaching the final return means the response was
				// null or empty, or an exception was caught.
				return mediaItems;
			}

		} catch (Exception e) {
			e.printStackTrace();
			// a failed load gives no tracks, as an unanswered request does, not a part of them
			mediaItems.clear();
			songs.clear();
		}

		return mediaItems;
	}

	/**
	 * Canonical-path prefix test with a trailing separator, so a sibling folder sharing the base's
	 * name prefix does not match; an IOException counts as outside.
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
	 * Each call repeats the request and the database inserts and rebuilds the song list.
	 */
	public ArrayList<MediaItem> getTracks() {
		return loadTracks();
	}
}
