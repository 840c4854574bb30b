/*
 * Builds the top bar over a video, with a title, a clock and a battery level. Two broadcast
 * receivers registered on the activity keep the clock and battery text current. showWithTimeout
 * adds the bar at the top of the anchor and schedules a delayed hide message, and any touch keeps
 * both this bar and the PlaybackController bottom bar up. Receivers registered during inflation
 * remain until unregisterReceivers or the next setAnchorView.
 */
package com.example.ztherest.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.app.zimare.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PlayerOverlay extends FrameLayout {
    /**
     * Holds this bar weakly, so a delayed hide does not keep a discarded overlay alive; only
     * message 1 triggers an action.
     */
    private Handler hideHandler = new HideHandler(this);

    /**
     * A separate static flag from PlaybackController.controlsShown; a touch sets it and the
     * delayed hide clears it.
     */
    public static boolean controlsShown = false;

    private ViewGroup anchor;
    private View barView;

    /**
     * True while the bar is a child of anchor; it prevents adding the same view twice.
     */
    private boolean attached;
    private VideoView videoView;
    private TextView timeView;
    private TextView batteryView;
    private BroadcastReceiver timeReceiver;
    private BroadcastReceiver batteryReceiver;
    /**
     * Pattern for a 12-hour clock with no AM/PM marker, formatted in the default locale.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm");
    private Activity activity;

    private static class HideHandler extends Handler {
        private final WeakReference<PlayerOverlay> topBarRef;

        HideHandler(PlayerOverlay topBar) {
            topBarRef = new WeakReference<>(topBar);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerOverlay topBar = topBarRef.get();
            if (topBar == null) return;

            switch (msg.what) {
                case 1:
                    // delayed auto-hide of the top bar
                    topBar.hide();
                    controlsShown = false;
                    break;
            }
        }
    }
    @Override
    public void onFinishInflate() {
        if (barView != null) {
            bindViews(barView);
        }
    }

    public PlayerOverlay(Context context) {
        super(context);
        this.context = context;
    }
    public void setMediaPlayer(PlaybackController.PlayerControl player) {
        mediaPlayer = player;
    }
    public void setVideoView(VideoView v) {
        videoView = v;
    }
    /**
     * Call setActivity first: inflating binds the views and registers receivers on the activity.
     * Each call unregisters the earlier receivers, discards the current children and inflates again.
     */
    public void setAnchorView(ViewGroup view) {
        anchor = view;
        unregisterReceivers();

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        removeAllViews();
        View v = makeControllerView();
        addView(v, frameParams);
    }


    public void setActivity(Activity activity) {
        this.activity = activity;
    }


    protected View makeControllerView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        barView = inflater.inflate(R.layout.top_bar, null);
        bindViews(barView);
        return barView;
    }

    private TextView titleView;

    private void bindViews(View view) {
        titleView = view.findViewById(R.id.txttitle);
        batteryView = view.findViewById(R.id.txtbattery);
        timeView = view.findViewById(R.id.txttime);
        // Sets the clock at once because ACTION_TIME_TICK arrives only at the next minute
        // boundary.
        timeView.setText(timeFormat.format(new Date()));

        timeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                    timeView.setText(timeFormat.format(new Date()));
                }
            }
        };

        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The level extra defaults to 0 when absent and is shown raw with a percent sign.
                int level = intent.getIntExtra("level", 0);
                Log.d("battery ", String.valueOf(level));
                batteryView.setText(String.valueOf(level) + "%");
            }
        };
        // Registration is on the activity, so activity must be set here, and unregisterReceivers
        // must run before the activity is destroyed.
        activity.registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        // BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level right
        // after registering.
        activity.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private PlaybackController.PlayerControl mediaPlayer;
    private PlaybackController bottomBar;
    public void setBottomBar(PlaybackController bottomBar) {
        this.bottomBar = bottomBar;
    }
    private Context context;

    /**
     * Returns false so the children still get the touch. Every touch re-arms both bars for 3 s;
     * setBottomBar must have been called first.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Keeps the top bar up for 3 s, then does the same for the bottom bar through
        // setBottomBar's reference.
        showWithTimeout(3000);
        bottomBar.showAutoHide();
        PlayerOverlay.controlsShown = true;
        return false;
    }
    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Shows the bar with the standard 3 s auto-hide; PlaybackController calls this whenever it
     * shows itself.
     */
    public void showAutoHide() {
        showWithTimeout(3000);
    }

    /**
     * Adds the bar at the top of the anchor once, then restarts the hide countdown; a timeout of 0
     * leaves any pending hide in place.
     */
    public void showWithTimeout(int timeout) {
        if (!attached && anchor != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP
            );
            anchor.addView(this, params);
            attached = true;
        }
        hideHandler.sendEmptyMessage(2);
        Message msg = hideHandler.obtainMessage(1);
        if (timeout != 0) {
            hideHandler.removeMessages(1);
            hideHandler.sendMessageDelayed(msg, timeout);
        }
    }

    /**
     * titleView exists only after setAnchorView has inflated the bar.
     */
    public void setTitleText(String text) {
         titleView.setText(text);
    }

    /**
     * Ems sets the title width in multiples of the font size; the controller passes 10 in portrait
     * and 20 in landscape.
     */
    public void setTitleEms(int ems) {
        titleView.setEms(ems);
    }
    /**
     * Only detaches the view; both receivers stay registered and keep updating the hidden text.
     */
    public void hide() {
        if (anchor != null) {
            try {
                anchor.removeView(this);
                hideHandler.removeMessages(2);
            } catch (IllegalArgumentException ex) {
                Log.w("MediaController", "already removed");
            }
            attached = false;
        }
    }

    /**
     * The fields are cleared once unregistered, so a second call does nothing.
     */
    public void unregisterReceivers(){
        if (timeReceiver != null)
            activity.unregisterReceiver(timeReceiver);
        if (batteryReceiver != null)
            activity.unregisterReceiver(batteryReceiver);
        timeReceiver = null;
        batteryReceiver = null;
    }
}
