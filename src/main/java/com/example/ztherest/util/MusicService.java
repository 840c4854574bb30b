/*
 * Keeps the shared MediaPlayer running in the background. On creation it takes the player and
 * playlist from MediaHolder, sets a partial wake lock on the player, and holds a full Wi-Fi lock
 * until it is destroyed. Each start command installs a prepared listener that refreshes the
 * notification text with the current song. START_STICKY asks the system to recreate the service if
 * it is killed.
 */
package com.example.ztherest.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.example.ztherest.MediaHolder;
import com.example.ztherest.Song;

import java.util.ArrayList;

public class MusicService extends Service{

	private WifiLock wifiLock;
	private Handler handler = new Handler();
	private MediaPlayer player; 
	int notificationId = 12345;
	private ArrayList<Song> playlist;
	private int currentIndex;
	@Override
	 public IBinder onBind(Intent intent) {
	  
	  // Returning null means clients cannot bind to this service.
	  return null;
	 }

	 @Override
	 public void onCreate() {
	  super.onCreate();
	  
	  player = MediaHolder.player;
	playlist = MediaHolder.songList;
	currentIndex = MediaHolder.currentIndex;
	player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
	WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,"mylock");
	wifiLock.acquire();
	Log.d("SERVICE","SERVICE CREATED");
	 }

	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
	  super.onStartCommand(intent, flags, startId);
	  player.setOnPreparedListener(new OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				String title = MediaHolder.currentSong.title;
				String albumName = MediaHolder.currentSong.album;
				MediaHolder.updateNotificationText(getApplicationContext(), title, albumName);
				
			}
		});
	Log.d("SERVICE","SERVICE STARTED");
	  return START_STICKY;
	 }

	 @Override
	 public void onDestroy() {
	  super.onDestroy();
	  if (wifiLock != null) wifiLock.release();
	  // The player is owned by MediaHolder and stays referenced there, so clearing the listener
	  // stops it from calling back after the service ends.
	  player.setOnPreparedListener(null);
	  stopSelf();
	  Log.d("SERVICE","SERVICE DESTROYED");
	 }

	 
	}
