/*
 * Runs the full-screen audio player on top of a MediaPlayer, playlist and current index held in
 * static MediaHolder fields, so playback and list state outlive this activity. onCreate restores
 * shuffle and repeat from PrefsHelper, reuses or creates the player, publishes its views to
 * MediaHolder and starts or continues the current song. The previous, next and completion handlers
 * move MediaHolder.currentIndex through MediaHolder.songList and wrap only with repeat on; for
 * free subscriptions they first check the stored time counter against Subscription.maxStreamTime.
 * A worker thread advances the seek bar while playing, and refreshLikeState shows the local like
 * state before a remote check replaces it.
 */
package com.example.ztherest;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.app.zimare.R;
import com.example.d.database.HttpHelper;
import com.example.ztherest.account.Subscription;
import com.example.ztherest.util.DialogHelper;
import com.example.ztherest.util.LikeManager;
import com.example.ztherest.util.MusicService;
import com.example.ztherest.util.PlaylistShuffler;
import com.example.ztherest.util.UserSession;

import java.util.ArrayList;

/**
 * Expects MediaHolder.songList, MediaHolder.playlist and MediaHolder.panelPlayButton to be set,
 * and MediaHolder.currentIndex to point inside songList, before launch. onCreate reads all of them
 * without a guard, so an empty list or an out-of-range index throws there.
 */
public class ZimareAudioPlayer extends FragmentActivity {
    /**
     * Tracks whether the seek bar accepts touches. It is changed by disableSeeking and
     * enableSeeking, and onCreate reads it to pick one of them.
     */
    private boolean seekDisabled = false;
    private RelativeLayout playerLayout;
    private String streamUrl = "http://10.0.2.2:80/media";
    private Handler handler;
    private TextView durationText, timeNowText, songTitleText, artistAlbumText, nowPlayingText,titleAltView,subtitleAltView;
    private SeekBar seekBar, volumeBar;
    private AudioManager audioManager;
    /**
     * Only the first maximum given to the volume bar; onCreate replaces it at once with the music
     * stream's own maximum.
     */
    private int maxVolumeLevel = 100;
    /**
     * Stop flag for runProgressLoop. The UI thread sets it and the worker thread reads it on each
     * pass, so setting it true ends the loop within about one second. onResume also uses it to
     * decide whether to restart the player.
     */
    private boolean paused;
    private boolean exiting;
    private float volumeLevel = 0.0f;
    private int startMode = 0;
    private boolean liked = false;
    private ToggleButton playPauseToggle, repeatToggle, shuffleToggle;
    /**
     * duration holds the track length in milliseconds as last read from the player, and
     * seekPosition holds the last position the user dragged to. The seek listener compares the two
     * when a drag ends.
     */
    private long duration,seekPosition = 0L;
    private ImageView albumArtView,panelArtView;
    /**
     * Set in onResume to the same list object as MediaHolder.songList. The completion handler uses
     * its size as the upper bound for the next index, so the field is null until onResume has
     * taken its normal branch.
     */
    private ArrayList<Song> playlist;
    private int lastPosition = 0;
    private ImageButton nextButton, prevButton, likeButton, optionsButton, backButton;
    private MediaPlayer mediaPlayer;
    private int playlistIndex;
    private Runnable progressRunnable;
    private Thread progressThread;
    private SharedPreferences prefs;
    /**
     * Together with keepPlaying, gates the onResume path that restarts the progress thread. That
     * path clears the flag again, so it runs once per request.
     */
    private boolean resumePending = false;
    private boolean keepPlaying = true;
    /**
     * Manager from the latest refreshLikeState call. Delayed remote results compare themselves
     * against it by identity and are dropped once it has been replaced.
     */
    private LikeManager likeManager;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_audio);
        // MediaHolder.playlist is dereferenced here, so it must be non-null by the time the
        // activity is created.
        Log.d("ADDING HEE1", "" + MediaHolder.playlist.size());
        Log.d("PLAYER", "CONTENT VIEW");
        handler = new Handler();
        // PrefsHelper is initialised once, guarded by its static flag. The shuffle, repeat and
        // time counter reads below depend on it.
        if (!PrefsHelper.initialized) {
            PrefsHelper.init(this);
        }
        prefs  = getSharedPreferences("pref", Context.MODE_PRIVATE);
        Log.w("here","entry");

        MediaHolder.playerArtView = albumArtView;
        // These views are looked up in MediaHolder rather than in this layout and may be null.
        // That is why the title and subtitle writes further down test them first.
        titleAltView = MediaHolder.titleAltView;
        subtitleAltView = MediaHolder.subtitleAltView;
        panelArtView = MediaHolder.panelArtView;
        MediaHolder.hostActivity = this;
        Log.d("ADDING HEE2", "" + MediaHolder.playlist.size());
        nowPlayingText = (TextView) findViewById(R.id.txtnowplaying);
        Log.d("ADDING HEE3", "" + MediaHolder.playlist.size());
        shuffleToggle = (ToggleButton) findViewById(R.id.btnshufflee);
        // With shuffle saved as on, the list is reshuffled around the current index and the index
        // is reset to 0. From then on the code treats the first entry of the returned list as the
        // current song.
        if (PrefsHelper.getBoolean("audio_shuffle")) {
            shuffleToggle.setChecked(true);
            MediaHolder.songList = PlaylistShuffler.shuffleWithFirst(MediaHolder.songList, MediaHolder.currentIndex);
            MediaHolder.currentIndex = 0;
        } else {
            shuffleToggle.setChecked(false);
            // Shuffle off: the preference is written back as false, and songList is rebuilt from
            // playlist in its original order.
            PrefsHelper.putBoolean("audio_shuffle", false);
            // clear and addAll keep the same list object in MediaHolder.songList, so anyone
            // holding that reference sees the restored order. A null songList stays null and
            // nothing is copied.
            if (MediaHolder.songList != null) {
                Log.d("SHUFFLE OFFF","SHUFFLE OFFF");
                MediaHolder.songList.clear();
            }

            if (MediaHolder.playlist != null && MediaHolder.songList != null) {
                Log.d("ADDING HEE","SHERR");
                Log.d("ADDING HEE4", "" + MediaHolder.playlist.size());
                MediaHolder.songList.addAll(MediaHolder.playlist);
                Log.d("INDEX HEE","" +MediaHolder.songList.size());
            }
        }

        shuffleToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ToggleButton flips its checked state before the click listener runs, so
                // isChecked here already reports the new choice.
                if (shuffleToggle.isChecked()) {
                    PrefsHelper.putBoolean("audio_shuffle", true);

                    MediaHolder.songList = PlaylistShuffler.shuffleWithFirst(MediaHolder.songList, MediaHolder.currentIndex);
                    MediaHolder.currentIndex = 0;


                } else {
                    // Turning shuffle off maps the current song back to its place in playlist by
                    // url, taking the first match. For example, songList [C, A, B] with
                    // currentIndex 0 and playlist [A, B, C] gives currentIndex 2. With no match,
                    // the index is left as it was.
                    PrefsHelper.putBoolean("audio_shuffle", false);
                    if (MediaHolder.playlist != null) {
                        for (int i = 0; i < MediaHolder.playlist.size(); i++) {
                            if (MediaHolder.playlist.get(i).url.equals(MediaHolder.songList.get(MediaHolder.currentIndex).url)) {
                                MediaHolder.currentIndex = i;
                                break;
                            }
                        }


                        // The order is restored only after the lookup, because the lookup reads
                        // the shuffled entry at currentIndex.
                        if (MediaHolder.playlist != null) {
                            MediaHolder.songList.clear();
                            MediaHolder.songList.addAll(MediaHolder.playlist);
                        }
                    }
                }
            }
        });


        albumArtView = (ImageView) findViewById(R.id.imgalbumart);
        Log.w("here2","passed check");
        timeNowText = (TextView) findViewById(R.id.txttimenow);
        durationText = (TextView) findViewById(R.id.txtfileduration);
        songTitleText = (TextView) findViewById(R.id.txtsongtitle);
        artistAlbumText = (TextView) findViewById(R.id.txtartistalbumname);
        seekBar = (SeekBar) findViewById(R.id.seekplayy);
        // A player that is still playing is reused, so background playback goes on, and its
        // duration is read. An idle player, or none, is replaced by a new MediaPlayer that is
        // stored back in MediaHolder.
        if (MediaHolder.isLoaded && MediaHolder.player!=null) {
            if (!MediaHolder.player.isPlaying()) {
                Log.d("OPTION","2");
                mediaPlayer = new MediaPlayer();
                MediaHolder.player = mediaPlayer;
            } else {
                Log.d("OPTION","3");
                mediaPlayer = MediaHolder.player;
                duration = mediaPlayer.getDuration();
            }
        } else {
            Log.d("OPTION","1");
            mediaPlayer = new MediaPlayer();
            MediaHolder.player = mediaPlayer;
        }
        volumeBar = (SeekBar) findViewById(R.id.seeksound);
        volumeBar.setMax(maxVolumeLevel);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The volume bar maps one step to one stream volume step. Its maximum is the stream's
        // maximum and its progress is the current stream volume.
        volumeBar.setMax(maxVolume);
        volumeBar.setProgress(currentVolume);
        // Re-applies the current stream volume unchanged. FLAG_REMOVE_SOUND_AND_VIBRATE keeps the
        // system from playing a sound or vibrating for the change.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        // Scales this player's output to 80 percent of the stream volume on both channels.
        mediaPlayer.setVolume(0.8f, 0.8f);
        // Publishes the player, handler and views to MediaHolder, so code outside this activity
        // that reads MediaHolder can update this screen.
        MediaHolder.playerActivity = this;
        MediaHolder.player = mediaPlayer;
        MediaHolder.uiHandler = handler;
        MediaHolder.playerArtView = albumArtView;
        MediaHolder.subtitleView = artistAlbumText;
        MediaHolder.elapsedView = timeNowText;
        MediaHolder.durationView = durationText;
        MediaHolder.progressBar = seekBar;
        MediaHolder.volumeBar = volumeBar;
        MediaHolder.titleView = songTitleText;
        MediaHolder.positionView = nowPlayingText;


        likeButton = (ImageButton) findViewById(R.id.btnlike);
        // refreshLikeState posts its icon changes through handler and writes likeButton, so both
        // must be set first, as they are here.
        refreshLikeState();
        likeButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
                Log.d("Like","here like button clicked");
                // The icon and flag change at once and the manager is told afterwards. likeManager
                // is the one created by the latest refreshLikeState, so it belongs to the song
                // shown now.
                if (liked == true) {
                    liked = false;
                    likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_white_vid));
                    likeManager.unlike();

                } else {
                    liked = true;
                    likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_glow_vid));
                    likeManager.like();


                }
            }
        });
        // Free subscriptions are limited by the stored time_counter value. Once it reaches
        // Subscription.maxStreamTime, the player shows a message, stops any playback and closes.
        if (Subscription.subscriptionType.equals("free")) {
            if (PrefsHelper.getLong("time_counter") >= Subscription.maxStreamTime) {
                DialogHelper.showMessageDialog(this, "You have reached your streaming limit. Please subscribe to PREMIUM for unlimited stream or wait for " + Subscription.daysLeft + " until the free streaming is reactivated.");
                if (MediaHolder.player.isPlaying()) {
                    MediaHolder.player.stop();
                }
                // finish() only schedules the close; onCreate keeps running the setup below.
                finish();
            }
        }
        playerLayout = (RelativeLayout) findViewById(R.id.mainPlayerlayout);
        backButton = (ImageButton) findViewById(R.id.imgback);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitToMain();
            }
        });

        optionsButton = (ImageButton) findViewById(R.id.imgbtnoptions);
        MediaHolder.optionsButton = optionsButton;
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                // The dialog is built for the song at MediaHolder.currentIndex at click time, so
                // it follows track changes made after onCreate.
                SongOptionsDialog dialogFragment = new SongOptionsDialog(ZimareAudioPlayer.this, MediaHolder.songList.get(MediaHolder.currentIndex).id, SongOptionsDialog.TYPE_SONG);
                dialogFragment.show(fragmentTransaction, "dialog");
            }
        });

        Log.d("SONGNAME", MediaHolder.songList.get(MediaHolder.currentIndex).title);
        songTitleText.setText(MediaHolder.songList.get(MediaHolder.currentIndex).title);
        // The subtitle line is built as artist, a dash, then album, both here and in the alternate
        // view.
        artistAlbumText.setText(MediaHolder.songList.get(MediaHolder.currentIndex).artist + " - " +MediaHolder.songList.get(MediaHolder.currentIndex).album);
        if (titleAltView != null) {
            titleAltView.setText(MediaHolder.songList.get(MediaHolder.currentIndex).title);
        }
        if (subtitleAltView != null) {
            subtitleAltView.setText(MediaHolder.songList.get(MediaHolder.currentIndex).artist + " - " +MediaHolder.songList.get(MediaHolder.currentIndex).album);
            // Marks the view selected, which a TextView set to marquee ellipsizing needs before it
            // scrolls.
            subtitleAltView.setSelected(true);
        }
        repeatToggle = (ToggleButton) findViewById(R.id.btnrepeatt);
        // Repeat is restored from the saved preference, and every click writes the new state back,
        // so the choice carries over to the next opening.
        if (PrefsHelper.getBoolean("audio_repeat")) {
            repeatToggle.setChecked(true);
        } else {
            repeatToggle.setChecked(false);
        }
        repeatToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (repeatToggle.isChecked()) {
                    PrefsHelper.putBoolean("audio_repeat", true);
                } else {
                    PrefsHelper.putBoolean("audio_repeat", false);
                }
            }
        });
        nextButton = (ImageButton) findViewById(R.id.btnnext);
        prevButton = (ImageButton) findViewById(R.id.btnprev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When nothing is playing, the play toggle is flipped. toggle() changes only the
                // checked state and does not run the click listener, so no player call is made
                // here.
                if (MediaHolder.player != null && !MediaHolder.player.isPlaying()) {
                    playPauseToggle.toggle();
                }
                // Free accounts hit the limit check before moving. Over the limit, the player is
                // stopped and released and the activity closes without changing song.
                if (Subscription.subscriptionType.equals("free")) {
                    if (PrefsHelper.getLong("time_counter") >= Subscription.maxStreamTime) {
                        Subscription.showStreamLimit(ZimareAudioPlayer.this);
                        if (MediaHolder.player != null) {
                            MediaHolder.player.stop();
                            MediaHolder.player.release();
                        }
                        finish();
                    } else if (repeatToggle.isChecked() && MediaHolder.currentIndex == 0) {
                        Subscription.streamTimeCounter += MediaHolder.elapsedPlayTime;
                        MediaHolder.elapsedPlayTime = 0;
                        MediaHolder.currentIndex = MediaHolder.songList.size() - 1;
                        MediaHolder.currentSongUrl = MediaHolder.songList.get(MediaHolder.currentIndex).url;
                        MediaHolder.playSong(MediaHolder.songList.get(MediaHolder.currentIndex), MediaHolder.MODE_START);
                        MediaHolder.updateNotificationText(getApplicationContext(),MediaHolder.currentSong.album,MediaHolder.currentSong.title);
                        refreshLikeState();
                    } else if (MediaHolder.currentIndex > 0 && MediaHolder.currentIndex < MediaHolder.songList.size()) {
                        Subscription.streamTimeCounter += MediaHolder.elapsedPlayTime;
                        MediaHolder.elapsedPlayTime = 0;
                        MediaHolder.currentIndex--;
                        MediaHolder.currentSongUrl = MediaHolder.songList.get(MediaHolder.currentIndex).url;
                        MediaHolder.playSong(MediaHolder.songList.get(MediaHolder.currentIndex), MediaHolder.MODE_START);
                        refreshLikeState();
                    }
                } else {




                    // Other subscription types take the same two moves without the limit check.
                    if (repeatToggle.isChecked() && MediaHolder.currentIndex == 0) {

                        Subscription.streamTimeCounter += MediaHolder.elapsedPlayTime;
                        MediaHolder.elapsedPlayTime = 0;
                        MediaHolder.currentIndex = MediaHolder.songList.size() - 1;
                        MediaHolder.currentSongUrl = MediaHolder.songList.get(MediaHolder.currentIndex).url;
                        MediaHolder.playSong(MediaHolder.songList.get(MediaHolder.currentIndex), MediaHolder.MODE_START);
                        MediaHolder.updateNotificationText(getApplicationContext(),MediaHolder.currentSong.album,MediaHolder.currentSong.title);
                        refreshLikeState();
                    } else if (MediaHolder.currentIndex > 0 && MediaHolder.currentIndex < MediaHolder.songList.size()) {
                        Subscription.streamTimeCounter += MediaHolder.elapsedPlayTime;
                        MediaHolder.elapsedPlayTime = 0;
                        MediaHolder.currentIndex--;
                        MediaHolder.currentSongUrl = MediaHolder.songList.get(MediaHolder.currentIndex).url;
                        MediaHolder.playSong(MediaHolder.songList.get(MediaHolder.currentIndex), MediaHolder.MODE_START);
                        refreshLikeState();
                    }
                }

            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same play toggle sync as the previous button.
                if (MediaHolder.player != null && !MediaHolder.player.isPlaying()) {
                    playPauseToggle.toggle();
                }
                if (Subscription.subscriptionType.equals("free")) {
                    if (PrefsHelper.getLong("time_counter") >= Subscription.maxStreamTime) {
                        Subscription.showStreamLimit(ZimareAudioPlayer.this);
                        if (MediaHolder.player != null) {
                            MediaHolder.player.stop();
                            MediaHolder.player.release();
                        }
                        finish();
                    } else if (repeatToggle.isChecked() && MediaHolder.currentIndex == MediaHolder.songList.size() - 1) {
                        Subscription.streamTimeCounter += MediaHolder.elapsedPlayTime;
                        MediaHolder.elapsedPlayTime = 0;
                        MediaHolder.currentIndex = 0;
                        MediaHolder.currentSongUrl = MediaHolder.songList.get(MediaHolder.currentIndex).url;
                        MediaHolder.playSong(MediaHolder.songList.get(MediaHolder.currentIndex), MediaHolder.MODE_START);
                        refreshLikeState();
                    } else if (MediaHolder.currentIndex >= 0 && MediaHolder.currentIndex < MediaHolder.songList.size() - 1) {
                        Subscription.streamTimeCounter += MediaHolder.elapsedPlayTime;
                        MediaHolder.elapsedPlayTime = 0;
                        MediaHolder.currentIndex++;
                        MediaHolder.currentSongUrl = MediaHolder.songList.get(MediaHolder.currentIndex).url;
                        MediaHolder.playSong(MediaHolder.songList.get(MediaHolder.currentIndex), MediaHolder.MODE_START);
                        refreshLikeState();
                    }
                } else {



                    if (repeatToggle.isChecked() && MediaHolder.currentIndex == MediaHolder.songList.size() - 1) {
                        Subscription.streamTimeCounter += MediaHolder.elapsedPlayTime;
                        MediaHolder.elapsedPlayTime = 0;
                        MediaHolder.currentIndex = 0;
                        MediaHolder.currentSongUrl = MediaHolder.songList.get(MediaHolder.currentIndex).url;
                        MediaHolder.playSong(MediaHolder.songList.get(MediaHolder.currentIndex), MediaHolder.MODE_START);
                        refreshLikeState();
                    } else if (MediaHolder.currentIndex >= 0 && MediaHolder.currentIndex < MediaHolder.songList.size() - 1) {
                        Subscription.streamTimeCounter += MediaHolder.elapsedPlayTime;
                        MediaHolder.elapsedPlayTime = 0;
                        MediaHolder.currentIndex++;
                        MediaHolder.currentSongUrl = MediaHolder.songList.get(MediaHolder.currentIndex).url;
                        MediaHolder.playSong(MediaHolder.songList.get(MediaHolder.currentIndex), MediaHolder.MODE_START);
                        refreshLikeState();
                    }
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // prepareFailed is a flag in MediaHolder. When it is set, nothing is reported and
                // the player closes instead of advancing.
                if (!MediaHolder.prepareFailed) {
                    Log.d("player", "COMPLETED");
                    // The index is captured before the increment below, so the background report
                    // names the song that just finished and not the next one. The request runs on
                    // its own thread, off the main thread, and any exception is only printed.
                    final int index = MediaHolder.currentIndex;
                    Thread streamReport = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                HttpHelper.postRequest(AppConfig.baseUrl + "JSON/newstream.php?loc_id=" + MediaHolder.songList.get(index).id + "&mem_id=" + UserSession.memberId, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    streamReport.start();
                    // The index advances before the limit check, so the check guards the song that
                    // would come next.
                    MediaHolder.currentIndex++;
                    if (Subscription.subscriptionType.equals("free")) {
                        if (PrefsHelper.getLong("time_counter") >= Subscription.maxStreamTime) {
                            Subscription.showStreamLimit(ZimareAudioPlayer.this);
                            if (MediaHolder.player != null) {
                                MediaHolder.player.stop();
                                MediaHolder.player.release();
                            }
                            finish();
                        } else {
                            Subscription.streamTimeCounter += MediaHolder.elapsedPlayTime;
                            MediaHolder.elapsedPlayTime = 0;
                            // The bound is playlist, which is the same list as songList once
                            // onResume has run. For example, with three songs, finishing index 2
                            // gives 3, which is out of range and leads to the end-of-list branch.
                            if (MediaHolder.currentIndex >= 0 && MediaHolder.currentIndex < playlist.size()) {

                                Log.d("HERE", "PLAY DO " + MediaHolder.currentIndex);
                                // The player is reset before the next song, returning it to its
                                // idle state so it can be prepared again.
                                MediaHolder.player.reset();
                                MediaHolder.currentSongUrl = MediaHolder.songList.get(MediaHolder.currentIndex).url;
                                MediaHolder.playSong(MediaHolder.songList.get(MediaHolder.currentIndex), MediaHolder.MODE_START);
                                refreshLikeState();


                            } else {

                                Log.d("HERE", "PLAY DONE");
                                // End of list: the index goes back to 0 and the progress display
                                // back to zero, whether or not repeat is on.
                                MediaHolder.currentIndex = 0;
                                seekBar.setProgress(0);
                                timeNowText.setText(formatTime(0));
                                // With repeat on, the first song starts again and the notification
                                // text is updated to it. Otherwise, the player layout is hidden,
                                // the play toggle is unchecked and the activity closes, with the
                                // index left at 0.
                                if (repeatToggle.isChecked()) {
                                    seekBar.setProgress(0);
                                    timeNowText.setText(formatTime(0));
                                    MediaHolder.player.reset();
                                    MediaHolder.currentIndex = 0;
                                    MediaHolder.currentSongUrl = MediaHolder.songList.get(MediaHolder.currentIndex).url;
                                    MediaHolder.playSong(MediaHolder.songList.get(MediaHolder.currentIndex), MediaHolder.MODE_START);
                                    MediaHolder.updateNotificationText(getApplicationContext(),MediaHolder.currentSong.album,MediaHolder.currentSong.title);
                                    refreshLikeState();
                                } else {
                                    MediaHolder.hidePlayerLayout();
                                    playPauseToggle.setChecked(false);
                                    finish();
                                }
                            }
                        }


                    } else {

                        // Other subscription types follow the same next-or-wrap steps without the
                        // limit check.
                        Subscription.streamTimeCounter += MediaHolder.elapsedPlayTime;
                        MediaHolder.elapsedPlayTime = 0;
                        if (MediaHolder.currentIndex >= 0 && MediaHolder.currentIndex < playlist.size()) {

                            Log.d("HERE", "PLAY DO " + MediaHolder.currentIndex);
                            MediaHolder.player.reset();
                            MediaHolder.currentSongUrl = MediaHolder.songList.get(MediaHolder.currentIndex).url;
                            MediaHolder.playSong(MediaHolder.songList.get(MediaHolder.currentIndex), MediaHolder.MODE_START);
                            refreshLikeState();


                        } else {

                            Log.d("HERE", "PLAY DONE");
                            MediaHolder.currentIndex = 0;
                            seekBar.setProgress(0);
                            timeNowText.setText(formatTime(0));
                            if (repeatToggle.isChecked()) {
                                seekBar.setProgress(0);
                                timeNowText.setText(formatTime(0));
                                MediaHolder.player.reset();
                                MediaHolder.currentIndex = 0;
                                MediaHolder.currentSongUrl = MediaHolder.songList.get(MediaHolder.currentIndex).url;
                                MediaHolder.playSong(MediaHolder.songList.get(MediaHolder.currentIndex), MediaHolder.MODE_START);
                                MediaHolder.updateNotificationText(getApplicationContext(),MediaHolder.currentSong.album,MediaHolder.currentSong.title);
                                refreshLikeState();
                            } else {
                                MediaHolder.hidePlayerLayout();
                                playPauseToggle.setChecked(false);
                                finish();
                            }
                        }
                    }
                } else {
                    Log.d("PLAYER ERROR","UNABLE TO PLAY");
                    // The song could not be played, so the player view closes instead of trying
                    // the next song.
                    MediaHolder.hidePlayerLayout();
                    playPauseToggle.setChecked(false);
                    finish();
                }
            }
        });


        // seekDisabled still holds its initial false at this point, so the enable branch is taken.
        if (seekDisabled) {
            disableSeeking();
       } else {
            enableSeeking();
       }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags move playback; progress set by runProgressLoop arrives with
                // fromUser false and is ignored. Each drag step seeks at once and records the
                // position.
                if (fromUser && MediaHolder.player != null) {
                    MediaHolder.player.seekTo(progress);
                    timeNowText.setText(formatTime(progress));
                    seekPosition = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Remembers whether the song was playing when the drag began, so the end of the
                // drag can restore that state.
                if (MediaHolder.player.isPlaying()) {
                    MediaHolder.resumeAfterSeek = true;
                } else {
                    MediaHolder.resumeAfterSeek = false;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (MediaHolder.player != null) {
                    // duration is re-read from the player so the comparison uses the current
                    // song's length.
                    duration = MediaHolder.player.getDuration();
                }
                // A drag released before the end resumes playback or stays paused, as it was
                // before. Released at or past the end, the player is left as it is.
                if (seekPosition < duration) {
                    if (!MediaHolder.resumeAfterSeek) {
                        MediaHolder.player.pause();
                    } else {
                        MediaHolder.player.start();
                    }
                }
            }
        });
        // Initial state: paused is true, so no progress loop runs until the play toggle is clicked
        // or onResume restarts one. Both toggles are shown as playing.
        playPauseToggle = (ToggleButton) findViewById(R.id.ToggleButton01);
        MediaHolder.playButton = playPauseToggle;
        paused = true;
        exiting = false;
        playPauseToggle.setChecked(true);
        MediaHolder.panelPlayButton.setChecked(true);
        MediaHolder.showPlayerLayout();
        // MODE_START is used when MediaHolder reports no loaded song, and MODE_CONTINUE when one
        // is already loaded.
        if (!MediaHolder.isLoaded) {
            Log.d("BACKGROUNDPLAYING","FALSE");
            MediaHolder.playSong(MediaHolder.songList.get(MediaHolder.currentIndex), MediaHolder.MODE_START);
        } else {
            Log.d("BACKGROUNDPLAYING","TRUE");
            Log.d("BG b",MediaHolder.songList.get(MediaHolder.currentIndex).album);
            MediaHolder.playSong(MediaHolder.songList.get(MediaHolder.currentIndex), MediaHolder.MODE_CONTINUE);
        }

        playPauseToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked means play: the player starts, and a fresh progress thread is created
                // for this play session. That thread ends itself once paused is set again.
                if (playPauseToggle.isChecked()) {
                    paused = false;
                    MediaHolder.player.start();
                    MediaHolder.panelPlayButton.setChecked(true);
                    MediaHolder.showPlayerLayout();
                    progressRunnable = new Runnable() {
                        @Override
                        public void run() {
                            runProgressLoop();
                        }
                    };
                    progressThread = new Thread(progressRunnable);
                    progressThread.start();
                } else if (MediaHolder.player.isPlaying()) {
                    paused = true;
                    MediaHolder.player.pause();
                    MediaHolder.hidePlayerLayout();
                }
            }
        });

    }

    // Formats milliseconds as mm:ss, or hh:mm:ss from one hour on.
    private String formatTime(long millis) {
        // Each unit is taken from the total with the larger units removed. For example, 3,725,000
        // ms gives hours 1, minutes 62 - 60 = 2 and seconds 3725 - 3720 = 5.
        long hours = millis / 3600000;
        long minutes = (millis / 60000) - (60 * hours);
        long seconds = (millis / 1000) - (60 * (millis / 60000));
        String hoursText = String.valueOf(hours);
        String minutesText = String.valueOf(minutes);
        String secondsText = String.valueOf(seconds);
        // Each part gets a leading zero below 10, so 5 becomes 05.
        if (hours < 10) {
            hoursText = "0" + hoursText;
        }
        if (minutes < 10) {
            minutesText = "0" + minutesText;
        }
        if (seconds < 10) {
            secondsText = "0" + secondsText;
        }
        // Worked results: 65,000 ms gives minutes 1 and seconds 5, printed as 01:05; 3,725,000 ms
        // prints as 01:02:05.
        return hours < 1 ? String.format("%s:%s", minutesText, secondsText) : String.format("%s:%s:%s", hoursText, minutesText, secondsText);
    }

    // Updates the seek bar and elapsed time once per second until paused or finished.
    private void runProgressLoop() {
        long position = 0;
        // Runs on a worker thread. The length is read once at the start, so the loop bound and the
        // seek bar maximum stay fixed to the song playing when the thread began. A null player
        // gives length 0, and the loop never runs.
        long total = MediaHolder.player != null ? MediaHolder.player.getDuration() : 0;
        duration = total;
        this.seekBar.setMax((int) total);
        // The loop ends when the position reaches the length, when paused is set, or when
        // MediaHolder.player becomes null.
        while (MediaHolder.player != null && position < total && !this.paused) {
            try {
                // The position is read only while playing, so while the player is paused the last
                // value is shown again each second.
                if (MediaHolder.player.isPlaying()) {
                    position = MediaHolder.player.getCurrentPosition();
                    MediaHolder.elapsedPlayTime = position;
                }
                seekBar.setProgress((int) position);
                // TextView changes must run on the UI thread, so the time text is posted through
                // handler. Any exception there, such as from a released player, is swallowed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            timeNowText.setText(formatTime(MediaHolder.player.getCurrentPosition()));
                        } catch (Exception ex) {

                        }
                    }
                });
                // The loop runs at a one-second interval. An interruption or any other exception
                // is printed and ends the loop.
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }


    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Returning true tells the system the key was handled. Back runs exitToMain and Home is
        // consumed with no action. The volume keys move the volume bar one step and set the music
        // stream to its new progress, with the system volume UI shown.
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitToMain();
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
        } else {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                // SeekBar clamps progress to its range, so pressing at the top or bottom leaves
                // the volume unchanged.
                volumeBar.setProgress(volumeBar.getProgress() + 1);
                keyEvent.startTracking();
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeBar.getProgress(), AudioManager.FLAG_SHOW_UI);
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                volumeBar.setProgress(volumeBar.getProgress() - 1);
                keyEvent.startTracking();
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeBar.getProgress(), AudioManager.FLAG_SHOW_UI);
            } else {
                // All other keys keep the default handling.
                handled = super.onKeyDown(keyCode, keyEvent);
            }
        }
        return handled;
    }

    private void exitToMain() {
        exiting = true;
        if (MediaHolder.player != null) {
            if (!keepPlaying && MediaHolder.player != null && !exiting) {
                MediaHolder.player.pause();
                playPauseToggle.toggle();
            }
            // A player that is not playing is torn down here: its elapsed time is added to
            // Subscription.streamTimeCounter, it is stopped and released, and MediaHolder is
            // cleared so the next opening uses MODE_START. A playing player is kept, so playback
            // continues after this screen closes.
            if (!MediaHolder.player.isPlaying()) {
                Subscription.streamTimeCounter += MediaHolder.elapsedPlayTime;
                MediaHolder.elapsedPlayTime = 0;
                MediaHolder.hidePlayerLayout();
                MediaHolder.player.stop();
                MediaHolder.player.release();
                MediaHolder.player = null;
                MediaHolder.isLoaded = false;
                MediaHolder.currentPicLink = "";
                MediaHolder.albumArt = null;
            }
            // MainActivity is brought forward with FLAG_ACTIVITY_REORDER_TO_FRONT, which reuses an
            // existing instance instead of stacking a new one, and onBackPressed then closes this
            // activity. With MediaHolder.player null, none of this runs and the screen stays open.
            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(mainActivityIntent);
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        playlistIndex = MediaHolder.currentIndex;
        Log.d("PLAYER RESUME", "PLAYER RESUME");
        refreshLikeState();
        // likeDefault false is treated as an abnormal opening, and the activity closes. Before
        // closing, a playing song is kept alive with an ongoing notification, and an idle player
        // is torn down.
        if (!MediaHolder.likeDefault) {
            Log.d("FINAL TEST","OPENED ABNORMALLY");
            Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (MediaHolder.player != null) {
                if (MediaHolder.player.isPlaying()) {
                    Log.d("PLAYER", "BACKGROUND PLAYING");
                    // The notification opens MainActivity. FLAG_UPDATE_CURRENT makes an existing
                    // matching pending intent take the new intent's extras.
                    PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // setOngoing keeps the notification from being swiped away while the song
                    // plays. The builder is kept in MediaHolder, and the fixed id passed to notify
                    // lets later calls with the same id replace this notification rather than add
                    // another.
                    NotificationCompat.Builder builder =
                            new NotificationCompat.Builder(this)
                                    .setSmallIcon(R.drawable.album_art)
                                    .setContentTitle(MediaHolder.currentSong.album.toString())
                                    .setContentText(MediaHolder.currentSong.title.toString())
                                    .setOngoing(true)
                                    .setContentIntent(contentIntent);
                    MediaHolder.notificationBuilder = builder;
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(12345, builder.build());
                    // The service intent is stored so a later pass can stop the service with it,
                    // as the null-player branch below does.
                    MediaHolder.launchIntent = new Intent(this, MusicService.class);
                    MediaHolder.isLoaded = true;
                } else {
                    if (MediaHolder.player != null && !MediaHolder.player.isPlaying()) {
                        // An idle player is released and the index and cover state are cleared, so
                        // nothing stale is reused next time.
                        MediaHolder.currentIndex = 0;
                        MediaHolder.player.stop();
                        MediaHolder.player.release();
                        MediaHolder.player = null;
                        MediaHolder.isLoaded = false;
                        MediaHolder.currentPicLink = "";
                        MediaHolder.albumArt = null;
                    }
                }
            } else {
                // Without a player, the service is stopped if its intent was stored.
                if (MediaHolder.launchIntent != null) {
                    stopService(MediaHolder.launchIntent);
                }
                MediaHolder.isLoaded = false;
            }
            finish();
        } else {


            // Normal opening: playlist is aligned with the shared list, so the completion
            // handler's bound matches it.
            playlist = MediaHolder.songList;
            // When a resume is pending, a new progress thread is started and the flag is cleared.
            // Otherwise, paused follows the player's real state.
            if (keepPlaying && resumePending) {
                Log.d("hh", "you are here");
                paused = false;
                progressRunnable = new Runnable() {
                    @Override
                    public void run() {
                        runProgressLoop();
                    }
                };
                progressThread = new Thread(progressRunnable);
                progressThread.start();
                resumePending = false;
            } else {
                if (MediaHolder.player != null) {
                    if (MediaHolder.player.isPlaying()) {
                        paused = false;

                    } else {
                        paused = true;
                    }
                }
                if (MediaHolder.player != null) {
                    // A playing player gets start() again, which leaves it playing, and the play
                    // toggle is checked if it was not.
                    if (!paused) {
                        MediaHolder.player.start();
                        if (!playPauseToggle.isChecked()) {
                            playPauseToggle.toggle();
                        }

                    }
                }
            }
            // The position text is 1-based: index 2 in a list of 5 shows 3 OF 5. A null list shows
            // 0 as the size.
            if (MediaHolder.positionView != null) {
                int listSize;
                if (MediaHolder.songList != null) {
                    listSize = MediaHolder.songList.size();
                } else {
                    listSize = 0;
                }
                nowPlayingText.setText((MediaHolder.currentIndex + 1) + " OF " + listSize);
            }
        }
    }


    /**
     * Shows the locally stored like state right away, then checks the remote state on a worker
     * thread. The remote result is posted later and overwrites the local one, unless the song has
     * changed meanwhile. Any exception, such as an index out of range, is only printed.
     */
    public void refreshLikeState() {
        try {
            // A new LikeManager replaces the field on every call. This invalidates remote checks
            // still running from earlier calls, even for the same song.
            likeManager = new LikeManager(MediaHolder.songList.get(MediaHolder.currentIndex).id, this);
            if (likeManager.isLikedLocally()) {
                Log.d("Like", "here like true");
                // Both local outcomes are posted through handler rather than applied directly, so
                // the UI changes run on the handler's thread whatever thread calls this.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_glow_vid));
                        liked = true;
                    }
                });
            } else {
                Log.d("Like", "here like false");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_white_vid));
                        liked = false;

                    }
                });

            }
            // The final copy is needed by the inner classes, and it gives each remote result an
            // identity to compare with the field.
            final LikeManager manager = likeManager;
            Thread remoteCheck = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The remote check runs on its own thread, and its answer is posted back
                    // through handler.
                    if (manager.isLikedRemotely()) {
                        Log.d("Like", "here like online true");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Drops the result when a newer call has replaced likeManager, so
                                // a slow answer for a previous song cannot overwrite the current
                                // icon.
                                if (manager != likeManager)
                                    return;
                                likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_glow_vid));
                                liked = true;
                            }
                        });
                    } else {
                        Log.d("Like", "here like online false");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (manager != likeManager)
                                    return;
                                likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_white_vid));
                                liked = false;
                            }
                        });
                    }
                }
            });
            remoteCheck.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void disableSeeking() {

        // Removing the thumb along with disabling the bar leaves only the progress track visible.
        seekDisabled = true;
        seekBar.setEnabled(false);
        seekBar.setThumb(null);

    }

    private void enableSeeking() {
        // The thumb drawable is set again because disableSeeking removes it, and the thumb offset
        // is reset to 0.
        seekDisabled = false;
        seekBar.setEnabled(true);
        seekBar.setThumb(getResources().getDrawable(R.drawable.player_seeker_thumb));
        seekBar.setThumbOffset(0);

    }
}
