package com.example.ztherest;

import android.app.Activity;
import android.widget.TextView;

import com.app.zimare.R;

/**
 * Sets the title text shown in the main activity's content area
 *
 */
public class TitleHelper {


	/**
	 * setters for the Activity Title
	 */	
	public static void setTitle (Activity act, String title){
				
		// The view is looked up again on every call, so the activity's layout must contain this id
		// or setText throws.
		TextView titleView = (TextView)act.findViewById(R.id.activity_main_content_title);
		titleView.setText(title);	
	}
	
	
}
