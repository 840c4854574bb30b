/*
 * Builds the bottom playback bar over a video and drives a PlayerControl from button taps,
 * seek-bar drags and media keys. setAnchorView inflates the controls into this view, and show or
 * showWithTimeout then adds the whole bar at the bottom of the anchor. A Handler on the
 * constructing thread handles two messages: message 1 hides the bar after a timeout, and message 2
 * refreshes the progress on each whole second of playback. The static controlsShown flag and
 * ZimareVideoPlayer.controlsVisible track visibility, and show, showAutoHide and hide also drive
 * the PlayerOverlay top bar. Call setActivity first, then setAnchorView, then setMediaPlayer and
 * setVideoView, and only then show the bar.
 */
package com.example.ztherest.controller;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.app.zimare.R;
import com.example.ztherest.ZimareVideoPlayer;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

/**
 * Extends FrameLayout so the inflated controls fill it, and the whole bar can be added to or
 * removed from the anchor as one view.
 */
public class PlaybackController extends FrameLayout {
    /**
     * Player that every control drives; while it is null most updates return early and the handler
     * drops its messages.
     */
    private PlayerControl mediaPlayer;
    /**
     * Parent that the bar joins on show and leaves on hide; it stays null until setAnchorView, and
     * until then show and showWithTimeout only refresh icons.
     */
    private ViewGroup anchor;
    private View controllerView;
    /**
     * True while this view is a child of anchor; it prevents a second addView, which would throw
     * because a view can have only one parent.
     */
    private boolean attached;
    /**
     * Picks the layout that the next toggleFullScreenLayout applies: true means the video fills
     * its parent now, so the next toggle centres it.
     */
    private boolean fillsParent = true;
    /**
     * The handler holds this view only weakly, so pending delayed messages do not keep a discarded
     * controller alive.
     */
    private Handler handler = new ControllerHandler(this);
    private SeekBar progressBar;
    private ImageButton playButton, rewindButton, forwardButton;
    private ImageButton rotateButton;
    private VideoView videoView;
    private TextView durationText, currentTimeText;
    /**
     * Scratch buffer for formatTime; formatter writes into it, so formatTime clears it before each
     * use.
     */
    StringBuilder formatBuilder;
    Formatter formatter;
    private int maxVolume = 100;
    private float volumeLevel = 0;
    private int volume = 0;
    private ImageButton fullscreenButton;
    private SeekBar volumeBar;
    /**
     * Used for PreferenceHolder.init and for orientation requests in toggleOrientation, so it must
     * be set before setAnchorView.
     */
    private Activity activity;

    public SeekBar getVolumeBar(){
        return  volumeBar;
    }
    private static class ControllerHandler extends Handler {
        private final WeakReference<PlaybackController> controllerRef;

        ControllerHandler(PlaybackController controller) {
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            PlaybackController controller = controllerRef.get();
            // Messages that arrive after the view is collected, or before a player is set, are
            // ignored.
            if (controller == null || controller.mediaPlayer == null) return;

            // 1 hides the controller, 2 refreshes the progress once per second while playing
            switch (msg.what) {
                case 1:
                    controller.hide();
                    // Clears both static visibility flags that other code reads to tell whether
                    // the controls are up.
                    controlsShown = false;
                    ZimareVideoPlayer.controlsVisible = false;
                    break;
                case 2:
                    // updateProgress returns 0 while dragging, so the condition below stops the
                    // chain in that case anyway.
                    int pos = controller.updateProgress();
                    if (!controller.dragging && controller.attached && controller.mediaPlayer.isPlaying()) {
                        msg = obtainMessage(2);
                        // Aligns the next refresh to the next whole second of playback: at 12,340
                        // ms the delay is 1000 − 340 = 660 ms. The chain stops while dragging,
                        // after detaching or when paused, and showWithTimeout or
                        // onStopTrackingTouch restart it.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    }

    /**
     * Returns null until bindViews has run; this class attaches no listener to the like button.
     */
    public ImageButton getLikeButton() {
        return likeButton;
    }

    private ImageButton likeButton;

    private boolean fullScreen;

    /**
     * This form sets neither activity nor overlay. Call setActivity before setAnchorView, because
     * inflating passes the activity to PreferenceHolder.init, and note that show, showAutoHide and
     * hide call into the overlay.
     */
    public PlaybackController(Context context, boolean fullScreen) {
        super(context);
        this.context = context;
        this.fullScreen = fullScreen;
        Log.i("VideoControllerView", "VideoControllerView");
    }
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Delegates with fullScreen true, then wires the top bar so that show and hide drive both
     * bars.
     */
    public PlaybackController(Activity activity, PlayerOverlay overlay) {
        this(activity, true);
        this.overlay = overlay;
        this.activity = activity;

        Log.i("VideoControllerView", "VideoControllerView");
    }
    private ImageButton nextButton, prevButton;

    private PlayerOverlay overlay;

    /**
     * Runs only when this view is inflated from XML; it rebinds only if controls already exist,
     * since makeControllerView binds them otherwise.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        if (controllerView != null) {
            bindViews(controllerView);
        }
    }
    /**
     * Icons update at once only if the controls are already inflated, so call this after
     * setAnchorView to get the right initial images.
     */
    public void setMediaPlayer(PlayerControl player) {
        mediaPlayer = player;
        updatePlayPauseImage();
        updateFullscreenImage();
    }
    /**
     * toggleOrientation and toggleFullScreenLayout swap this view's params for RelativeLayout
     * params, and those rules take effect only under a RelativeLayout parent.
     */
    public void setVideoView(VideoView v) {
        videoView = v;
        updatePlayPauseImage();
        updateFullscreenImage();
    }
    /**
     * Records the parent and rebuilds the children but does not attach the bar; every call
     * discards the previous controls and rebinds all button fields.
     */
    public void setAnchorView(ViewGroup view) {
        anchor = view;

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        // Removes controls from an earlier call so that anchoring again does not stack layouts.
        removeAllViews();
        View v = makeControllerView();
        addView(v, frameParams);
    }
    protected View makeControllerView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root the layout's own root params are ignored, and addView in setAnchorView
        // supplies match-parent params.
        controllerView = inflater.inflate(R.layout.media_controller, null);
        PreferenceHolder.init(activity);
        bindViews(controllerView);
        return controllerView;
    }

    private Context context;

    /**
     * Looks up each control in the inflated layout. Missing play, fullscreen and progress views
     * are tolerated, but the rotate button must exist because its listener is set without a null
     * check.
     */
    private void bindViews(View view) {
        playButton = view.findViewById(R.id.pause);
        if (playButton != null) {
            playButton.requestFocus();
            playButton.setOnClickListener(playPauseListener);
        }

        fullscreenButton = view.findViewById(R.id.fullscreen);
        if (fullscreenButton != null) {
            fullscreenButton.requestFocus();
            fullscreenButton.setOnClickListener(fullscreenListener);
        }
        likeButton = view.findViewById(R.id.btnlike);

        progressBar = view.findViewById(R.id.mediacontroller_progress);
        if (progressBar != null) {
            if (progressBar instanceof SeekBar) {
                progressBar.setOnSeekBarChangeListener(seekListener);
            }
            // The bar counts in thousandths of the duration, not in milliseconds; updateProgress
            // and the seek listener convert with duration × progress / 1000.
            progressBar.setMax(1000);
        }

        durationText = view.findViewById(R.id.time);
        currentTimeText = view.findViewById(R.id.time_current);

        formatBuilder = new StringBuilder();
        // Formats with the default locale, which decides the digits shown in the time labels.
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        rotateButton = view.findViewById(R.id.rotatescreen);
        rotateButton.setOnClickListener(rotateListener);

        nextButton = view.findViewById(R.id.btnnext);
        prevButton = view.findViewById(R.id.btnprev);

        // Repeats the preference setup from makeControllerView so the onFinishInflate path gets it
        // too.
        PreferenceHolder.init(activity);
        onInit();

    }

    public ImageButton getNextButton(){
        return nextButton;
    }
    public ImageButton getPrevButton(){
        return prevButton;
    }
    public ImageButton getPlayButton(){
        return playButton;
    }
    /**
     * Toggles playback and restarts the 3 s auto-hide so the bar stays up after the tap.
     */
    private View.OnClickListener playPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            doPauseResume();
            showWithTimeout(3000);
        }
    };


    /**
     * Flips the full-screen layout and keeps the bar visible for another 3 s.
     */
    private View.OnClickListener fullscreenListener = new View.OnClickListener() {
        public void onClick(View v) {
            toggleFullScreenLayout();
            showWithTimeout(3000);
        }
    };
    /**
     * This button switches the screen orientation through toggleOrientation.
     */
    private View.OnClickListener rotateListener = new View.OnClickListener() {
        public void onClick(View v) {
            toggleOrientation();
            showWithTimeout(3000);
        }
    };

    /**
     * True while the user holds the seek thumb; updateProgress then leaves the views alone, so
     * playback ticks do not move the thumb under the finger.
     */
    private boolean dragging;

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            // A one-hour timeout keeps the bar up for the whole drag; onStopTrackingTouch brings
            // it back to 3 s.
            showWithTimeout(3600000);
            dragging = true;
            // Cancels the pending refresh so it cannot overwrite the thumb mid-drag.
            handler.removeMessages(2);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // setProgress calls from updateProgress also arrive here with fromUser false, and
            // returning on them avoids a seek on every refresh.
            if (mediaPlayer == null || !fromUser) return;
            long duration = mediaPlayer.getDuration();
            // Uses long arithmetic to avoid int overflow: progress 250 of a 240,000 ms video gives
            // 240,000 × 250 / 1000 = 60,000 ms.
            long newPosition = (duration * progress) / 1000L;
            // Seeks on every move, so playback follows the thumb while scrubbing.
            mediaPlayer.seekTo((int) newPosition);
            if (currentTimeText != null) currentTimeText.setText(formatTime((int) newPosition));
        }

        public void onStopTrackingTouch(SeekBar bar) {
            dragging = false;
            updatePlayPauseImage();
            showWithTimeout(3000);
            // Restarts the refresh chain that onStartTrackingTouch cancelled.
            handler.sendEmptyMessage(2);
        }
    };

    /**
     * Jumps 5,000 ms back; the value is passed as is, so at 3,000 ms seekTo receives −2,000.
     */
    private View.OnClickListener rewindListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mediaPlayer != null) {
                int pos = mediaPlayer.getCurrentPosition() - 5000;
                mediaPlayer.seekTo(pos);
                showWithTimeout(3000);
            }
        }
    };

    /**
     * Jumps 15,000 ms forward with no cap at the duration.
     */
    private View.OnClickListener forwardListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mediaPlayer != null) {
                int pos = mediaPlayer.getCurrentPosition() + 15000;
                mediaPlayer.seekTo(pos);
                showWithTimeout(3000);
            }
        }
    };

    /**
     * Copies the player position into the bar and time labels and returns it in ms, so the handler
     * can align the next tick. With no player or during a drag it returns 0 and changes nothing.
     */
    private int updateProgress() {

        if (mediaPlayer == null || dragging) return 0;

        int position = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();

        if (progressBar != null) {
            // Skips the main progress when the duration is unknown or zero, which avoids dividing
            // by zero; 30,000 of 120,000 ms gives 250.
            if (duration > 0) {
                long pos = (1000L * position) / duration;
                progressBar.setProgress((int) pos);
            }
            int percent = mediaPlayer.getBufferPercentage();
            // Scales the 0–100 buffer percentage to the 0–1000 range, so 45% shows as 450.
            progressBar.setSecondaryProgress(percent * 10);
        }

        if (durationText != null) durationText.setText(formatTime(duration));
        if (currentTimeText != null) currentTimeText.setText(formatTime(position));

        return position;
    }

    /**
     * Clears only the display; the player position is untouched, and the next refresh overwrites
     * these values.
     */
    public void reset() {
        if (progressBar != null) progressBar.setProgress(0);
        if (durationText != null) durationText.setText("00:00");
        if (currentTimeText != null) currentTimeText.setText("00:00");
    }

    /**
     * Attaches the bar at the bottom without arming its own hide timer or the refresh chain. The
     * overlay's showAutoHide still hides the top bar after 3 s.
     */
    public void show() {
        if (!attached && anchor != null) {
            if (playButton != null) {
                playButton.requestFocus();
            }
            // Disables controls the player cannot use before the bar becomes visible.
            updateButtonStates();
            // Full width and wrap-content height with BOTTOM gravity pin the bar to the lower edge
            // of a FrameLayout-style anchor.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            anchor.addView(this, params);
            attached = true;
        }

        updatePlayPauseImage();
        updateFullscreenImage();

        overlay.showAutoHide();
    }

    public void showAutoHide() {
        showWithTimeout(3000);
        overlay.showAutoHide();
    }
    /**
     * Only ever disables buttons; setEnabled turns them back on. IncompatibleClassChangeError is
     * swallowed, so a player class that does not match the interface leaves the buttons as they
     * are.
     */
    private void updateButtonStates() {
        if (mediaPlayer == null) return;
        try {
            if (playButton != null && !mediaPlayer.canPause()) {
                playButton.setEnabled(false);
            }
            if (rewindButton != null && !mediaPlayer.canSeekBackward()) {
                rewindButton.setEnabled(false);
            }
            if (forwardButton != null && !mediaPlayer.canSeekForward()) {
                forwardButton.setEnabled(false);
            }
        } catch (IncompatibleClassChangeError ignored) {}
    }
    /**
     * Attaches the bar if needed, refreshes the icons, starts an immediate progress refresh that
     * re-arms the one-second chain, and schedules a hide after timeout ms. A timeout of 0 arms no
     * hide but leaves any earlier hide pending.
     */
    public void showWithTimeout(int timeout) {
        if (!attached && anchor != null) {
            if (playButton != null) {
                playButton.requestFocus();
            }
            updateButtonStates();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            anchor.addView(this, params);
            attached = true;
        }

        updatePlayPauseImage();
        updateFullscreenImage();
        handler.sendEmptyMessage(2);
        Message msg = handler.obtainMessage(1);
        if (timeout != 0) {
            // Removing first means repeated calls restart the countdown instead of queuing several
            // hides.
            handler.removeMessages(1);
            handler.sendMessageDelayed(msg, timeout);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    /**
     * Static and shared by every instance; a touch sets it and the handler's hide message clears
     * it, but hide() alone does not.
     */
    public static boolean controlsShown = false;

    /**
     * Detaches the bar, stops the refresh chain and hides the top bar as well. attached is cleared
     * even when removal throws; a pending hide message is left in the queue.
     */
    public void hide() {
        if (anchor != null) {
            try {
                anchor.removeView(this);
                handler.removeMessages(2);
            } catch (IllegalArgumentException ex) {
                Log.w("MediaController", "already removed");
            }
            overlay.hide();
            attached = false;
        }
    }

    /**
     * Converts ms to mm:ss, and to h:mm:ss from one hour up: 3,725,000 ms is 3,725 s, which gives
     * 1:02:05, and 65,000 ms gives 01:05.
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // Formatter appends to the builder, so the builder is emptied first; toString then returns
        // a new String, so earlier results are unaffected.
        formatBuilder.setLength(0);
        return hours > 0
                ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Sees every touch on its way to the buttons, keeps both bars up for another 3 s and marks
     * them shown; returning false lets the child still handle the event.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        showWithTimeout(3000);
        Log.d("touch", "touching the bottom child buttons");
        overlay.showAutoHide();
        controlsShown = true;
        return false;

    }
    /**
     * Handles no trackball events, so they pass back up the view tree.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean uniqueDown = false;
        int keyCode = 0;
        // With no player every key is reported as handled and nothing else happens.
        if (mediaPlayer == null) return true;

        keyCode = event.getKeyCode();
        // Only the first down event counts, so holding a key or releasing it does not toggle
        // playback again.
        uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;

        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_SPACE:
                if (uniqueDown) {
                    doPauseResume();
                    showWithTimeout(3000);
                    if (playButton != null) playButton.requestFocus();
                }
                // Returns true on both down and up, so the toggle key never reaches other views.
                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (uniqueDown && !mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    updatePlayPauseImage();
                    showWithTimeout(3000);
                }
                return true;

            // STOP behaves like pause and keeps the current position.
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (uniqueDown && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    updatePlayPauseImage();
                    showWithTimeout(3000);
                }
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                // Volume keys pass through without restarting the timer, so the system still
                // handles volume.
                return super.dispatchKeyEvent(event);

            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                if (uniqueDown) {
                    // BACK and MENU hide both bars and are consumed here, so they do not go on to
                    // the activity through this view.
                    hide();
                }
                return true;

            default:
                // Any other key keeps the bar up for 3 s before normal dispatch.
                showWithTimeout(3000);
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise; it returns early before
     * inflation or before a player is set.
     */
    public void updatePlayPauseImage() {
        if (controllerView == null || playButton == null || mediaPlayer == null) return;

        if (mediaPlayer.isPlaying()) {
            playButton.setImageResource(R.drawable.vid_pause);
        } else {
            playButton.setImageResource(R.drawable.vid_play);
        }
    }
    /**
     * Tracks the orientation this controller last requested, starting from false; the first toggle
     * always asks for portrait, whatever the actual orientation.
     */
    private boolean portrait = false;
    public void toggleOrientation() {
        if (portrait == false) {
            // Portrait branch: centres the video at full width with wrap-content height, and
            // shrinks the time labels and the title to fit the narrower screen.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, videoView.getId());
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, videoView.getId());
            videoView.setLayoutParams(layoutParams);
            this.currentTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
            this.durationText.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
            overlay.setTitleEms(10);
            // The next toggleFullScreenLayout will therefore take the fill-parent branch.
            fillsParent  = false;
            portrait = true;
        }
        else{
            // Clears the shared PlaybackState flag and asks for landscape; the video's layout
            // params stay as the portrait branch left them.
            PlaybackState.isControllerShown = false;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            this.currentTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);

            this.durationText.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            overlay.setTitleEms(20);

            portrait = false;
        }
    }


    /**
     * Returns early until the controls are inflated and a player is set.
     */
    public void updateFullscreenImage() {
        if (controllerView == null || fullscreenButton == null || mediaPlayer == null) return;

        if (mediaPlayer.isFullScreen()) {
            fullscreenButton.setImageResource(R.drawable.fullscr);
        } else {
            fullscreenButton.setImageResource(R.drawable.fullscr);
        }
    }
    /**
     * Chooses pause or start from isPlaying; the icon refresh also runs without a player, where it
     * returns early.
     */
    private void doPauseResume() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.start();
            }
        }
        updatePlayPauseImage();
    }
    /**
     * Toggles the player's full-screen mode and alternates the video between filling its parent
     * (fillsParent true) and a centred wrap-content layout. It does nothing without a player.
     */
    private void toggleFullScreenLayout() {
        if (mediaPlayer != null) {
            // The player's own full-screen state flips first; the layout below follows fillsParent
            // alone, not isFullScreen.
            mediaPlayer.toggleFullScreen();
            if (!fillsParent)
            {
                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Aligning all four parent edges stretches the video to the parent's bounds
                // despite the wrap-content height.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,videoView.getId());
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,videoView.getId());
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, videoView.getId());
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,videoView.getId());
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, videoView.getId());
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, videoView.getId());
                videoView.setLayoutParams(layoutParams);
                fillsParent = true;
            }
            else
            {
                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, videoView.getId());
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, videoView.getId());
                videoView.setLayoutParams(layoutParams);
                fillsParent =false;
            }
        }


    }
    /**
     * Applies the flag to each bound control, then updateButtonStates turns off again any action
     * the player cannot do, so enabling never enables an unsupported button.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (playButton != null) playButton.setEnabled(enabled);
        if (forwardButton != null) forwardButton.setEnabled(enabled);
        if (rewindButton != null) rewindButton.setEnabled(enabled);
        if (progressBar != null) progressBar.setEnabled(enabled);
        updateButtonStates();
        super.setEnabled(enabled);
    }

    private void onInit() {
    }

    /**
     * Player interface used by both bars. The controller treats positions and durations as
     * milliseconds, since formatTime divides by 1000, and the buffer percentage as 0–100.
     */
    public interface PlayerControl {
        void start();
        void seekTo(int pos);
        void pause();
        int getDuration();
        int getCurrentPosition();
        boolean isPlaying();
        int getBufferPercentage();
        boolean canPause();
        boolean canSeekBackward();
        boolean canSeekForward();

        boolean isFullScreen();
        void toggleFullScreen();
    }
}
