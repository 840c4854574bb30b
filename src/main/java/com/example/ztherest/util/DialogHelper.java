/*
 * Builds untitled, non-cancelable dialogs from app layouts: a message dialog that only its OK
 * button closes, and a processing dialog that is returned to the caller.
 */
package com.example.ztherest.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.app.zimare.R;

public class DialogHelper {
	public static void showMessageDialog(Activity activity,String message){
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.message_dialog_layout);
		dialog.setCancelable(false);
		TextView tv = (TextView)dialog.findViewById(R.id.txtmessage);
		tv.setText(message);
		
		Button btnOk = (Button)dialog.findViewById(R.id.btnok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
		dialog.show();
	}
	/**
	 * Back press can't close this dialog and no dismiss action is wired here, so the caller must
	 * keep the returned Dialog and dismiss it.
	 */
	public static Dialog showProcessingDialog(Activity activity,String message){
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.processing_dialog);
		dialog.setCancelable(false);
		TextView tv = (TextView)dialog.findViewById(R.id.txtmessage);
		tv.setText(message);
		
		dialog.show();
		return dialog;
	}
	
}
