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

/**
 * Queues rows in the download table for one song or for every song of an album, then makes sure
 * DownloadService runs.
 */
public class DownloadHelper {
   public static int TYPE_SONG = 0;
   public static int TYPE_ALBUM = 1;
   private Activity activity;
   private String contentId;

   public DownloadHelper(Activity activity, String contentId) {
      this.activity = activity;
      this.contentId = contentId;
   }

   public DownloadHelper(Activity activity) {
      this.activity = activity;
   }

   /**
    * contentId is a location_id for a song and a content_id for an album; both lookups use the
    * same key.
    */
   public void downloadContent(int type) {
      ArrayList fileRows;
      ArrayList detailRows;
      String kind;
      if(type == MediaDownloader.TYPE_ALBUM) {
         StringBuilder fileQuery = (new StringBuilder()).append("select media_location.file,media_details.free from media_location,media_details where media_location.content_id = media_details.content_id and media_details.content_id=");
         fileRows = DatabaseManager.queryRows(fileQuery.append(sqlLiteral(this.contentId)).toString());
         StringBuilder detailQuery = (new StringBuilder()).append("select media_location.file,media_details.title,media_location.specific_title,performers.name from media_location,media_details,performers where media_location.content_id=");
         detailRows = DatabaseManager.queryRows(detailQuery.append(sqlLiteral(this.contentId)).append(" and media_location.content_id=media_details.content_id and performers.person_id=media_details.person_id").toString());
         kind = "album";
      } else {
         StringBuilder fileQuery = (new StringBuilder()).append("select media_location.file,media_details.free from media_location,media_details where media_location.content_id = media_details.content_id and media_location.location_id=");
         fileRows = DatabaseManager.queryRows(fileQuery.append(sqlLiteral(this.contentId)).toString());
         StringBuilder detailQuery = (new StringBuilder()).append("select media_location.file,media_details.title,media_location.specific_title,performers.name from media_location,media_details,performers where media_location.location_id=");
         detailRows = DatabaseManager.queryRows(detailQuery.append(sqlLiteral(this.contentId)).append(" and media_location.content_id=media_details.content_id and performers.person_id=media_details.person_id").toString());
         kind = "song";
      }

      Log.d("DOWNLOAD", "DATA SIZE IS " + fileRows.size() + " and " + detailRows.size());
      // File rows and detail rows are paired by index, so they are used only when both are
      // non-empty and the same size.
      if(fileRows.size() > 0 && detailRows.size() > 0 && fileRows.size() == detailRows.size()) {
         int index = 0;

         for(Iterator iterator = fileRows.iterator(); iterator.hasNext(); ++index) {
            ArrayList fileRow = (ArrayList)iterator.next();
            if(fileRow.size() > 0) {
               String filePath = ((NameValuePair)fileRow.get(0)).getValue();
               String free = ((NameValuePair)fileRow.get(1)).getValue();
               String albumTitle;
               // An album title of "-" is shown as "Singles".
               if(((NameValuePair)((ArrayList)detailRows.get(index)).get(1)).getValue().equals("-")) {
                  albumTitle = "Singles";
               } else {
                  albumTitle = ((NameValuePair)((ArrayList)detailRows.get(index)).get(1)).getValue();
               }

               String songTitle = ((NameValuePair)((ArrayList)detailRows.get(index)).get(2)).getValue();
               String artist = ((NameValuePair)((ArrayList)detailRows.get(index)).get(3)).getValue();
               Log.d("DOWNLOAD", "FILE IS " + filePath);
               Log.d("DOWNLOAD", "TITLE IS " + albumTitle);
               Log.d("DOWNLOAD", "SONG TITLE IS " + songTitle);
               Log.d("DOWNLOAD", "ARTIST IS " + artist);

               try {
                  StringBuilder existsQuery = (new StringBuilder()).append("select file from download where file=");
                  // A file already in the download table, in any status, is skipped so it is never
                  // queued twice.
                  int existing = DatabaseManager.countRows(existsQuery.append(sqlLiteral(filePath)).toString());
                  if(existing > 0) {
                     continue;
                  }

                  // New row: auto id, key, file, kind, progress '0', status 'downloading', free
                  // flag, artist, album, song title.
                  StringBuilder insert = (new StringBuilder()).append("insert into download values (NULL,").append(sqlLiteral(this.contentId)).append(",").append(sqlLiteral(filePath)).append(",").append(sqlLiteral(kind)).append(",'").append("0").append("',").append("'downloading',").append(sqlLiteral(free)).append(",").append(sqlLiteral(artist)).append(",").append(sqlLiteral(albumTitle)).append(",").append(sqlLiteral(songTitle));
                  DatabaseManager.execute(insert.append(")").toString());
                  // If the service is not running, it is started once after the loop and picks up
                  // all queued rows then.
                  if(!ServiceChecker.isServiceRunning(this.activity, DownloadService.class.getName())) {
                     continue;
                  }

                  // The service is already running: add the song and its album art sizes (in KB)
                  try {
                     URL url = new URL(AppConfig.siteUrl + filePath.replaceAll(" ", "%20"));
                     Log.d("DOWNLOAD", "URL IS " + url.toString());
                     long songSize = FileSizes.getFileSize(url);
                     // Sizes are summed in whole KB per file, e.g. 5,243,904 bytes adds 5121.
                     int totalKb = 0 + (int)(songSize / 1024L);
                     Log.d("DOWNLOAD", "TOTAL SIZE " + totalKb);
                     // The three album art files sit beside the song in the same remote folder.
                     String smallArt = (new File(filePath)).getParent() + "/albumart_small.jpg";
                     String mediumArt = (new File(filePath)).getParent() + "/albumart_medium.jpg";
                     String largeArt = (new File(filePath)).getParent() + "/albumart.jpg";
                     Log.d("DOWNLOAD", "URL1 IS " + AppConfig.siteUrl + smallArt);
                     Log.d("DOWNLOAD", "URL2 IS " + AppConfig.siteUrl + mediumArt);
                     Log.d("DOWNLOAD", "URL3 IS " + AppConfig.siteUrl + largeArt);
                     long smallSize = FileSizes.getFileSize(new URL(AppConfig.siteUrl + smallArt));
                     int withSmall = totalKb + (int)(smallSize / 1024L);
                     int withMedium = withSmall + (int)(FileSizes.getFileSize(new URL(AppConfig.siteUrl + mediumArt)) / 1024L);
                     long largeSize = FileSizes.getFileSize(new URL(AppConfig.siteUrl + largeArt));
                     int total = withMedium + (int)(largeSize / 1024L);
                     ProgressTracker.addMax(total);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }

         // The total counts every pending row, including those queued by earlier calls.
         ProgressTracker.setTotal(DatabaseManager.countRows("select * from download where status='downloading'"));
         Intent intent = new Intent(this.activity, DownloadService.class);
         if(!ServiceChecker.isServiceRunning(this.activity, DownloadService.class.getName())) {
            Log.d("DOWNLOAD", "NO SERVICE RUNNING");
            this.activity.startService(intent);
         }
      }

   }

   /**
    * Restarts the service for rows still marked 'downloading' without queuing anything new.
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
    * Quotes and escapes a value for SQL; null becomes the quoted text 'null'.
    */
   private static String sqlLiteral(String value) {
      return DatabaseUtils.sqlEscapeString(String.valueOf(value));
   }

   public void stopDownloadService() {
      Intent intent = new Intent(this.activity, DownloadService.class);
      if(ServiceChecker.isServiceRunning(this.activity, DownloadService.class.getName())) {
         Log.d("DOWNLOAD", "NO SERVICE RUNNING");
         this.activity.stopService(intent);
      }

   }
}
