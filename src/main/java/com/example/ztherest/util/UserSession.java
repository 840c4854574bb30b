/*
 * Holds the logged-in member's session and Facebook profile in static fields and persists them
 * through PrefsHelper under fixed keys. saveSession and loadSession call PrefsHelper.init first
 * and do nothing if it fails. The Facebook methods skip init and rely on an earlier call.
 */
package com.example.ztherest.util;

import android.app.Activity;

import com.example.ztherest.PrefsHelper;

public class UserSession {
	public static int isSet = 0;
	public static String memberId = "";
	public static String email = "";
	public static String username = "";
	public static int lastSyncVersion = -1;
	public static boolean loggedOut = true;
	
	//FB info
	public static String fbPicture = "";
	public static String fbName = "";
	public static String fbGender = "";
	public static String fbBirthday = "";
	public static Boolean loggedInFacebook = false;
	
	public static void saveFacebookInfo(){
		PrefsHelper.putString("FB_PIC", fbPicture);
		PrefsHelper.putString("FB_NAME", fbName);
		PrefsHelper.putString("FB_GENDER", fbGender);
		PrefsHelper.putString("FB_BDAY", fbBirthday);
	}
	
	
	/**
	 * Persists six fields. lastSyncVersion is not stored, and the Facebook fields are saved only
	 * through saveFacebookInfo.
	 */
	public static void saveSession(Activity act){
		PrefsHelper.init(act);
		if(PrefsHelper.initialized){
			PrefsHelper.putString("ID", memberId);
			PrefsHelper.putInt("IS_SET", isSet);
			PrefsHelper.putString("email", email);
			PrefsHelper.putString("username", username);
			PrefsHelper.putBoolean("loggedout", loggedOut);
			PrefsHelper.putBoolean("loggedinfb", loggedInFacebook);
			
		}
	}
	/**
	 * Overwrites the statics with the stored values; what a missing key yields depends on
	 * PrefsHelper.
	 */
	public static void loadSession(Activity act){
		PrefsHelper.init(act);
		if(PrefsHelper.initialized){
			memberId = PrefsHelper.getString("ID");
			isSet = PrefsHelper.getInt("IS_SET");
			email = PrefsHelper.getString("email");
			username = PrefsHelper.getString("username");
			loggedOut = PrefsHelper.getBoolean("loggedout");
			loggedInFacebook = PrefsHelper.getBoolean("loggedinfb");
			
		}
		
	}
	public static void loadFacebookInfo(){
		fbPicture= PrefsHelper.getString("FB_PIC");
		fbName = PrefsHelper.getString("FB_NAME");
		fbGender = PrefsHelper.getString("FB_GENDER");
		fbBirthday = PrefsHelper.getString("FB_BDAY");

	}
	
	
}
