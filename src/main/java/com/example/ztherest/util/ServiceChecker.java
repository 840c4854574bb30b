/*
 * Reports whether a service with the given class name is running, by scanning every entry that
 * ActivityManager returns.
 */
package com.example.ztherest.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;

public class ServiceChecker {
	private static String className = ServiceChecker.class.getName();
	public static boolean isServiceRunning(Activity activity,String serviceName){
		
		boolean isServiceFound = false;
		ActivityManager manager = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
	       for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	           // Compares against the fully qualified class name, so a simple name such as
	           // "MusicService" never matches.
	           if (service.service.getClassName().equals(serviceName)) {
	                isServiceFound = true;
	           }
	       }
	       return isServiceFound;
	}
}
