/*
 * Loads an album's tracks. getAlbumSongs posts the album id to the server, stores the returned
 * rows in the local media_location table, then reads them back with a local query. Each row
 * becomes a MediaItem for display and a Song for playback, and each track is matched to a local
 * file or a streaming URL. Tracks that PurchaseChecker does not report as purchased are tallied as
 * skipped. The songs list and both counters are instance state filled by that call, so getSongs,
 * getSongCount and getSkippedCount only reflect data after getAlbumSongs has run, and each later
 * call replaces them.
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

public class AlbumLoader {

	/**
	 * Album id, concatenated unquoted into the local query and appended to the server request URL.
	 */
	private String contentId;
	private String pic;
	private String album;
	/**
	 * Used as the performer folder in local paths unless it contains the lower-case text "various
	 * artists", in which case each track's performer name comes from the performers table instead.
	 */
	private String artist;
	/**
	 * Passed unchanged into every Song built here.
	 */
	private String type;
	private Activity activity;
	/**
	 * getSongs hands out this same list, and loadSongs clears it at the start of each load, so
	 * callers holding it see it change.
	 */
	private ArrayList<Song> songs = new ArrayList<Song>();

	private int songCount = 0;
	/**
	 * Number of loaded tracks that PurchaseChecker.isPurchased does not confirm; loadSongs resets
	 * it to zero, so it counts only the latest load.
	 */
	private int skippedCount = 0;

	public AlbumLoader(Activity activity, String contentId, String pic,
			String album, String artist, String type) {
		this.contentId = contentId;
		this.pic = pic;
		this.album = album;
		this.artist = artist;
		this.type = type;

		this.activity = activity;
	}

	public ArrayList<Song> getSongs() {
		return songs;
	}

	public int getSongCount() {
		return songCount;
	}
	
		
	public int getSkippedCount(){
		return skippedCount;
	}
	
	/**
	 * Used for compilation albums: the subquery looks up each row's performer name in performers
	 * by person_id, so tracks by different performers resolve to different folders, e.g.
	 * .../Artist A/Album/Title.mp3 and .../Artist B/Album/Title.mp3.
	 */
	private ArrayList<MediaItem> loadContentSongs() {

		String query = "select location_id,specific_title, (select name from performers where person_id=media_location.person_id) as name,file,duration,likes from media_location where content_id="
				+ contentId;
		ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
		String file = "";
		String specificTitle = "";
		String personName = "";
		String likes = "";
		String locationId = "";
		String duration = "";

		ArrayList<ArrayList<NameValuePair>> resultRows = DatabaseManager.queryRows(query);

		for (int i = 0; i < resultRows.size(); i++) {
			ArrayList<NameValuePair> row = resultRows.get(i);
			// Columns are matched by name, so their order within the row does not matter.
			for (NameValuePair keyval : row) {
				
				if (keyval.getName().equals("location_id")) {
					locationId = keyval.getValue();
				}
				if (keyval.getName().equals("specific_title")) {
					specificTitle = keyval.getValue();
				}
				if (keyval.getName().equals("name")) {
					personName = keyval.getValue();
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
			// The two base folders bound the candidate files: a path is used only if its canonical
			// form lies under its base, so a name or title whose ".." segments lead out of the
			// folder falls back to streaming.
			File publicBase = new File(Environment
					.getExternalStorageDirectory().getPath()
					+ AppConfig.downloadPath);
			File privateBase = new File(activity.getDir("zim",
					Context.MODE_PRIVATE), AppConfig.downloadPath);
			File file1Public = new File(Environment
					.getExternalStorageDirectory().getPath()
					+ AppConfig.downloadPath
					+ "/"
					+ personName
					+ "/"
					+ album + "/" + specificTitle + ".mp3");

			// Same relative path under the app's private directory returned by getDir, which
			// Android creates if it is absent.
			File file1 = new File(activity.getDir("zim",
					Context.MODE_PRIVATE), AppConfig.downloadPath
					+ "/"
					+ personName
					+ "/"
					+ album
					+ "/"
					+ specificTitle
					+ ".mp3");

			Log.d("PRIVATEFOLDER", file1.getAbsolutePath() + " "
					+ file1.exists());

			String audioPath;
			// Doubles single quotes so the name fits inside a quoted SQL literal, e.g. it's.mp3
			// becomes it''s.mp3.
			String escapedFile = String.valueOf(file).replace("'", "''");
			// play a finished public download, else a private copy for premium users, else stream
			if (isInside(publicBase, file1Public) && file1Public.exists()
					&& DatabaseManager.countRows(
							"select * from download where file='" + escapedFile
									+ "' and status='done'") > 0&&PurchaseChecker.isPurchased(locationId,"song")) {

				// Reached only when all four checks pass; && stops at the first false one, so the
				// download query runs only for a file that exists under the base.
				audioPath = file1Public.getAbsolutePath();
				Log.d("PUBLICFOLDER", "ABOUT TO PLAY " + audioPath);
				mediaAvailable = true;
			} else {

				// The private copy is used only when the song is free, the subscription is premium
				// and the download row is marked done; if any check fails, the track streams from
				// siteUrl plus the server file path.
				if (isInside(privateBase, file1)&&file1.exists()&&PurchaseChecker.isFree(locationId,"song")&&Subscription.subscriptionType.equals("premium")&&DatabaseManager.countRows(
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
			
			// Counted whatever source was picked above, so a track can be both played locally and
			// counted as skipped.
			if(!PurchaseChecker.isPurchased(locationId,"song")){
				skippedCount++;
			}

			mediaItems.add(new MediaItem(file, specificTitle, personName,
					mediaAvailable, pic, likes,"",locationId));
			// Every Song gets the same cover URL, siteUrl plus the album pic.
			songs.add(new Song(locationId,contentId, "", audioPath, AppConfig.siteUrl + pic,
						duration, specificTitle, type, personName, "true"));
		
		}
				
		// Equals the number of rows the query returned, including tracks also counted in
		// skippedCount.
		songCount = mediaItems.size();

		return mediaItems;

	}

	/**
	 * Used for single-artist albums: every track takes the artist field as performer, in the
	 * folder path and in the items built, so no performers lookup is needed.
	 */
	private ArrayList<MediaItem> loadArtistSongs() {

		String query = "select location_id,specific_title,file,duration,likes from media_location where content_id="
				+ contentId;
		ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
		String file = "";
		String specificTitle = "";
		String likes = "";
		String locationId = "";
		String duration = "";
		ArrayList<ArrayList<NameValuePair>> resultRows = DatabaseManager
				.queryRows(query);

		for (int i = 0; i < resultRows.size(); i++) {
			ArrayList<NameValuePair> row = resultRows.get(i);
			for (NameValuePair keyval : row) {

				if (keyval.getName().equals("location_id")) {
					locationId = keyval.getValue();
				}
				if (keyval.getName().equals("specific_title")) {
					specificTitle = keyval.getValue();
				}

				if (keyval.getName().equals("duration")) {
					duration = keyval.getValue();
				}

				if (keyval.getName().equals("file")) {
					file = keyval.getValue();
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
			File file1Public = new File(Environment
					.getExternalStorageDirectory().getPath()
					+ AppConfig.downloadPath
					+ "/"
					+ artist + "/" + album + "/" + specificTitle + ".mp3");

			File file1 = new File(activity.getDir("zim",
					Context.MODE_PRIVATE), AppConfig.downloadPath
					+ "/"
					+ artist
					+ "/"
					+ album
					+ "/"
					+ specificTitle
					+ ".mp3");

			Log.d("PRIVATEFOLDER",file1.getAbsolutePath() + " "
					+ file1.exists());
			
			String mediaPath;
			String escapedFile = String.valueOf(file).replace("'", "''");
			// play a finished public download, else a private copy for premium users, else stream
			if (isInside(publicBase, file1Public) && file1Public.exists()
					&& DatabaseManager.countRows(
							"select * from download where file='" + escapedFile
									+ "' and status='done'") > 0&&PurchaseChecker.isPurchased(locationId,"song")) {

				mediaPath = file1Public.getAbsolutePath();
				Log.d("PUBLICFOLDER",
						"ABOUT TO PLAY " + mediaPath);
				mediaAvailable = true;
			} else {

				if (isInside(privateBase, file1)&&file1.exists()&&PurchaseChecker.isFree(locationId,"song")&&Subscription.subscriptionType.equals("premium")&&DatabaseManager.countRows(
						"select * from download where file='" + escapedFile
								+ "' and status='done'") > 0) {
					mediaPath = file1.getAbsolutePath();
					Log.d("PRIVATEFOLDER", "ABOUT TO PLAY "
							+ mediaPath);
					mediaAvailable = true;

				} else {
					mediaPath = AppConfig.siteUrl + file;
				}

			}
			  if(!PurchaseChecker.isPurchased(locationId,"song")){
				  skippedCount++;
				}

			mediaItems.add(new MediaItem(file, specificTitle, artist,
					mediaAvailable, pic, likes,"",locationId));
			songs.add(new Song(locationId,contentId, "", mediaPath, AppConfig.siteUrl + pic,
					duration, specificTitle, type, artist, "true"));
		}

		songCount = mediaItems.size();
		return mediaItems;

	}

	/**
	 * True only when target's canonical path starts with base's canonical path plus a separator:
	 * with base /x/dl, /x/dl/a.mp3 passes while /x/dl2/a.mp3 and /x/dl/../b.mp3 fail. An
	 * IOException from either path gives false, which sends the track to streaming.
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

	private ArrayList<MediaItem> loadSongs() {
		
		// The list and the skipped counter restart here so repeated loads do not accumulate.
		songs.clear();
		skippedCount = 0;
		// The test is case-sensitive, so "Various Artists" takes the single-artist branch.
		return artist.contains("various artists") ? loadContentSongs() : loadArtistSongs();
	}

	/**
	 * Syncs, then reads: a null or empty server response skips the insert, but the tracks already
	 * stored locally are still loaded.
	 */
	private ArrayList<MediaItem> loadAlbumSongs() {

		Log.d("SONGS ID",contentId);
		String response = HttpHelper
				.postRequest(AppConfig.baseUrl
						+ "JSON/getSongsFromAlbum.php?id=" + contentId, null);

		// Attribute names read from the Response JSON; the same array also names the
		// media_location columns for the insert.
		String[] allNames = { "location_id", "content_id", "person_id",
				"specific_title", "duration", "file", "likes", "shares" };

		if (response != null) {
			ArrayList<String> values;
			Log.d("SONGS ID",response);
			if (!response.equals("")) {
				values = JsonUtils.splitAll(JsonUtils.parseJsonAttributes(
						response, "Response", allNames), "&");
				DatabaseManager.insertAll(DatabaseManager.splitIntoRows(values, allNames), "media_location");
			}
		}

		// Only logged; the count does not affect the result.
		int locationRows = DatabaseManager
				.countRows("select * from media_location");

		Log.d("media_location_rows", "" + locationRows);

		ArrayList<MediaItem> albumSongs = loadSongs();
		Log.d("SONGS ID",albumSongs.size()+"");
		return albumSongs;

	}

	/**
	 * Every call re-syncs with the server and rebuilds songs and both counters.
	 */
	public ArrayList<MediaItem> getAlbumSongs() {
		return loadAlbumSongs();
	}
}
