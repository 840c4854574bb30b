/*
 * Queues a song, or every song of an album, for download by writing rows into the download table,
 * then starts DownloadService if it isn't running. downloadContent reads file paths and title data
 * for the id given to the constructor, skips files already in the table, and inserts a
 * 'downloading' row for each new one. While the service is already running, it also adds that
 * file's size plus its three album art sizes to ProgressTracker's maximum. It then resets
 * ProgressTracker's total to the count of all downloading rows. resumeDownloads only recounts that
 * total and starts the service, while stopDownloadService stops it.
 */
package com.example.ztherest.download;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.util.Log;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.NameValuePair;

import com.example.d.database.DatabaseManager;
import com.example.ztherest.AppConfig;
import com.example.ztherest.util.ServiceChecker;

public class DownloadHelper {
   public static int TYPE_SONG = 0;
   public static int TYPE_ALBUM = 1;
   private Activity activity;
   private String contentId;

   /**
    * downloadContent matches contentId against media_details.content_id for albums and against
    * media_location.location_id for songs.
    */
   public DownloadHelper(Activity activity, String contentId) {
      this.activity = activity;
      this.contentId = contentId;
   }

   /**
    * Leaves contentId null; resumeDownloads and stopDownloadService never read it, while
    * downloadContent would quote it as the text 'null'.
    */
   public DownloadHelper(Activity activity) {
      this.activity = activity;
   }

   public void downloadContent(int type) {
      ArrayList<ArrayList<NameValuePair>> fileRows;
      ArrayList<ArrayList<NameValuePair>> detailRows;
      String kind;
      if(type == MediaDownloader.TYPE_ALBUM) {
         // Each query yields one row per media_location file, and the two lists are paired by
         // position below. The detail query also joins performers, so a file without a matching
         // performer row is missing only from detailRows.
         fileRows = DatabaseManager.queryRows("select media_location.file,media_details.free from media_location,media_details where media_location.content_id = media_details.content_id and media_details.content_id=" + sqlLiteral(this.contentId));
         detailRows = DatabaseManager.queryRows("select media_location.file,media_details.title,media_location.specific_title,performers.name from media_location,media_details,performers where media_location.content_id=" + sqlLiteral(this.contentId) + " and media_location.content_id=media_details.content_id and performers.person_id=media_details.person_id");
         kind = "album";
      } else {
         fileRows = DatabaseManager.queryRows("select media_location.file,media_details.free from media_location,media_details where media_location.content_id = media_details.content_id and media_location.location_id=" + sqlLiteral(this.contentId));
         detailRows = DatabaseManager.queryRows("select media_location.file,media_details.title,media_location.specific_title,performers.name from media_location,media_details,performers where media_location.location_id=" + sqlLiteral(this.contentId) + " and media_location.content_id=media_details.content_id and performers.person_id=media_details.person_id");
         kind = "song";
      }

      Log.d("DOWNLOAD", "DATA SIZE IS " + fileRows.size() + " and " + detailRows.size());
      // Nothing is queued and the service is not started unless both lists are non-empty and
      // equally long, so one missing performer row cancels the whole request.
      if(fileRows.size() > 0 && detailRows.size() > 0 && fileRows.size() == detailRows.size()) {
         int index = 0;

         // index advances in the for update, so it stays aligned with fileRows even when a row is
         // skipped with continue.
         for(Iterator<ArrayList<NameValuePair>> iterator = fileRows.iterator(); iterator.hasNext(); ++index) {
            ArrayList<NameValuePair> fileRow = iterator.next();
            if(fileRow.size() > 0) {
               String filePath = fileRow.get(0).getValue();
               String free = fileRow.get(1).getValue();
               String albumTitle;
               // An album title of "-" marks a single and is stored under the album name
               // "Singles", the same folder name DownloadsFragment looks in.
               if(detailRows.get(index).get(1).getValue().equals("-")) {
                  albumTitle = "Singles";
               } else {
                  albumTitle = detailRows.get(index).get(1).getValue();
               }

               String songTitle = detailRows.get(index).get(2).getValue();
               String artist = detailRows.get(index).get(3).getValue();
               Log.d("DOWNLOAD", "FILE IS " + filePath);
               Log.d("DOWNLOAD", "TITLE IS " + albumTitle);
               Log.d("DOWNLOAD", "SONG TITLE IS " + songTitle);
               Log.d("DOWNLOAD", "ARTIST IS " + artist);

               try {
                  // A file already present in the download table, whatever its status, is not
                  // queued again.
                  if(DatabaseManager.countRows("select file from download where file=" + sqlLiteral(filePath)) > 0) {
                     continue;
                  }

                  // Column order: generated id, the constructor's id, file path, "album" or
                  // "song", a '0' value, status, free flag, artist, album title, song title.
                  DatabaseManager.execute("insert into download values (NULL," + sqlLiteral(this.contentId) + "," + sqlLiteral(filePath) + "," + sqlLiteral(kind) + ",'0','downloading'," + sqlLiteral(free) + "," + sqlLiteral(artist) + "," + sqlLiteral(albumTitle) + "," + sqlLiteral(songTitle) + ")");
                  // When the service isn't running yet, the size lookup is skipped; the service is
                  // started once after the loop.
                  if(!ServiceChecker.isServiceRunning(this.activity, DownloadService.class.getName())) {
                     continue;
                  }

                  // The service is already running: add the song and its album art sizes (in KB)
                  try {
                     // Only spaces are percent-encoded, and only in the song URL; the art URLs
                     // below are built from the raw path.
                     URL url = new URL(AppConfig.siteUrl + filePath.replaceAll(" ", "%20"));
                     Log.d("DOWNLOAD", "URL IS " + url.toString());
                     // Sizes are truncated to whole KB, e.g. 5,000,000 bytes / 1024 = 4882.
                     int totalKb = (int)(FileSizes.getFileSize(url) / 1024L);
                     Log.d("DOWNLOAD", "TOTAL SIZE " + totalKb);
                     // The art files are looked up in the song's own folder: a/b/song.mp3 gives
                     // a/b/albumart_small.jpg, a/b/albumart_medium.jpg and a/b/albumart.jpg.
                     String smallArt = (new File(filePath)).getParent() + "/albumart_small.jpg";
                     String mediumArt = (new File(filePath)).getParent() + "/albumart_medium.jpg";
                     String largeArt = (new File(filePath)).getParent() + "/albumart.jpg";
                     Log.d("DOWNLOAD", "URL1 IS " + AppConfig.siteUrl + smallArt);
                     Log.d("DOWNLOAD", "URL2 IS " + AppConfig.siteUrl + mediumArt);
                     Log.d("DOWNLOAD", "URL3 IS " + AppConfig.siteUrl + largeArt);
                     totalKb += (int)(FileSizes.getFileSize(new URL(AppConfig.siteUrl + smallArt)) / 1024L);
                     totalKb += (int)(FileSizes.getFileSize(new URL(AppConfig.siteUrl + mediumArt)) / 1024L);
                     totalKb += (int)(FileSizes.getFileSize(new URL(AppConfig.siteUrl + largeArt)) / 1024L);
                     ProgressTracker.addMax(totalKb);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }

         // Counts every row still downloading, including rows queued by earlier calls, not only
         // this call's.
         ProgressTracker.setTotal(DatabaseManager.countRows("select * from download where status='downloading'"));
         Intent intent = new Intent(this.activity, DownloadService.class);
         if(!ServiceChecker.isServiceRunning(this.activity, DownloadService.class.getName())) {
            Log.d("DOWNLOAD", "NO SERVICE RUNNING");
            this.activity.startService(intent);
         }
      }

   }

   /**
    * No rows are added here; rows already left in 'downloading' status are recounted and the
    * service is started if needed.
    */
   public void resumeDownloads() {
      ProgressTracker.setTotal(DatabaseManager.countRows("select * from download where status='downloading'"));
      Intent intent = new Intent(this.activity, DownloadService.class);
      if(!ServiceChecker.isServiceRunning(this.activity, DownloadService.class.getName())) {
         Log.d("DOWNLOAD", "NO SERVICE RUNNING");
         if(this.activity != null) {
            this.activity.startService(intent);
         }
      }

   }

   /**
    * sqlEscapeString wraps the value in single quotes and doubles any inside, so it's becomes
    * 'it''s'; a null value becomes the quoted text 'null'.
    */
   private static String sqlLiteral(String value) {
      return DatabaseUtils.sqlEscapeString(String.valueOf(value));
   }

   /**
    * Stops DownloadService only while it is running, using the same explicit Intent that starts
    * it.
    */
   public void stopDownloadService() {
      Intent intent = new Intent(this.activity, DownloadService.class);
      if(ServiceChecker.isServiceRunning(this.activity, DownloadService.class.getName())) {
         Log.d("DOWNLOAD", "NO SERVICE RUNNING");
         this.activity.stopService(intent);
      }

   }
}
