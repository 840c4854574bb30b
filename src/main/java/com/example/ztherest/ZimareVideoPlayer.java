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
	private ContentResolver cResolver;
	VideoView vidView;
	PlaybackController vidControl;
	PlayerOverlay playerOverlay;
	FrameLayout surfaceFrame;
	/**
	 * Static, so the toggle state is shared by every instance; the surface click listener flips it
	 * to show or hide the controls.
	 */
	public static boolean playing = true;
	ArrayList<Song> mediaList;

	/**
	 * Tracked music stream volume, set from the system in onCreate and kept between 0 and the
	 * stream maximum by the volume keys.
	 */
	private int vol = 0;

	private ImageButton next;
	private ImageButton previous;
	private ImageButton play;

	private ImageButton like;

	public boolean isLiked = false;

	private LikeManager likeManager;

	private AudioManager audioManager;
	private SeekBar seekBar;

	private String PATH_TO_VID = "http://10.0.2.2:80/media/movie.mp4";

	private int trackIndex;
	private int totalTracks = 0;
	
	private Handler uiThreadHandler = new Handler();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Clearing the current queue on back marks that no video queue is active any longer.
		PlaybackState.mediaPath = null;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playerOverlay != null) {
			try {
				// The overlay may already be gone or detached when the activity stops, so any
				// failure here is swallowed.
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
			// Volume keys are handled here instead of by the system, stepping the music stream by
			// one and clamping at the maximum and at zero.
			if (vol < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
				vol++;
			}
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol,
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			eventConsumed = true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (vol > 0) {
				vol--;
			}
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol,
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			eventConsumed = true;
		} else {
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
		if (vidView != null) {
			vidView.start();
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		PrefsHelper.init(this);

		setContentView(R.layout.activity_video);

		// Any audio already playing through MediaHolder is stopped and released first, so it does
		// not play over the video.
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
		vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		window = this.getWindow();
		cResolver = this.getContentResolver();
		playerOverlay = new PlayerOverlay(this);
		vidControl = new PlaybackController(this, playerOverlay);
		vidControl.setActivity(this);
		playerOverlay.setActivity(this);

		surfaceFrame = (FrameLayout) findViewById(R.id.videoSurfaceContainer);
		vidView = (VideoView) findViewById(R.id.videoView1);

		// trackIndex must be a valid index into mediaList; the source is only set when the list is
		// non-empty.
		mediaList = PlaybackState.playlist;
		trackIndex = PlaybackState.currentIndex;

		vidControl.show();

		seekBar = vidControl.getSeekVolume();

		surfaceFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d("TOUCH", "" + playing);
				if (!playing) {
					vidControl.show();
					playing = true;
				} else {
					vidControl.hide();
					playing = false;
				}
			}
		});

		vidControl.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent arg1) {
				Log.w("bot clicked", "BOTTOM CLICKED");
				vidControl.show();
				return true;
			}
		});
		playerOverlay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent arg1) {
				Log.w("bot clicked", "TOP CLICKED");
				vidControl.show();
				return true;
			}
		});

		vidControl.setMediaPlayer(this);
		vidControl.setVideoView(vidView);
		playerOverlay.setMediaPlayer(this);
		playerOverlay.setVideoView(vidView);
		playerOverlay.setBotView(vidControl);

		vidControl
				.setAnchorView(surfaceFrame);
		playerOverlay
				.setAnchorView(surfaceFrame);

		like = vidControl.getLikeButton();

		// Needs mediaList and trackIndex, so it runs after they are read; any failure, such as an
		// empty list, is swallowed inside.
		updateLikeState();

		like.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Like", "here like button clicked");
				if (likeManager == null)
					return;

				if (isLiked) {
					isLiked = false;
					like.setImageDrawable(getResources().getDrawable(
							R.drawable.like_white_vid));

					likeManager.unlike();
				} else {
					isLiked = true;
					like.setImageDrawable(getResources().getDrawable(
							R.drawable.like_glow_vid));

					likeManager.like();
				}
			}
		});

		/*
		 * SET TITLE TEXT AND MEDIA SOURCE
		 */

		if (mediaList != null && mediaList.size() > 0) {
			// totalTracks stays 0 for a null or empty list, so next and completion never advance.
			totalTracks = mediaList.size();
			vidView.setVideoPath(mediaList.get(trackIndex).url);
			playerOverlay.setTitleText(mediaList.get(trackIndex).title + " - "
					+ mediaList.get(trackIndex).artist);
		}

		vidView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				// Reaching the end of a track always counts as a stream, unlike skipping, which
				// counts only past the halfway point.
				StreamTracker.notifyStream(mediaList.get(trackIndex).id);
				if (trackIndex < (totalTracks - 1)) {
					trackIndex++;

					vidControl.reset();
					vidView.setVideoPath(mediaList.get(trackIndex).url);
					playerOverlay.setTitleText(mediaList.get(trackIndex).title
							+ " - " + mediaList.get(trackIndex).artist);
					vidView.start();

					updateLikeState();
					
				} else {
					// After the last track the queue is cleared and the activity closes.
					PlaybackState.mediaPath = null;
					finish();
				}
			}
		});

		play = vidControl.getPlayButton();
		previous = vidControl.getPrevButton();

		if (previous != null) {
			previous.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("BTN", "CLICKED");
					if (trackIndex > 0) {

						// Fraction played, for example 60000 of 100000 ms gives 0.6, so the skip
						// is counted as a stream.
						double compare = (double) vidView.getCurrentPosition()
								/ (double) vidView.getDuration();

						if (compare > 0.5) {
							StreamTracker.notifyStream(mediaList
									.get(trackIndex).id);
						}

						vidControl.reset();
						play.setImageResource(R.drawable.vid_pause);
						trackIndex--;
						// The old playback is stopped before the new path is set, so the previous
						// video does not keep decoding.
						vidView.stopPlayback();
						vidView.setVideoPath(mediaList.get(trackIndex).url);
						playerOverlay.setTitleText(mediaList.get(trackIndex).title
								+ " - " + mediaList.get(trackIndex).artist);
						vidView.start();

						updateLikeState();
					}
				}
			});
		} else {
			Log.d("BTN", "NULL");
		}

		next = vidControl.getNextButton();

		if (next != null) {
			next.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("BTN", "CLICKED");
					if (trackIndex < (totalTracks - 1)) {

						double compare = (double) vidView.getCurrentPosition()
								/ (double) vidView.getDuration();

						if (compare > 0.5) {
							StreamTracker.notifyStream(mediaList
									.get(trackIndex).id);
						}

						vidControl.reset();
						play.setImageResource(R.drawable.vid_pause);
						trackIndex++;
						vidView.stopPlayback();
						vidView.setVideoPath(mediaList.get(trackIndex).url);
						playerOverlay.setTitleText(mediaList.get(trackIndex).title
								+ " - " + mediaList.get(trackIndex).artist);
						vidView.start();

						updateLikeState();
					}
				}
			});
		} else {
			Log.d("BTN", "NULL");
		}

		vidView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				// Controls are hidden once a video is ready, so each new track starts with a clear
				// screen.
				vidControl.hide();
				playing = false;
			}
		});

		vidControl.reset();
		vidView.start();
	}

	@Override
	public void start() {
		vidView.start();
	}

	@Override
	public void pause() {
		vidView.pause();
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
		return vidView.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return vidView.getCurrentPosition();
	}

	@Override
	public void seekTo(int i) {
		vidView.seekTo(i);
	}

	@Override
	public boolean isPlaying() {
		return vidView.isPlaying();
	}

	/**
	 * Buffering progress is not reported; the controller always sees 0.
	 */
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
	 * The local like state is shown at once, then a background thread checks the remote state and
	 * overwrites it. A fresh LikeManager is created for each track so the like button acts on the
	 * current track's id.
	 */
	public void updateLikeState(){
		try {
			likeManager = new LikeManager(
					mediaList.get(trackIndex).id,
					this);

			if (likeManager.isLikedLocally()) {
				Log.d("Like", "here like true");

				uiThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						like.setImageDrawable(getResources()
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
						like.setImageDrawable(getResources()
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

					if (manager.isLikedRemotely()) {
						Log.d("Like", "here like online true");
						uiThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								if (manager != likeManager)
									return;
								like.setImageDrawable(getResources()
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
								like.setImageDrawable(getResources()
										.getDrawable(
												R.drawable.like_white_vid));

								isLiked = false;
							}
						});
					}
				}
			}).start();
		} catch (Exception ignored) {
			likeManager = null;
		}
	}

}
