/*
 * Wraps a single private SharedPreferences file named "pref" in static getters and setters. init
 * must run before any getter or setter, because each one dereferences the static prefs field and
 * throws NullPointerException while it is null. Each setter commits synchronously.
 */
package com.example.ztherest;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static helper for reading and writing values in SharedPreferences
 *
 */
public class PrefsHelper {

	
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor editor;
	
	
	public static boolean initialized = false;
	

	/**
	 * initialise prefs
	 */
	public static void init (Activity act){
		prefs = act.getSharedPreferences("pref", Context.MODE_PRIVATE);	
		initialized = true;
		
	}
	
	
	/**
	 * getters
	 */
	
	public static int getInt (String key){
		
		// Missing keys read as -1 here, 0 from getLong, -1 from getLongOrMinusOne, the string "-1"
		// from getString and false from getBoolean.
		return prefs.getInt(key, -1);
	}
	
	public static long getLong (String key){
		
		return prefs.getLong(key, 0);
	}
	
	public static long getLongOrMinusOne (String key){
		
		return prefs.getLong(key, -1);
	}
	
	public static String getString (String key){
		
		return prefs.getString(key, "-1");
	}
	
	public static boolean getBoolean (String key){
		
		return prefs.getBoolean(key, false);
	}
	
	/**
	 * setters
	 */	
	
	
	public static void putInt (String key, int value){
		// A fresh editor is taken from prefs on every write; the static editor field only holds
		// the most recent one.
		editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
		
	}
	
	public static void putBoolean (String key, boolean value){
		
		editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public static void putString (String key, String value){
		
		editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static void putLong (String key, long value){
		
		editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
}
