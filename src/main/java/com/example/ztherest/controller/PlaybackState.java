/*
 * Holds process-wide static state that screens share: the video view, media path, playlist with
 * its current index, and a controller-shown flag.
 */
package com.example.ztherest.controller;

import android.widget.VideoView;

import com.example.ztherest.Song;

import java.util.ArrayList;

public class PlaybackState {
    public static VideoView sharedVideoView = null;
    public static String mediaPath = null;
    public static int currentIndex;

    public static boolean isControllerShown = false;
    public static ArrayList<Song> playlist = null;
}
