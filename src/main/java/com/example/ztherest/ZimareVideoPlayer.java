/*
 * Plays the shared PlaybackState playlist as full-screen video, starting at
 * PlaybackState.currentIndex and moving through it when a video ends or when the next and previous
 * buttons are pressed. onCreate first stops any audio still playing in MediaHolder. It then builds
 * a PlaybackController bottom bar and a PlayerOverlay top bar and gives both this activity as
 * their PlayerControl, whose methods forward to the VideoView. Each track change reloads the video
 * path, the "title - artist" text and the like state, all chosen by trackIndex. The like state is
 * read locally at once, then checked remotely on a background thread whose result is posted back
 * to the main thread.
 */
package com.example.ztherest;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.app.zimare.R;
import com.example.ztherest.util.LikeManager;
import com.example.ztherest.util.StreamTracker;
import com.example.ztherest.controller.PlaybackController;
import com.example.ztherest.controller.PlaybackState;
import com.example.ztherest.controller.PlayerOverlay;

import java.util.ArrayList;

/**
 * Full-screen video player for the queue in PlaybackState, starting at PlaybackState.currentIndex;
 * it also serves as the PlayerControl that the controller and overlay drive.
 */
public class ZimareVideoPlayer extends Activity
		implements PlaybackController.PlayerControl {

	private Window window;
	private ContentResolver contentResolver;
	VideoView videoView;
	PlaybackController controller;
	PlayerOverlay playerOverlay;
	FrameLayout surfaceFrame;
	/**
	 * Tracks whether the controller bar is showing. It starts true to match controller.show() in
	 * onCreate, surface taps toggle it, and it is cleared once a video is prepared. Being static,
	 * it keeps its value across activity instances.
	 */
	public static boolean controlsVisible = true;
	ArrayList<Song> mediaList;

	/**
	 * Local copy of the STREAM_MUSIC level, read once in onCreate and then stepped by the volume
	 * keys. It stays between 0 and the stream maximum.
	 */
	private int volume = 0;

	private ImageButton nextButton;
	private ImageButton prevButton;
	private ImageButton playButton;

	private ImageButton likeButton;

	/**
	 * Like status shown on likeButton; clicks flip it, and the posted updates from updateLikeState
	 * overwrite it.
	 */
	public boolean isLiked = false;

	/**
	 * Bound to the current track's id by updateLikeState; null after a failed construction, which
	 * makes the like button do nothing.
	 */
	private LikeManager likeManager;

	private AudioManager audioManager;
	private SeekBar volumeBar;

	private String PATH_TO_VID = "http://10.0.2.2:80/media/movie.mp4";

	/**
	 * Index into mediaList of the playing item; every get(trackIndex) call assumes it is within
	 * the list.
	 */
	private int trackIndex;
	/**
	 * Stays 0 when the playlist is null or empty, so neither completion nor the next button can
	 * advance.
	 */
	private int totalTracks = 0;
	
	/**
	 * Created while the activity is constructed, so it posts to that thread's looper; background
	 * work uses it to touch views.
	 */
	private Handler uiThreadHandler = new Handler();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Clears the shared media path on leaving, as is also done when the last track finishes.
		PlaybackState.mediaPath = null;
	}

	@Override
	public void onStop() {
		super.onStop();
		// The same hide and unregister steps already ran in onPause, so any exception from
		// repeating them is ignored.
		if (playerOverlay != null) {
			try {
				playerOverlay.hide();
				playerOverlay.unregisterReceivers();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventConsumed = false;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// The level is stepped from the stored copy, not from the system, so a change made
			// elsewhere is not seen. For example, stored 5 with the system at 8 makes volume-up
			// set 6; at the maximum the same value is set again.
			if (volume < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
				volume++;
			}
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			eventConsumed = true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (volume > 0) {
				volume--;
			}
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			eventConsumed = true;
		} else {
			// Keys other than volume, such as back, get the default handling.
			eventConsumed = super.onKeyDown(keyCode, event);
		}
		return eventConsumed;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (playerOverlay != null) {
			try {
				playerOverlay.hide();
				playerOverlay.unregisterReceivers();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts playback whenever the activity comes back to the front.
		if (videoView != null) {
			videoView.start();
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		PrefsHelper.init(this);

		setContentView(R.layout.activity_video);

		// Stops and releases a MediaHolder player only while it is playing, so audio and video do
		// not overlap; a paused player is left as is. If a step throws, the error is printed and
		// the player reference is not cleared.
		if (MediaHolder.player != null && MediaHolder.player.isPlaying()) {
			try {
				MediaHolder.player.stop();
				MediaHolder.player.release();
				MediaHolder.hidePlayerLayout();
				MediaHolder.hideNotification();
				MediaHolder.player = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// Seeds the local volume copy that onKeyDown steps.
		volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		window = this.getWindow();
		contentResolver = this.getContentResolver();
		// The overlay is built first because the controller takes it in its constructor.
		playerOverlay = new PlayerOverlay(this);
		controller = new PlaybackController(this, playerOverlay);
		controller.setActivity(this);
		playerOverlay.setActivity(this);

		surfaceFrame = (FrameLayout) findViewById(R.id.videoSurfaceContainer);
		videoView = (VideoView) findViewById(R.id.videoView1);

		// mediaList refers to the same list object as PlaybackState.playlist; trackIndex is a
		// copy, so moving between tracks does not change PlaybackState.currentIndex.
		mediaList = PlaybackState.playlist;
		trackIndex = PlaybackState.currentIndex;

		controller.show();

		volumeBar = controller.getVolumeBar();

		// A tap on the video surface toggles the controls and keeps controlsVisible in step.
		surfaceFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d("TOUCH", "" + controlsVisible);
				if (!controlsVisible) {
					controller.show();
					controlsVisible = true;
				} else {
					controller.hide();
					controlsVisible = false;
				}
			}
		});

		// Touches on either bar keep the controls showing and are consumed by returning true.
		controller.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				Log.w("bot clicked", "BOTTOM CLICKED");
				controller.show();
				return true;
			}
		});
		playerOverlay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				Log.w("bot clicked", "TOP CLICKED");
				controller.show();
				return true;
			}
		});

		// Both bars drive playback through this activity's PlayerControl methods; the overlay also
		// gets the controller as its bottom bar.
		controller.setMediaPlayer(this);
		controller.setVideoView(videoView);
		playerOverlay.setMediaPlayer(this);
		playerOverlay.setVideoView(videoView);
		playerOverlay.setBottomBar(controller);

		controller
				.setAnchorView(surfaceFrame);
		playerOverlay
				.setAnchorView(surfaceFrame);

		// The like button belongs to the controller and must be fetched before updateLikeState,
		// whose posted runnables set its drawable.
		likeButton = controller.getLikeButton();

		updateLikeState();

		// The toggle is applied to the icon and flag first, then sent through like() or unlike();
		// it is ignored while likeManager is null.
		likeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Like", "here like button clicked");
				if (likeManager == null)
					return;

				if (isLiked) {
					isLiked = false;
					likeButton.setImageDrawable(getResources().getDrawable(
							R.drawable.like_white_vid));

					likeManager.unlike();
				} else {
					isLiked = true;
					likeButton.setImageDrawable(getResources().getDrawable(
							R.drawable.like_glow_vid));

					likeManager.like();
				}
			}
		});

		/*
		 * SET TITLE TEXT AND MEDIA SOURCE
		 */

		if (mediaList != null && mediaList.size() > 0) {
			// totalTracks is set only for a non-empty list. The title reads "title - artist", for
			// example "Song - Band".
			totalTracks = mediaList.size();
			videoView.setVideoPath(mediaList.get(trackIndex).url);
			playerOverlay.setTitleText(mediaList.get(trackIndex).title + " - "
					+ mediaList.get(trackIndex).artist);
		}

		// When a video ends, its play is always reported. With 3 tracks, index 0 goes to 1 and
		// then to 2; when index 2 ends, the media path is cleared and the activity finishes.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				StreamTracker.notifyStream(mediaList.get(trackIndex).id);
				if (trackIndex < (totalTracks - 1)) {
					trackIndex++;

					// The controller is reset before the next source is loaded.
					controller.reset();
					videoView.setVideoPath(mediaList.get(trackIndex).url);
					playerOverlay.setTitleText(mediaList.get(trackIndex).title
							+ " - " + mediaList.get(trackIndex).artist);
					videoView.start();

					updateLikeState();
					
				} else {
					PlaybackState.mediaPath = null;
					finish();
				}
			}
		});

		playButton = controller.getPlayButton();
		prevButton = controller.getPrevButton();

		// The button works only after the first track. The current play is reported if more than
		// half was watched: 40 of 60 seconds gives 0.67 and is reported, while 30 of 60 gives
		// exactly 0.5 and is not. An unknown duration gives a NaN or negative fraction, so nothing
		// is reported.
		if (prevButton != null) {
			prevButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("BTN", "CLICKED");
					if (trackIndex > 0) {

						double playedFraction = (double) videoView.getCurrentPosition()
								/ (double) videoView.getDuration();

						if (playedFraction > 0.5) {
							StreamTracker.notifyStream(mediaList
									.get(trackIndex).id);
						}

						controller.reset();
						// Shows the pause icon because the newly loaded track starts playing at
						// once.
						playButton.setImageResource(R.drawable.vid_pause);
						trackIndex--;
						// The current stream is stopped before the new path is set on the same
						// VideoView.
						videoView.stopPlayback();
						videoView.setVideoPath(mediaList.get(trackIndex).url);
						playerOverlay.setTitleText(mediaList.get(trackIndex).title
								+ " - " + mediaList.get(trackIndex).artist);
						videoView.start();

						updateLikeState();
					}
				}
			});
		} else {
			Log.d("BTN", "NULL");
		}

		nextButton = controller.getNextButton();

		if (nextButton != null) {
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("BTN", "CLICKED");
					// Same as previous but moves forward; it works only before the last index,
					// totalTracks - 1.
					if (trackIndex < (totalTracks - 1)) {

						double playedFraction = (double) videoView.getCurrentPosition()
								/ (double) videoView.getDuration();

						if (playedFraction > 0.5) {
							StreamTracker.notifyStream(mediaList
									.get(trackIndex).id);
						}

						controller.reset();
						playButton.setImageResource(R.drawable.vid_pause);
						trackIndex++;
						videoView.stopPlayback();
						videoView.setVideoPath(mediaList.get(trackIndex).url);
						playerOverlay.setTitleText(mediaList.get(trackIndex).title
								+ " - " + mediaList.get(trackIndex).artist);
						videoView.start();

						updateLikeState();
					}
				}
			});
		} else {
			Log.d("BTN", "NULL");
		}

		// Hides the controls once each video is ready to play.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				controller.hide();
				controlsVisible = false;
			}
		});

		controller.reset();
		videoView.start();
	}

	/**
	 * The PlayerControl methods below forward to the VideoView. Pausing and seeking in both
	 * directions are always allowed; buffering is always reported as 0, full screen as false, and
	 * toggling full screen does nothing.
	 */
	@Override
	public void start() {
		videoView.start();
	}

	@Override
	public void pause() {
		videoView.pause();
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getDuration() {
		return videoView.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return videoView.getCurrentPosition();
	}

	@Override
	public void seekTo(int position) {
		videoView.seekTo(position);
	}

	@Override
	public boolean isPlaying() {
		return videoView.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public boolean isFullScreen() {
		return false;
	}

	@Override
	public void toggleFullScreen() {
	}
	
	/**
	 * Creates a LikeManager for the current track. It shows the locally stored like state first,
	 * then lets a background remote check overwrite it. It runs on every track change, so it must
	 * follow each trackIndex update.
	 */
	public void updateLikeState(){
		try {
			likeManager = new LikeManager(
					mediaList.get(trackIndex).id,
					this);

			if (likeManager.isLikedLocally()) {
				Log.d("Like", "here like true");

				// The icon is set through a post, so it changes after the current callback
				// returns.
				uiThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						likeButton.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.like_glow_vid));
						isLiked = true;
					}
				});

			} else {
				Log.d("Like", "here like false");

				uiThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						likeButton.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.like_white_vid));
						isLiked = false;
					}
				});

			}

			// The remote check runs off the main thread; UI updates are posted back through
			// uiThreadHandler, and dropped when the track has changed meanwhile.
			final LikeManager manager = likeManager;
			new Thread(new Runnable() {
				@Override
				public void run() {

					// The remote answer wins over the local one, even when they differ.
					if (manager.isLikedRemotely()) {
						Log.d("Like", "here like online true");
						uiThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								// If the track changed while the check was running, likeManager is
								// a newer object; for example, pressing next mid-check drops the
								// old track's answer.
								if (manager != likeManager)
									return;
								likeButton.setImageDrawable(getResources()
										.getDrawable(
												R.drawable.like_glow_vid));

								isLiked = true;
							}
						});
					} else {
						Log.d("Like", "here like online false");
						uiThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								if (manager != likeManager)
									return;
								likeButton.setImageDrawable(getResources()
										.getDrawable(
												R.drawable.like_white_vid));

								isLiked = false;
							}
						});
					}
				}
			}).start();
		} catch (Exception ignored) {
			// A failed setup, such as an out-of-range trackIndex, leaves likeManager null, so like
			// clicks are ignored and the icon is left as it was.
			likeManager = null;
		}
	}

}
