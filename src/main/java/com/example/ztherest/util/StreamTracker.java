package com.example.ztherest.util;

import android.util.Log;

import com.example.d.database.HttpHelper;
import com.example.ztherest.AppConfig;

public class StreamTracker {
	//reports a stream of the given location to the server
	public static void notifyStream(final String locationId){
		//send locationId to server, along with mem_id
		Log.d("VALS",locationId);
		// Fire and forget: the request runs off the caller's thread and failures are ignored, so a
		// stream may go unreported.
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				String dataURL = AppConfig.baseUrl + "JSON/newstream.php?loc_id="+locationId+"&mem_id="+UserSession.memberId;
				try{
					HttpHelper.postRequest(dataURL, null);
				}catch(Exception e){}
				
			}
		});
		
		t.start();
		
	}
}
