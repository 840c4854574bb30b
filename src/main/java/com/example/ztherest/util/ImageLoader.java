/*
 * Loads images into views with Picasso, escaping spaces in URLs as %20. Overloads take a View or
 * an Activity for context and use a default or a given placeholder. The cached variants first look
 * for a nonempty local copy at downloadPath/artist/album/fileName on external storage, then in the
 * app's private "zim" directory, and only then fall back to the remote URL. The notification
 * variant does the same for an image inside a posted notification.
 */
package com.example.ztherest.util;

import android.app.Activity;
import android.app.Notification;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.app.zimare.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.example.ztherest.AppConfig;
import com.example.ztherest.MediaHolder;

import java.io.File;

public class ImageLoader {
	public static void loadImage(View view,ImageView imgView,String url){
		// Only spaces are escaped; every other character in the URL passes through as given.
		url = url.replaceAll(" ", "%20");
		Picasso.with(view.getContext()).load(url).placeholder(R.drawable.list_album_art2).fit().into(imgView);
	}
	/**
	 * Runs the load on the handler's thread. The url is relative and gets AppConfig.siteUrl
	 * prepended, and scale chooses whether the image is fitted to the view.
	 */
	public static void loadImageDeferred(final Handler mainHandler,final ImageView imgView,final String url,final boolean scale){
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				RequestCreator request = Picasso.with(imgView.getContext()).load(AppConfig.siteUrl+url.replaceAll(" ", "%20"));
				(scale ? request.fit() : request).into(imgView);
			}
		});
	}
	
	public static void loadImageWithPlaceholder(View view,ImageView imgView,int resId,String url){
		url = url.replaceAll(" ", "%20");
		Picasso.with(view.getContext()).load(url).placeholder(resId).fit().into(imgView);
	}
	
	public static void loadImage(final Activity activity,ImageView imgView,String url){
		url = url.replaceAll(" ", "%20");
		Picasso.with(activity).load(url).fit().placeholder(R.drawable.list_album_art2).into(imgView);
	}
	public static void loadImageWithPlaceholder(final Activity activity,ImageView imgView,int resId,String url){
		url = url.replaceAll(" ", "%20");
		Picasso.with(activity).load(url).fit().placeholder(resId).into(imgView);
	}
	/**
	 * A null activity is replaced by MediaHolder.context only for resolving the private directory;
	 * Picasso still receives the activity argument. Any exception is printed and swallowed.
	 */
	public static void loadCachedImage(Activity activity,ImageView imgView,int resId,String url,String artist,String album,String fileName){
		try{
			Activity dirActivity = activity;
			if(dirActivity==null)
				dirActivity = MediaHolder.context;
			
			File externalImage = new File(Environment.getExternalStorageDirectory(),AppConfig.downloadPath+"/"+artist+"/"+album+"/"+fileName);
			File internalImage = new File(dirActivity.getDir("zim", Activity.MODE_PRIVATE),AppConfig.downloadPath+"/"+artist+"/"+album+"/"+fileName);
			// A file that exists but is empty counts as absent, so the next source is tried.
			if(externalImage.exists() && externalImage.length()>0){
				Picasso.with(activity).load(externalImage).fit().placeholder(resId).into(imgView);
			}else{//check internal...
				if(internalImage.exists() && internalImage.length()>0){
					Picasso.with(activity).load(internalImage).fit().placeholder(resId).into(imgView);
				}else{
					url = url.replaceAll(" ", "%20");
					Picasso.with(activity).load(url).fit().placeholder(resId).into(imgView);
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public static void loadNotificationImage(Activity activity,int placeholder,String remoteUrl,String artist,String album,String fileName,RemoteViews remoteView,Notification notification,int notificationId,int remoteViewId){
		// Picasso takes no placeholder for remote views: the view shows it until the image arrives
		remoteView.setImageViewResource(remoteViewId, placeholder);
		File externalImage = new File(Environment.getExternalStorageDirectory(),AppConfig.downloadPath+"/"+artist+"/"+album+"/"+fileName);
		File internalImage = new File(activity.getDir("zim", Activity.MODE_PRIVATE),AppConfig.downloadPath+"/"+artist+"/"+album+"/"+fileName);
		if(externalImage.exists() && externalImage.length()>0){
			// Picasso sets the bitmap on remoteViewId and re-posts the notification under
			// notificationId once loading finishes.
			Picasso.with(activity).load(externalImage).into(remoteView, remoteViewId, notificationId, notification);
		}else{//check internal...
			if(internalImage.exists() && internalImage.length()>0){
				Picasso.with(activity).load(internalImage).into(remoteView, remoteViewId, notificationId, notification);
				
			}else{
				remoteUrl = remoteUrl.replaceAll(" ", "%20");
				Picasso.with(activity).load(remoteUrl).into(remoteView, remoteViewId, notificationId, notification);
			}
		}
	}

	
	
}
