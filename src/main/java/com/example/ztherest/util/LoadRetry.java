package com.example.ztherest.util;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * The retry of a screen's empty or failed load: the load runs again after a pause, and only while
 * its fragment is still added, so that a screen with nothing to show, or one left, asks no more.
 */
public class LoadRetry {

	/**
	 * Pause before a retry, in milliseconds (5 s).
	 */
	public static final int DELAY = 5000;

	public static void later(final Fragment fragment, View view, final Runnable load) {
		view.postDelayed(new Runnable() {
			public void run() {
				// Checked when the pause ends, not when it is posted, so a fragment removed
				// meanwhile starts no load.
				if(fragment.isAdded())
					load.run();
			}
		}, DELAY);
	}
}
