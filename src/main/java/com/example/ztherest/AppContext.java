package com.example.ztherest;

import android.content.ContentResolver;
import android.view.Window;

/**
 * Static holders of app-wide references shared between classes.
 */
public class AppContext {
	public static ContentResolver contentResolver;
	public static Window window;

	/**
	 * Public properties
	 */
	public static int maxRetries = 20;
}
