/*
 * Lists the songs whose downloads have finished and plays the one the user taps. onCreateView
 * wires the list's click handler, shows a full-screen loading text and runs SongLoadTask. That
 * task builds the list items and a parallel list of Song objects in loadSongs off the main thread,
 * then sets the adapter on the main thread. The click handler indexes the adapter and the songs
 * field by the same position, so loadSongs always adds to both together. Playback goes through
 * MediaHolder's static fields: with nothing playing it fills them and opens an AudioPlayerDialog,
 * otherwise it updates them and calls MediaHolder.playSong.
 */
package com.example.ztherest.download;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.zimare.R;
import com.example.d.database.DatabaseManager;
import com.example.ztherest.AppConfig;
import com.example.ztherest.AudioPlayerDialog;
import com.example.ztherest.MainActivity;
import com.example.ztherest.MediaHolder;
import com.example.ztherest.MediaItem;
import com.example.ztherest.MediaListAdapter;
import com.example.ztherest.SessionHolder;
import com.example.ztherest.Song;
import com.example.ztherest.SongOptionsDialog;
import com.example.ztherest.account.Subscription;
import com.example.ztherest.purchase.PurchaseChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.NameValuePair;

public class DownloadsFragment extends Fragment {
   public static Boolean active = false;
   ListView songListView;
   TextView loadingText;
   Bitmap albumArt;
   MediaListAdapter adapter;
   String performerName;
   boolean wasPlaying;
   /**
    * Filled by loadSongs in the same order as the adapter's items, and cleared and rebuilt on each
    * load.
    */
   ArrayList<Song> songs = new ArrayList<>();

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_singleslist, null);
      SessionHolder.authToken = "Downloads";
      // Shows the download progress area when DownloadService.serviceRunning is set.
      if(DownloadService.serviceRunning) {
         ProgressTracker.showContainer();
      }

      this.songListView = (ListView)view.findViewById(R.id.lstsingles);
      this.songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
            File imageFile = new File(DownloadsFragment.this.songs.get(position).artLink);
            String imagePath = imageFile.getAbsolutePath();
            Log.d("IMG FILE", imagePath);
            // The art bitmap is decoded only when the art file exists; otherwise albumArt keeps
            // the bitmap it already held.
            if(imageFile.exists()) {
               DownloadsFragment.this.albumArt = BitmapFactory.decodeFile(imagePath);
            }

            Log.d("INDD", "" + position);
            Log.d("SONG", DownloadsFragment.this.songs.get(position).title);
            Log.d("TOTAL MEDIAINFO", "" + DownloadsFragment.this.songs.size());
            File songFile = new File(DownloadsFragment.this.songs.get(position).url);
            Log.d("FILENAME IN DOWNLOADS", songFile.getAbsolutePath());
            // A song whose file is no longer on disk only shows a toast and starts nothing.
            if(!songFile.exists()) {
               Toast.makeText(DownloadsFragment.this.getActivity(), "File is either moved or deleted!", Toast.LENGTH_LONG).show();
            } else {
               DownloadsFragment.this.wasPlaying = false;
               MediaHolder.streamOnly = false;
               MediaPlayer player = MediaHolder.player;
               // wasPlaying is reset on every tap and set only if the shared player is playing at
               // this moment, so a paused player takes the open-dialog branch.
               if(player != null && player.isPlaying()) {
                  DownloadsFragment.this.wasPlaying = true;
               }

               if(!DownloadsFragment.this.wasPlaying) {
                  // Nothing is playing yet: open the player
                  Log.d("new song", "new Song first time");
                  // The same position indexes the adapter and songs, which loadSongs fills in
                  // step.
                  MediaHolder.selectedItem = (MediaItem)DownloadsFragment.this.adapter.getItem(position);
                  MediaHolder.currentSong = DownloadsFragment.this.songs.get(position);
                  MediaHolder.songList = DownloadsFragment.this.songs;
                  // An existing playlist is cleared and refilled in place, so code holding that
                  // list object sees the downloads list.
                  if(MediaHolder.playlist != null) {
                     MediaHolder.playlist.clear();
                     MediaHolder.playlist.addAll(DownloadsFragment.this.songs);
                  } else {
                     MediaHolder.playlist = new ArrayList<>();
                     MediaHolder.playlist.addAll(DownloadsFragment.this.songs);
                  }

                  MediaHolder.currentSongUrl = DownloadsFragment.this.songs.get(position).url;
                  MediaHolder.currentPicLink = DownloadsFragment.this.songs.get(position).artLink;
                  MediaHolder.currentIndex = position;
                  MediaHolder.likeDefault = true;
                  MediaHolder.albumArt = DownloadsFragment.this.albumArt;
                  Log.d("INDEX", String.valueOf(position));
                  FragmentTransaction transaction = DownloadsFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                  AudioPlayerDialog playerDialog = new AudioPlayerDialog(DownloadsFragment.this.getActivity());
                  // While MainActivity is in the foreground, the dialog is added and committed
                  // with the transaction directly; otherwise it goes through the dialog's show
                  // method with the same transaction.
                  if(MainActivity.isForeground) {
                     transaction.add(playerDialog, "player").commit();
                  } else {
                     playerDialog.show(transaction, "player");
                  }
               } else {
                  // A song is already playing: switch the running player to this one
                  Log.d("here", "mess " + position);
                  MediaHolder.currentSongUrl = DownloadsFragment.this.songs.get(position).url;
                  Song song = DownloadsFragment.this.songs.get(position);
                  MediaHolder.currentSong = song;
                  MediaHolder.songList = DownloadsFragment.this.songs;
                  MediaHolder.currentPicLink = DownloadsFragment.this.songs.get(position).artLink;
                  MediaHolder.albumArt = DownloadsFragment.this.albumArt;
                  MediaHolder.currentIndex = position;
                  // The player views are already on screen in this branch, so their texts are set
                  // here, the subtitle as "artist - album".
                  MediaHolder.subtitleAltView.setText(DownloadsFragment.this.songs.get(position).artist + " - " + DownloadsFragment.this.songs.get(position).album);
                  MediaHolder.titleAltView.setText(DownloadsFragment.this.songs.get(position).title);
                  MediaHolder.playSong(song, MediaHolder.MODE_START);
               }
            }

         }
      });
      this.loadingText = (TextView)view.findViewById(R.id.txtsinglesongloadingg);
      // The loading text covers the full screen until the list is filled.
      this.loadingText.setVisibility(View.VISIBLE);
      // Display width and height size the loading text so it covers the empty list until showSongs
      // shrinks it.
      int width = this.getActivity().getWindowManager().getDefaultDisplay().getWidth();
      int height = this.getActivity().getWindowManager().getDefaultDisplay().getHeight();
      this.loadingText.setWidth(width);
      this.loadingText.setHeight(height);
      (new DownloadsFragment.SongLoadTask()).execute(new ArrayList[0]);
      return view;
   }

   private ArrayList<MediaItem> loadSongs() {
      this.songs.clear();
      ArrayList<MediaItem> items = new ArrayList<>();
      String title = "";
      String specificTitle = "";
      String pic = "";
      String file = "";
      String duration = "";
      String likes = "";
      String contentId = "";
      String locationId = "";
      // One row per finished download file, newest download_id first; the inner joins drop a
      // download whose details or performer row is missing.
      ArrayList<ArrayList<NameValuePair>> rows = DatabaseManager.queryRows("select media_details.title,media_location.content_id,media_location.location_id,performers.name,media_location.content_id,media_location.specific_title,media_location.duration,media_location.file,media_location.likes,media_details.pic  from media_details,media_location,performers,download where media_details.person_id=performers.person_id and  media_details.content_id=media_location.content_id and media_location.file=download.file and download.status='done' order by download.download_id desc");

      // The locals are declared outside the loop and overwritten row by row; performerName is a
      // field, so it keeps the last row's name after the loop.
      for(int row = 0; row < rows.size(); ++row) {
         Iterator<NameValuePair> iterator = rows.get(row).iterator();

         while(iterator.hasNext()) {
            NameValuePair pair = iterator.next();
            // Pairs are matched by bare column name; content_id is selected twice and both copies
            // set the same value.
            if(pair.getName().equals("content_id")) {
               contentId = pair.getValue();
            }

            if(pair.getName().equals("location_id")) {
               locationId = pair.getValue();
            }

            if(pair.getName().equals("name")) {
               this.performerName = pair.getValue();
            }

            if(pair.getName().equals("title")) {
               title = pair.getValue();
            }

            if(pair.getName().equals("specific_title")) {
               specificTitle = pair.getValue();
            }

            if(pair.getName().equals("pic")) {
               pic = pair.getValue();
            }

            if(pair.getName().equals("file")) {
               file = pair.getValue();
            }

            if(pair.getName().equals("duration")) {
               duration = pair.getValue();
            }

            if(pair.getName().equals("likes")) {
               likes = pair.getValue();
            }
         }

         String absolutePath = "";
         String path = "";
         // The song may sit in the public download folder or in the app's private folder
         File publicFile = new File(Environment.getExternalStorageDirectory().getPath() + AppConfig.downloadPath + "/" + this.performerName + "/" + (title.equals("-") ? "Singles" : title) + "/" + specificTitle + ".mp3");
         File privateFile = new File(MediaHolder.context.getDir("zim", Context.MODE_PRIVATE), AppConfig.downloadPath + "/" + this.performerName + "/" + (title.equals("-") ? "Singles" : title) + "/" + specificTitle + ".mp3");
         // The public copy needs the file, a 'done' download row and a purchase. The private copy
         // needs the file, a free song, a premium subscription and the same 'done' row. If neither
         // holds, both paths stay empty.
         if(publicFile.exists() && DatabaseManager.countRows("select * from download where file=" + DatabaseUtils.sqlEscapeString(String.valueOf(file)) + " and status='done'") > 0 && PurchaseChecker.isPurchased(locationId, "song")) {
            absolutePath = publicFile.getAbsolutePath();
            path = publicFile.getPath();
            Log.d("PUBLICFOLDER", "ABOUT TO PLAY " + absolutePath);
         } else if(privateFile.exists() && PurchaseChecker.isFree(locationId, "song") && Subscription.subscriptionType.equals("premium") && DatabaseManager.countRows("select * from download where file=" + DatabaseUtils.sqlEscapeString(String.valueOf(file)) + " and status='done'") > 0) {
            absolutePath = privateFile.getAbsolutePath();
            path = privateFile.getPath();
            Log.d("PRIVATEFOLDER", "ABOUT TO PLAY " + absolutePath);
         }

         // With a free subscription, a row is listed only when PurchaseChecker.isFree returns
         // false; with any other subscription type every row is listed, always as an item and a
         // song together.
         if(Subscription.subscriptionType.equals("free")) {
            if(!PurchaseChecker.isFree(locationId, "song")) {
               MediaItem item = new MediaItem(contentId, specificTitle, this.performerName, true, pic, likes, "", locationId);
               items.add(item);
               // The art link is the resolved path followed by the pic value, so it is just pic
               // when no path was chosen.
               Song song = new Song(locationId, contentId, "", absolutePath, path + pic, duration, specificTitle, title, this.performerName, "true");
               this.songs.add(song);
            }
         } else {
            MediaItem item = new MediaItem(contentId, specificTitle, this.performerName, true, pic, likes, "", locationId);
            items.add(item);
            Song song = new Song(locationId, contentId, "", absolutePath, path + pic, duration, specificTitle, title, this.performerName, "true");
            this.songs.add(song);
         }
      }

      return items;
   }

   /**
    * doInBackground runs on a worker thread and onPostExecute on the main thread, so the database
    * work stays off the UI thread and the view changes stay on it.
    */
   private class SongLoadTask extends AsyncTask {
      @Override
      protected Object doInBackground(Object[] params) {
         return this.loadSongsInBackground((ArrayList[])params);
      }

      @Override
      protected void onPostExecute(Object result) {
         this.showSongs((ArrayList)result);
      }

      protected ArrayList<MediaItem> loadSongsInBackground(ArrayList<MediaItem>... lists) {
         return DownloadsFragment.this.loadSongs();
      }

      protected void showSongs(ArrayList<MediaItem> items) {
         // An empty result keeps the full-screen text with a message and sets no adapter, so the
         // list offers nothing to tap.
         if(items.size() == 0) {
            DownloadsFragment.this.loadingText.setText("No Songs to Display!");
         } else {
            DownloadsFragment.this.adapter = new MediaListAdapter(DownloadsFragment.this.getActivity(), items, R.layout.list_song, 2, SongOptionsDialog.TYPE_DOWNLOAD);
            DownloadsFragment.this.songListView.setAdapter(DownloadsFragment.this.adapter);
            // Zero size keeps the hidden text from taking layout space over the list.
            DownloadsFragment.this.loadingText.setVisibility(View.INVISIBLE);
            DownloadsFragment.this.loadingText.setWidth(0);
            DownloadsFragment.this.loadingText.setHeight(0);
            DownloadsFragment.this.songListView.bringToFront();
         }

         if(DownloadService.serviceRunning) {
         }

      }
   }
}
