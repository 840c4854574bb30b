/*
 * Tracks network reachability for an activity. A background thread polls ConnectivityManager every
 * two seconds, stores the result in the static isOnline flag, and posts UI updates that either
 * show the status bar with an offline message or collapse it. The layout helpers expect
 * linconnstatus inside a RelativeLayout, and txtconnmessage.
 */
package com.example.ztherest.util;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.zimare.R;

public class ConnectionStatus {
	public static boolean isOnline = false;
	/**
	 * Bound to the Looper of the thread that loads this class, so posts reach the UI thread only
	 * if the class is first used there.
	 */
	private static Handler mainHandler = new Handler();
	public static void startMonitoring(final Activity activity){
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Stops when the activity is destroyed or the sleep is interrupted; each pass
				// posts an update even when the state hasn't changed.
				while(!activity.isDestroyed()){
				//run in the background and update connection status until the activity is destroyed...default false
				ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
				final NetworkInfo activeNet = cm.getActiveNetworkInfo();
				if(activeNet==null){
					isOnline = false;
					mainHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Log.d("MELODIA","MELODIA OFFLINE 1");
							showStatusBar(activity);
							showOfflineMessage(activity, "Melodia is offline!");
							
						}
					});
				
					
				}else{
					isOnline = true;
					mainHandler.post(new Runnable() {
						
						@Override
						public void run() {
							hideStatusBar(activity);
							
						}
					});
				
				}
				try{
				Thread.sleep(2000);//monitor every 2 secs
				}catch(InterruptedException e){return;}
				}//end while
			}
		});
		
		t.start();
		
	}
	
	public static void showOfflineMessage(Activity activity,String message){
		TextView txtMessage = (TextView)activity.findViewById(R.id.txtconnmessage);
		txtMessage.setText(message);
	}
	
	public static void hideStatusBar(Activity activity){
		LinearLayout linStatus = (LinearLayout)activity.findViewById(R.id.linconnstatus);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)linStatus.getLayoutParams();
		lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		// INVISIBLE alone still reserves space, so the height is also set to zero to collapse the
		// bar.
		lp.height = 0;
		linStatus.setLayoutParams(lp);
		linStatus.setVisibility(View.INVISIBLE);
	}
	
	public static void showStatusBar(Activity activity){
		LinearLayout linStatus = (LinearLayout)activity.findViewById(R.id.linconnstatus);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)linStatus.getLayoutParams();
		lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		linStatus.setLayoutParams(lp);
		linStatus.setVisibility(View.VISIBLE);
	}
	
	
}
