/*
 * Keeps one process-wide audio player in static fields: the MediaPlayer, the song list with its
 * current index, and the views of the player panel, the player dialog and the notification.
 * playSong updates titles, buttons, art and the notification on the calling thread, then a
 * background thread builds and prepares a new MediaPlayer and posts every later view change
 * through uiHandler. Once a song is prepared, trackProgress runs on its own thread and refreshes
 * the seek bar once a second. Completion calls playNextSong, which moves currentIndex on and calls
 * playSong again. The notification buttons send broadcasts to the nested receivers, which pause,
 * resume or step through songList. The view fields and uiHandler must be set before playSong runs,
 * because it uses them without null checks.
 */
package com.example.ztherest;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.app.zimare.R;
import com.example.media.SongDetailsSync;
import com.example.d.database.HttpHelper;
import com.example.ztherest.account.Subscription;
import com.example.ztherest.purchase.PurchaseChecker;
import com.example.ztherest.util.DialogHelper;
import com.example.ztherest.util.ImageLoader;
import com.example.ztherest.util.LikeManager;
import com.example.ztherest.util.UserSession;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MediaHolder {
	
	/**
	 * Shared player. playSong returns at once while this is null, and each MODE_START call
	 * releases it and assigns a new instance, so a reference saved before such a call may point to
	 * a released player.
	 */
	public static MediaPlayer player;
	public static boolean isRunning = false;
	/**
	 * List that currentIndex indexes; playNextSong and the next and previous receivers step
	 * through it and wrap around when the loop toggle is checked.
	 */
	public static ArrayList<Song> songList;
	public static Song currentSong;
	
	public static FrameLayout contentFrame;
	public static TextView elapsedView;
	public static TextView durationView;
	public static TextView titleAltView;
	public static TextView subtitleAltView;
	public static String currentPicLink = "";
	public static String lastArtLink = "";
	public static TextView titleView;
	public static TextView subtitleView;
	public static TextView positionView;
	public static NotificationManager notificationManager;
	public static Notification notification;
	public static android.support.v4.app.FragmentActivity hostActivity;
	public static ImageView panelArtView;
	public static ImageView playerArtView;
	public static android.support.v4.app.FragmentActivity context;
	public static RemoteViews notifRemoteViews;
	public static MediaItem selectedItem;
	public static String sessionToken;
	/**
	 * Zero-based position in songList. positionView shows it plus one, so index 2 in a list of 10
	 * songs reads "3 OF 10".
	 */
	public static int currentIndex;
	public static Activity purchaseActivity;
	public static ArrayList<Song> playlist;
	public static NotificationCompat.Builder notificationBuilder;
	public static boolean resumeAfterSeek = false;
	/**
	 * Cleared each time a song is prepared; trackProgress leaves its loop as soon as this is true.
	 */
	private static boolean stopRequested;
	
	public static SeekBar progressBar;
	public static SeekBar volumeBar;
	public static AudioPlayerDialog playerControls;
	public static LinearLayout playerLayout;
	/**
	 * Modes for playSong. MODE_START rebuilds the player and plays from zero. MODE_CONTINUE and
	 * MODE_PAUSED reuse the existing player and only refresh the views, and MODE_PAUSED also
	 * leaves the play buttons unchecked.
	 */
	public static int MODE_START = 0;
	public static int MODE_CONTINUE = 1;
	public static int MODE_PAUSED = 2;
	public static boolean pendingSeek = false;
	public static boolean isLooping = false;
	public static boolean streamOnly = false;
	public static boolean isBuffering = false;
	public static boolean isStreaming = false;
	public static boolean isShuffling = false;
	public static String albumTitle = "";
	public static String lastPicKey = "";
	public static String artistId = "";
	public static boolean isLoaded = false;
	public static ImageButton optionsButton;
	public static boolean prepareFailed = false;
	public static ToggleButton playButton;
	/**
	 * Last position in milliseconds sampled by trackProgress. It is added to
	 * Subscription.streamTimeCounter and reset to zero when the song changes.
	 */
	public static long elapsedPlayTime = 0;
	/**
	 * Every view change made from the playback, progress and like threads is posted through this
	 * handler.
	 */
	public static Handler uiHandler;
	public static boolean playingBeforeSeek = false;
	public static Activity playerActivity;
	public static boolean playerVisible = false;
	public static Intent launchIntent;
	public static String currentSongUrl;
	/**
	 * Set for each MODE_START. trackProgress clears it the first time the position passes 30
	 * seconds, so each started song is reported at most once.
	 */
	public static boolean countPending = false;
	public static Bitmap albumArt;
    public static ImageButton likeButton;
    public static Boolean liked = false;
    public static boolean likeDefault = true;
    public static ToggleButton panelPlayButton;
    public static ToggleButton loopToggle;
    public static boolean pausedForCall = false;
    public static boolean playerPageRequested = false;
    public static boolean listReplaced = false;
    public static boolean openAlbumSongs = false;
    public static boolean openPlaylist = false;
    public static boolean openArtistAlbums = false;
    
    /**
     * Refreshes the title and text of the builder-based notification and posts it with id 12345,
     * which is separate from id 1 used by showNotification. Does nothing while notificationBuilder
     * is null.
     */
    public static void updateNotificationText(Context context, String songName, String albumName) {
        if (notificationBuilder != null) {
            notificationBuilder.setContentTitle(songName);
            notificationBuilder.setContentText(albumName);
            NotificationManager manager = 
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(12345, notificationBuilder.build());
        }
    }
	
	
	
	/**
	 * Builds the player notification from scratch on every call and posts it with id 1, the id
	 * that showPlayIcon, showPauseIcon and hideNotification use. If looking up the notification
	 * service throws, for example because context is null, it returns without posting anything.
	 */
	public static void showNotification(String songName, String albumName, String artistName, String artLink) {
		try {
			notificationManager = 
			        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		catch (Exception ex) {
			return;
		}
		
		// The custom layout becomes bigContentView, so the song text and control buttons appear in
		// the expanded notification.
		notifRemoteViews = new RemoteViews(context.getPackageName(), R.layout.media_notif);
		Intent mainActivityIntent = new Intent(context, MainActivity.class);
		PendingIntent mainIntent = PendingIntent.getActivity(context, 0, 
				mainActivityIntent, 0);
		
		notification = 
		        new NotificationCompat.Builder(context)
		        .setSmallIcon(R.drawable.logoicon)
		        .setContentTitle("Zimare Player Notification")
		        .setPriority(NotificationCompat.PRIORITY_MAX)
		        .setWhen(System.currentTimeMillis())
		        .build();
		
		notification.bigContentView = notifRemoteViews;
		notification.priority = Notification.PRIORITY_MAX;
		notification.visibility = Notification.VISIBILITY_PUBLIC;
		notification.contentIntent = mainIntent;
		// NO_CLEAR together with ONGOING_EVENT stops the user from swiping it away; only the close
		// button or hideNotification removes it.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.when = 0;
		
		Intent notifCloseButtonListener = new Intent(context, NotifCloseButtonListener.class);
		Intent notifNextButtonListener = new Intent(context, NotifNextButtonListener.class);
		Intent notifPrevButtonListener = new Intent(context, NotifPrevButtonListener.class);
		Intent notifPlayPauseButtonListener = new Intent(context, NotifPlayPauseButtonListener.class);
		
		// All four PendingIntents use request code 0, but their intents name different receiver
		// classes, so they do not match each other and each button keeps its own action.
		PendingIntent closePendingIntent = PendingIntent.getBroadcast(context, 0, notifCloseButtonListener, 0);
		PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context, 0, notifPrevButtonListener, 0);
		PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, 0, notifNextButtonListener, 0);
		PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(context, 0, notifPlayPauseButtonListener, 0);
		
		notifRemoteViews.setOnClickPendingIntent(R.id.notifclose, closePendingIntent);
		notifRemoteViews.setOnClickPendingIntent(R.id.btnprevnotif, prevPendingIntent);
		notifRemoteViews.setOnClickPendingIntent(R.id.btnnextnotif, nextPendingIntent);
		notifRemoteViews.setOnClickPendingIntent(R.id.btnplaypausenotif, playPausePendingIntent);
		
		// The pause icon is shown first because a fresh notification is built as a song starts
		// playing.
		notifRemoteViews.setImageViewResource(R.id.btnplaypausenotif, R.drawable.pausenotif);
		
		notifRemoteViews.setTextViewText(R.id.txtnotifsong, songName);
		notifRemoteViews.setTextViewText(R.id.txtnotifalbumartistname, artistName + " - " + albumName);
		
		// The art is looked up from the song's artLink with AppConfig.albumArtFileName appended,
		// with a default drawable and the art view id inside notifRemoteViews.
		ImageLoader.loadNotificationImage(playerActivity, R.drawable.album_art2, artLink + AppConfig.albumArtFileName, 
				artistName, albumName, 
				AppConfig.albumArtFileName, notifRemoteViews, notification, 1, R.id.imgnotifalbumart);
		
		notificationManager.notify(1, notification);
		
	}
	
	/**
	 * Swaps the button icon on the existing RemoteViews and reposts the same Notification under id
	 * 1. Does nothing until a notification has been built.
	 */
	public static void showPauseIcon() {
		if (notifRemoteViews != null && notification != null && notificationManager != null) {
			notifRemoteViews.setImageViewResource(R.id.btnplaypausenotif, R.drawable.pausenotif);
			notificationManager.notify(1, notification);
		}
	}
	
	public static void showPlayIcon() {
		if (notifRemoteViews != null && notification != null && notificationManager != null) {
			notifRemoteViews.setImageViewResource(R.id.btnplaypausenotif, R.drawable.playnotif);
			notificationManager.notify(1, notification);
		}
	}
	
	/**
	 * When the manager is already known, this only cancels id 1. Otherwise it looks up the
	 * manager, builds and posts a notification and cancels it straight away. That leaves
	 * notificationManager, notifRemoteViews and notification set, so later icon updates have
	 * objects to work on.
	 */
	public static void hideNotification() {
		if (notificationManager != null) {
			notificationManager.cancel(1);
		}
		else {
			try {
				notificationManager = 
				        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			catch (Exception ex) {
				return;
			}
			
			// Rebuilt here so the fields match what showNotification would have set.
			notifRemoteViews = new RemoteViews(context.getPackageName(), R.layout.media_notif);
			Intent mainActivityIntent = new Intent(context, MainActivity.class);
			PendingIntent mainIntent = PendingIntent.getActivity(context, 0, 
					mainActivityIntent, 0);
			
			notification = 
			        new NotificationCompat.Builder(context)
			        .setSmallIcon(R.drawable.logoicon)
			        .setContentTitle("Zimare Player Notification (swipe down)")
			        .setPriority(NotificationCompat.PRIORITY_MAX)
			        .setWhen(System.currentTimeMillis())
			        .build();
			
			notification.bigContentView = notifRemoteViews;
			notification.priority = Notification.PRIORITY_MAX;
			notification.visibility = Notification.VISIBILITY_PUBLIC;
			notification.contentIntent = mainIntent;
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.when = 0;
			
			notificationManager.notify(1, notification);
			notificationManager.cancel(1);
		}
	}
	
	/**
	 * Casts the layout params to RelativeLayout.LayoutParams, so the panel's parent must be a
	 * RelativeLayout or a ClassCastException is thrown. Full width and wrapped height undo the 0
	 * by 0 size set by hidePlayerLayout.
	 */
	public static void showPlayerLayout() {
		LinearLayout layout = MediaHolder.playerLayout;
		
		layout.setVisibility(View.VISIBLE);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)layout.getLayoutParams();
		params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.WRAP_CONTENT;
        
        
        layout.setLayoutParams(params);
        layout.requestLayout();
        
        playerVisible = true;
        
	}
	
	/**
	 * Besides hiding the panel, this shrinks it to 0 by 0 so it takes no room in its parent.
	 * playerVisible records that it is hidden.
	 */
	public static void hidePlayerLayout() {
		LinearLayout layout = MediaHolder.playerLayout;
		layout.setVisibility(View.INVISIBLE);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)layout.getLayoutParams();
		params.width = 0;
		params.height = 0;
        
        playerVisible = false;
        
        layout.setLayoutParams(params);
        
	}
	
	/**
	 * Rebuilds the notification from currentSong, so currentSong must be set.
	 */
	public static void refreshNotification() {
		showNotification(MediaHolder.currentSong.title, MediaHolder.currentSong.album, 
				MediaHolder.currentSong.artist, MediaHolder.currentSong.artLink);
		
	}
	
	/**
	 * MODE_CONTINUE keeps the current player and its position; only the views, the notification
	 * and the duration are refreshed.
	 */
	public static void replayCurrent() {
		playSong(MediaHolder.currentSong, MODE_CONTINUE);
	}
	
	public static void refreshPlayState() {
		panelPlayButton.setChecked(player.isPlaying());
	}
	
	/**
	 * Nulling the field after releasing it makes later playSong calls return early.
	 */
	public static void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
	
	/**
	 * Returns at once if player or song is null. The text views are set before the thread starts,
	 * so this must be called where touching views is allowed, such as the receivers' onReceive.
	 */
	public static void playSong(final Song song, final int mode) {
		
		if (MediaHolder.player == null || song == null)
			return;
		
		currentSong = song;
		
		final String artLink = song.artLink;
		// Spaces are encoded as %20 so the value can be used as a URL; the local-file branch
		// changes them back before opening the path.
		final String linkUrl = song.url.replaceAll(" ", "%20");
		Log.d("CURRENT PIC LINK", MediaHolder.currentPicLink);
		Log.d("PIC LINK", artLink);
		
		// Two sets of title views are kept in step, one in the panel and one in the player.
		subtitleView.setText(song.artist + " - " + song.album);
		titleView.setText(song.title);
		
		subtitleAltView.setText(song.artist + " - " + song.album);
		titleAltView.setText(song.title);
		
		MediaHolder.showPlayerLayout();
		
		// MODE_PAUSED unchecks both play buttons; every other mode checks them.
		if (mode == MODE_PAUSED) {
			Log.d("PAUSED", "PAUSED");
			playButton.setChecked(false);
			panelPlayButton.setChecked(false);
	            	
			Log.d("PAUSED", "" + playButton.isChecked());
		}
		else {
			playButton.setChecked(true);
			panelPlayButton.setChecked(true);
		}

		MediaHolder.showNotification(song.title, song.album, 
				song.artist, artLink);
		
		ImageLoader.loadCachedImage(MediaHolder.playerActivity, playerArtView, 
				R.drawable.album_art2, artLink + AppConfig.albumArtFileName, 
				song.artist, song.album, AppConfig.albumArtFileName);
		
		ImageLoader.loadCachedImage(MediaHolder.playerActivity, panelArtView, 
				R.drawable.album_art2, artLink + AppConfig.albumArtFileName, 
				song.artist, song.album, AppConfig.albumArtFileName);
		
		// positionView is optional; with no songList the total shows as 0.
		if (positionView != null) {
			int size = 0;
			
			if (MediaHolder.songList != null)
				size = MediaHolder.songList.size();
			
			positionView.setText((MediaHolder.currentIndex + 1) + " OF " +
				size);
		}
		
		// Preparing a data source and syncing song details can block, so they run on their own
		// thread.
		Thread thread = new Thread(new Runnable() {
		    public void run() {
				try {
					Log.d("LINK IS", linkUrl);
					Log.d("PLAYER", String.valueOf(MediaHolder.player.isPlaying()));
					
					// With streamOnly set, song details are synced first, so preparation waits
					// until that sync returns.
					if (MediaHolder.streamOnly) {
						MediaHolder.prepareSongData(song.id);
					}
					
					// Only MODE_START rebuilds the player; the other modes go straight to reading
					// the duration of the existing one.
					if (mode == MODE_START) {
						MediaHolder.countPending = true;
						
						uiHandler.post(new Runnable() {
							
							                @Override
							    public void run() {
									MediaHolder.elapsedView.setText("00:00");
									MediaHolder.progressBar.setProgress(0);
									MediaHolder.durationView.setText("00:00");
								}
							
							            });
						
						Log.d("PLAYER", "FROM BEGINNING");
						// stop is only called while playing, and reset always follows. The old
						// instance is then released and replaced, so its data source and listeners
						// do not carry over to the next song.
						if (MediaHolder.player.isPlaying()) {
							MediaHolder.player.stop();
							MediaHolder.player.reset();
						}
						else {
							MediaHolder.player.reset();
						}
	
						MediaHolder.player.release();
	
						MediaHolder.player = new MediaPlayer();
						
						MediaHolder.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						
						// A partial wake lock keeps the CPU running during playback with the
						// screen off; it requires the WAKE_LOCK permission.
						MediaHolder.player.setWakeMode(MediaHolder.context, PowerManager.PARTIAL_WAKE_LOCK);
						
						// Remote songs are streamed by URL, local ones are opened as files
						if (linkUrl.contains(AppConfig.baseUrl)) {
							MediaHolder.player.setDataSource(linkUrl);
						} else {
							// Local paths get their spaces back, and the file is handed to the
							// player as a file descriptor.
							FileInputStream fis = new FileInputStream
									(linkUrl.replaceAll("%20", " "));
							
							MediaHolder.player.setDataSource(fis.getFD());
						}
	
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								MediaHolder.playButton.setChecked(true);
								MediaHolder.panelPlayButton.setChecked(true);
							}
						});
						
						// Starts playback and a new progress thread once the player is prepared.
						// The null check covers the purchase or limit check below, which can
						// release the player first.
						MediaHolder.player.setOnPreparedListener(new OnPreparedListener() {
							
							@Override
							public void onPrepared(MediaPlayer mp) {
								
								if (MediaHolder.player == null)
									return;
								
								MediaHolder.player.start();
								Log.d("PLAYER OK", "" + MediaHolder.player.toString());
								MediaHolder.formatDuration(MediaHolder.player.getDuration());
								
								uiHandler.post(new Runnable() {
							                @Override
							    public void run() {
							    		Log.d("PAUSED", "NOT PAUSED");
							    		playButton.setChecked(true);
							    		panelPlayButton.setChecked(true);
							    	}
							                });
								
								// Reset before the progress thread starts so its loop is allowed
								// to run.
								MediaHolder.stopRequested = false;
							    
								Runnable runnable = new Runnable() {
								    public void run() {
								        MediaHolder.trackProgress();
								    }
								};
								
								Thread t = new Thread(runnable);
								t.start();
								
							}
						});
						
						// This check runs on the handler thread while prepare runs here, and
						// either branch can release and null the player. Example: on a "free"
						// subscription with the counter at 500 and maxStreamTime at 400, a free
						// song is stopped; when maxStreamTime is -1 the limit never applies.
						uiHandler.post(new Runnable() {
							                @Override
							    public void run() {
									if (!PurchaseChecker.isFree(song.id, "song") && !PurchaseChecker.isPurchased(song.id, "song")) {
										DialogHelper.showMessageDialog(MediaHolder.purchaseActivity, "You must purchase " +
												"the song before you can stream it.");
										
										if (MediaHolder.playerControls != null && 
												MediaHolder.playerControls.isAdded() && playerControls.isVisible()) {
											MediaHolder.playerControls.dismissAllowingStateLoss();
										}
										
										MediaHolder.hideNotification();
										
										if (MediaHolder.player != null) {
											MediaHolder.player.stop();
											MediaHolder.player.release();
											MediaHolder.player = null;
										}
										
										MediaHolder.hidePlayerLayout();
									}
									else if (Subscription.subscriptionType.equals("free") && 
											PrefsHelper.getLong("time_counter") >= Subscription.maxStreamTime && 
											PurchaseChecker.isFree(MediaHolder.songList.get(MediaHolder.currentIndex).id, "song") &&
											Subscription.maxStreamTime != -1) {
										Subscription.showStreamLimit(MediaHolder.purchaseActivity);
										
										if (MediaHolder.playerControls != null && 
												MediaHolder.playerControls.isAdded() && playerControls.isVisible()) {
											MediaHolder.playerControls.dismissAllowingStateLoss();
										}
										
										if (MediaHolder.player != null) {
											MediaHolder.player.stop();
											MediaHolder.player.release();
											MediaHolder.player = null;
										}
										
										MediaHolder.hidePlayerLayout();
									}
								}
							                });
						
						// prepare blocks until the source is ready. On failure prepareFailed is
						// set, which makes playNextSong do nothing. The return also skips
						// attaching the completion listener.
						try {
							MediaHolder.player.prepare();
							MediaHolder.prepareFailed = false;
						}
						catch (Exception ex) {
							Log.d("ERROR", "CANT PREPARE");
							MediaHolder.prepareFailed = true;
							ex.printStackTrace();
							return;
						}
					}
					
					// Runs for every mode, so the progress bar and duration text match whichever
					// player is current.
					final String duration = MediaHolder.formatDuration(MediaHolder.player.getDuration());
					
					
					uiHandler.post(new Runnable() {
						
						                @Override
						    public void run() {
							try {
								MediaHolder.progressBar.setMax(MediaHolder.player.getDuration());
								MediaHolder.progressBar.setProgress(MediaHolder.player.getCurrentPosition());
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
							MediaHolder.durationView.setText(duration);
						}
						
						            });
					
					// Attached on every call, so after MODE_CONTINUE or MODE_PAUSED the same
					// player gets the listener again.
					MediaHolder.player.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							Log.d("PLAYER", "FINISHED");
							MediaHolder.playNextSong();
						}
					});
		    		Log.d("PAUSED 3", "" + MediaHolder.playButton.isChecked());
		    		// Only the play button is unchecked here; the player itself is not paused by
		    		// this method.
		    		if (mode == MODE_PAUSED) {
			    		uiHandler.post(new Runnable() {
			                @Override
			    public void run() {
			    		MediaHolder.playButton.setChecked(false);
			    		Log.d("PAUSED 10", "" + MediaHolder.playButton.isChecked());
			    	}
			                });
		    		}
		    		Log.d("PAUSED 11", "" + MediaHolder.playButton.isChecked());
				} catch (IllegalArgumentException e) {
					Log.d("ERROR", "HEREE22");
					e.printStackTrace();
				} catch (SecurityException e) {
					Log.d("ERROR", "HEREE55");
					e.printStackTrace();
				} catch (IllegalStateException e) {
					Log.d("ERROR", "HEREE");
					e.printStackTrace();
				} catch (IOException e) {
					Log.d("ERROR", "HEREE2");
					e.printStackTrace();
				} catch (NullPointerException e) {
					// the purchase or limit check on the UI thread released the player meanwhile
					Log.d("ERROR", "PLAYER RELEASED");
					e.printStackTrace();
				}
		    }
		});
		
		thread.start();
	}
	
	/**
	 * Turns milliseconds into mm:ss, or hh:mm:ss from one hour up; 0 and -1 give "00:00". Example:
	 * 185000 gives 0 hours, 3 minutes and 185 - 180 = 5 seconds, shown as "03:05". 3725000 gives 1
	 * hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, shown as "01:02:05".
	 */
	public static String formatDuration(long duration) {
		String formattedDuration = "00:00";
		
		if (duration != 0 && duration != -1)
		    {
		        long lHour = duration / (3600000);
		        long lMinute = (duration / (60000)) - (lHour * 60);
		        long lSecond = (duration / (1000)) - ((duration / (60000)) * 60);

		        String sHour = String.valueOf(lHour);
		        String sMinute = (String.valueOf(lMinute));
		        String sSecond = String.valueOf(lSecond);

		        // combine with 0

		        if (lHour < 10)
		            sHour = "0" + sHour;

		        if (lMinute < 10)
		            sMinute = "0" + sMinute;

		        if (lSecond < 10)
		            sSecond = "0" + sSecond;

		        // For positive input the minute and second parts stay below 60, so only 101 hours
		        // or more makes this print "00:00".
		        if (lHour > 100 || lMinute > 100 || lSecond > 100)
		            formattedDuration = String.format("%s:%s", "00", "00");
		        else
		        {
		            // Under one hour the hour field is left out.
		            if (lHour < 1)
		                formattedDuration = String.format("%s:%s", sMinute, sSecond);
		            else
		                formattedDuration = String.format("%s:%s:%s", sHour, sMinute, sSecond);
		        }
		    }
		
		return formattedDuration;
	}
	
	/**
	 * Runs on its own thread started from onPrepared. The duration is read once; if that throws,
	 * for example because player is null, the method returns.
	 */
	public static void trackProgress() {
	    long total = 0;
	    long current = 0;
	    
	    try {
	    	total = player.getDuration();
	    }
	    catch (Exception ex) {
	    	return;
	    }
	    
	    uiHandler.post(new Runnable() {
			
			                @Override
			    public void run() {
				try {
					progressBar.setMax(player.getDuration());
					durationView.setText(formatDuration(player.getDuration()));
					Log.d("MAX", progressBar.getMax() + "");
				}
				catch (Exception ex) {

				}
			}
			
			            });
	    
	    // Refresh the seek bar and elapsed time once a second until the song ends
	    while (player != null && current < total && !stopRequested) {
	        try {
	            current = player.getCurrentPosition();
	            // Sampled each second, so the stream time added on a song change is at most about
	            // a second out of date.
	            elapsedPlayTime = current;
	        
	            uiHandler.post(new Runnable() {
				
				                @Override
				    public void run() {
					try {
					
		                progressBar.setProgress(player.getCurrentPosition());
		                elapsedView.setText(formatDuration(player.getCurrentPosition()));
		                
		                // 30000 is milliseconds, so the report is sent once playback passes thirty
		                // seconds.
		                if (MediaHolder.countPending && player.getCurrentPosition() > 30000) {
		                	MediaHolder.countPending = false;
		                	
		                	// Report the stream to the server once a free song has played for thirty seconds
		                	Thread streamReport = new Thread(new Runnable() {
			            	    public void run() {
			            	    	try {
					            		// Runs on a new thread so the network call stays off the
					            		// handler thread. The song id comes from songList at
					            		// currentIndex and is sent with the member id as query
					            		// parameters.
					            		if (PurchaseChecker.isFree(MediaHolder.songList.get(MediaHolder.currentIndex).id, "song")) {
					            			HttpHelper.postRequest(AppConfig.baseUrl + "JSON/newstream.php?loc_id=" 
					            			+ MediaHolder.songList.get(MediaHolder.currentIndex).id + "&mem_id=" + UserSession.memberId, null);
					            		}
			            	    	}
			            	    	catch (Exception ex) {
			            	    		ex.printStackTrace();
			            	    	}
			            	    }
			            	});

			            	streamReport.start();
		                }
					}
					catch (Exception ex) {
						
					}
				}
	            });
	            
	            // One-second period. A sleep interrupted, or any exception such as a released
	            // player throwing IllegalStateException, ends the loop through the catch.
	            Thread.sleep(1000);
	        } catch (Exception e) {
	            break;
	        }
	    }
	}
	
	/**
	 * Runs on the playback thread when streamOnly is set. The options button stays hidden while
	 * the details sync, and it is shown again only when the sync succeeds.
	 */
	private static void prepareSongData(final String songId) {
		uiHandler.post(new Runnable() {
            @Override
            public void run() {
			optionsButton.setVisibility(View.INVISIBLE);
            }
		});
		Log.d("PREPARING DATA FOR SONG", "DATAAAA");
		
		// This sync blocks the playback thread, so preparing the song waits for it. When the sync
		// fails, the options button stays hidden.
		final boolean success = (new SongDetailsSync(songId)).syncSongDetails();

		if (success) {
			uiHandler.post(new Runnable() {
			    @Override
			    public void run() {
			       optionsButton.setVisibility(View.VISIBLE);
			    }
			}); 
		}
	}
	
	/**
	 * Builds a LikeManager for songList at currentIndex on the calling thread, then checks the
	 * remote like state on a new thread and posts the matching icon. A missing list or an index
	 * out of range is caught and only logged.
	 */
	public static void updateLikeState() {
		try {
			final LikeManager likeManager = new LikeManager(MediaHolder.songList.get(MediaHolder.currentIndex).id, MediaHolder.context);
			
			Thread thread = new Thread(new Runnable() {
			    public void run() {
			    	if (likeManager.isLikedRemotely()) {
			    		Log.d("Like", "here like online true");
			    		uiHandler.post(new Runnable() {
				            @Override
				            public void run() {
				            	try {
				            		// getActivity returns null once the dialog is detached; the
				            		// resulting exception is caught, and AudioPlayerDialog.liked
				            		// is then left unchanged.
				            		likeButton.setImageDrawable(playerControls.getActivity().getResources()
					    				    .getDrawable(R.drawable.like_glow_vid));
								    
								    AudioPlayerDialog.liked = true;
				            	}
				            	catch (Exception ex) {
				            		ex.printStackTrace();
				            	}
				            }
			    		});
				    }
				    else {
				    	Log.d("Like", "here like online false");
				    	uiHandler.post(new Runnable() {
					        @Override
					        public void run() {
					        	try {
					        		likeButton.setImageDrawable(playerControls.getActivity().getResources()
								    		.getDrawable(R.drawable.like_white_vid));
								    		
								    AudioPlayerDialog.liked = false;
					        	}
					        	catch (Exception ex) {
					        		ex.printStackTrace();
					        	}
					        }
				        });
					}
			    }
			});
			
			thread.start();
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Handles the close button: removes the notification and pauses playback if it is running,
	 * unchecking both play buttons.
	 */
	public static class NotifCloseButtonListener extends BroadcastReceiver {

		  @Override
		  public void onReceive(Context context, Intent intent) {
			  hideNotification();
			  
			  if (player != null) {
				  if (player.isPlaying()) {
					  
					  player.pause();
					  panelPlayButton.setChecked(false);
					  playButton.setChecked(false);
				  }
			  }
		  }
	}
	
	/**
	 * Handles the play/pause button: it flips the player's state, then makes the notification icon
	 * and both play buttons match the new state.
	 */
	public static class NotifPlayPauseButtonListener extends BroadcastReceiver {

		  @Override
		  public void onReceive(final Context context, Intent intent) {
			  
			  if (player != null) {
				  if (player.isPlaying()) {
					  player.pause();
					  
					  MediaHolder.showPlayIcon();
					  if (MediaHolder.panelPlayButton != null)
						  MediaHolder.panelPlayButton.setChecked(false);
					  if (MediaHolder.playButton != null)
						  MediaHolder.playButton.setChecked(false);
					  
				  }
				  else {
					  player.start();
					  
					  MediaHolder.showPauseIcon();
					  if (MediaHolder.panelPlayButton != null)
						  MediaHolder.panelPlayButton.setChecked(true);
					  if (MediaHolder.playButton != null)
						  MediaHolder.playButton.setChecked(true);
					  
				  }
			  }
		  }
	}
	
	/**
	 * Handles the previous button. If the player is paused, playButton is toggled first. The same
	 * free-tier limit check as in playSong can stop and release the player. Example with 5 songs:
	 * from index 0 with the loop toggle on, it jumps to index 4; from index 0 without it, nothing
	 * happens.
	 */
	public static class NotifPrevButtonListener extends BroadcastReceiver {

		  @Override
		  public void onReceive(Context context, Intent intent) {
			  
			  try {
				  if (player != null)
					  if (!player.isPlaying())
						  MediaHolder.playButton.toggle();
			  	if (Subscription.subscriptionType.equals("free") && 
				   PrefsHelper.getLong("time_counter") >= Subscription.maxStreamTime && 
				   PurchaseChecker.isFree(songList.get(currentIndex).id, "song") &&
				   Subscription.maxStreamTime != -1) {
					Subscription.showStreamLimit(MediaHolder.context);
					
					if (player != null) {
						player.stop();
						player.release();
						player = null;
					}
					
					if (playerControls != null) {
						playerControls.dismissAllowingStateLoss();
					}
					
					MediaHolder.hideNotification();
					return;
				  }
					
				  if (MediaHolder.loopToggle.isChecked() && MediaHolder.currentIndex == 0) {
					// The sampled play time is added to the stream counter before switching songs.
					Subscription.streamTimeCounter += MediaHolder.elapsedPlayTime;
					MediaHolder.elapsedPlayTime = 0;
					MediaHolder.currentIndex = MediaHolder.songList.size() - 1;
					MediaHolder.currentSongUrl = MediaHolder.songList.get(currentIndex).url;
					MediaHolder.playSong(MediaHolder.songList.get(currentIndex), MODE_START);
					
				  }
				  else if (MediaHolder.currentIndex > 0 && MediaHolder.currentIndex < MediaHolder.songList.size()) {
					Subscription.streamTimeCounter += MediaHolder.elapsedPlayTime;
					MediaHolder.elapsedPlayTime = 0;
					MediaHolder.currentIndex--;
					MediaHolder.currentSongUrl = MediaHolder.songList.get(currentIndex).url;
					MediaHolder.playSong(MediaHolder.songList.get(currentIndex), MODE_START);
					MediaHolder.updateLikeState();
				  }
			  }
			  catch (Exception ex) {
				  ex.printStackTrace();
			  }
		  }
	}
	
	/**
	 * Handles the next button with the same limit check. Example with 5 songs: from index 4 with
	 * the loop toggle on, it returns to index 0; from index 4 without it, nothing happens.
	 */
	public static class NotifNextButtonListener extends BroadcastReceiver {

		  @Override
		  public void onReceive(Context context, Intent intent) {
			  try {
				  if (player != null)
					  if (!player.isPlaying())
						  MediaHolder.playButton.toggle();
				  
				  Log.d("SUBSCRIPTION LIM", "" + Subscription.maxStreamTime);
				  if (Subscription.subscriptionType.equals("free") && 
						   PrefsHelper.getLong("time_counter") >= Subscription.maxStreamTime && 
						   PurchaseChecker.isFree(MediaHolder.songList.get(MediaHolder.currentIndex).id, "song") &&
						   Subscription.maxStreamTime != -1) {
							Subscription.showStreamLimit(MediaHolder.context);
							
							if (player != null) {
								player.stop();
								player.release();
								player = null;
							}
							
							if (playerControls != null) {
								playerControls.dismissAllowingStateLoss();
							}
							
							MediaHolder.hideNotification();
							return;
						  }
				  
				  if (MediaHolder.loopToggle.isChecked() && MediaHolder.currentIndex == 
						  MediaHolder.songList.size() - 1) {
					Subscription.streamTimeCounter += MediaHolder.elapsedPlayTime;
					MediaHolder.elapsedPlayTime = 0;
					MediaHolder.currentIndex = 0;
					MediaHolder.currentSongUrl = MediaHolder.songList.get(currentIndex).url;
					MediaHolder.playSong(MediaHolder.songList.get(currentIndex), MODE_START);
				  }
				  else if (MediaHolder.currentIndex >= 0 && MediaHolder.currentIndex < MediaHolder.songList.size() - 1) {
					Subscription.streamTimeCounter += MediaHolder.elapsedPlayTime;
					MediaHolder.elapsedPlayTime = 0;
					MediaHolder.currentIndex++;
					MediaHolder.currentSongUrl = MediaHolder.songList.get(currentIndex).url;
					MediaHolder.playSong(MediaHolder.songList.get(currentIndex), MODE_START);
					MediaHolder.updateLikeState();
				  }
			  }
			  catch (Exception ex) {
				  ex.printStackTrace();
			  }
		  }
	}
	
	/**
	 * Called from the completion listener. It does nothing when the last prepare failed. Example
	 * with 3 songs: finishing index 2 makes the index 3, which is out of range, so it resets to 0
	 * and either plays song 0 when the loop toggle is on or hides the panel and notification.
	 */
	public static void playNextSong() {
		if (!prepareFailed) {
			Log.d("player", "COMPLETED");
			// Only free songs count towards the stream time limit
			if (PurchaseChecker.isFree(songList.get(currentIndex).id, "song")) {
				Subscription.streamTimeCounter += MediaHolder.elapsedPlayTime;
				MediaHolder.elapsedPlayTime = 0;
			}
			
			currentIndex++;
			if (currentIndex >= 0 && currentIndex < songList.size()) {
				
				Log.d("HERE", "PLAY DO " + currentIndex);
				currentSongUrl = songList.get(currentIndex).url;
				currentSong = songList.get(currentIndex);
		    	playSong(songList.get(currentIndex), MODE_START);
		    	updateLikeState();
		    	
			}
			else {
				Log.d("HERE", "PLAY DONE");
				currentIndex = 0;
				progressBar.setProgress(0);
				elapsedView.setText(formatDuration(0));
				if (MediaHolder.loopToggle.isChecked()) {
					progressBar.setProgress(0);
					elapsedView.setText(formatDuration(0));
					currentIndex = 0;
					currentSongUrl = songList.get(currentIndex).url;
					currentSong = songList.get(currentIndex);
					playSong(songList.get(currentIndex), MODE_START);
					// Uses the dialog's application context to refresh the id 12345 notification,
					// so playerControls must be attached to an activity.
					MediaHolder.updateNotificationText(playerControls.getActivity().getApplicationContext(), currentSong.title, currentSong.album);
				}
				else {
					// With no loop, the end of the list hides the panel and the notification,
					// unchecks the play button and dismisses the dialog.
					MediaHolder.hidePlayerLayout();
					MediaHolder.hideNotification();
					MediaHolder.playButton.setChecked(false);
					playerControls.dismissAllowingStateLoss();
					
				}
			}
		}
		else {
			Log.d("PLAYER ERROR", "UNABLE TO PLAY");
		}
		
	}
}
