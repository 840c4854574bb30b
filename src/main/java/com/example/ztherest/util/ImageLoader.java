package com.example.ztherest.util;

import android.app.Activity;
import android.app.Notification;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.app.zimare.R;
import com.c.a.r;
import com.example.ztherest.AppConfig;
import com.example.ztherest.MediaHolder;

import java.io.File;

public class ImageLoader {
	public static void loadImage(View view,ImageView imgView,String url){
		url = url.replaceAll(" ", "%20");
		r.a(view.getContext()).a(url).a(R.drawable.list_album_art2).a().a(imgView);
	}
	public static void loadImageDeferred(final Handler mainHandler,final ImageView imgView,final String url,final boolean scale){
	}
	
	public static void loadImageWithPlaceholder(View view,ImageView imgView,int resId,String url){
		url = url.replaceAll(" ", "%20");
		r.a(view.getContext()).a(url).a(resId).a().a(imgView);
	}
	
	public static void loadImage(final Activity activity,ImageView imgView,String url){
		url = url.replaceAll(" ", "%20");
		r.a(activity).a(url).a().a(R.drawable.list_album_art2).a(imgView);
	}
	public static void loadImageWithPlaceholder(final Activity activity,ImageView imgView,int resId,String url){
		url = url.replaceAll(" ", "%20");
		r.a(activity).a(url).a().a(resId).a(imgView);
	}
	public static void loadCachedImage(Activity activity,ImageView imgView,int resId,String url,String type,String userId,String fileName){
		try{
			Activity innerAct = activity;
			if(innerAct==null)
				innerAct = MediaHolder.context;
			
			File imgPath = new File(Environment.getExternalStorageDirectory(),AppConfig.downloadPath+"/"+type+"/"+userId+"/"+fileName);
			File imgDir = new File(innerAct.getDir("zim", Activity.MODE_PRIVATE),AppConfig.downloadPath+"/"+type+"/"+userId+"/"+fileName);
			if(imgPath.exists() && imgPath.length()>0){
				r.a(activity).a(imgPath).a().a(resId).a(imgView);
			}else{//check internal...
				if(imgDir.exists() && imgDir.length()>0){
					r.a(activity).a(imgDir).a().a(resId).a(imgView);
				}else{
					url = url.replaceAll(" ", "%20");
					r.a(activity).a(url).a().a(resId).a(imgView);
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public static void loadNotificationImage(Activity activity,int placeholder,String remoteUrl,String category,String memberId,String filePath,RemoteViews remoteView,Notification notification,int notificationId,int remoteViewId){
		final Activity innerAct = activity;
		File imgPath = new File(Environment.getExternalStorageDirectory(),AppConfig.downloadPath+"/"+category+"/"+memberId+"/"+filePath);
		File imgDir = new File(innerAct.getDir("zim", Activity.MODE_PRIVATE),AppConfig.downloadPath+"/"+category+"/"+memberId+"/"+filePath);
		if(imgPath.exists() && imgPath.length()>0){
			r.a(activity).a(imgPath).a(placeholder).a(remoteView, remoteViewId, notificationId, notification);
		}else{//check internal...
			if(imgDir.exists() && imgDir.length()>0){
				r.a(activity).a(imgDir).a(placeholder).a(remoteView, remoteViewId, notificationId, notification);
				
			}else{
				remoteUrl = remoteUrl.replaceAll(" ", "%20");
				r.a(activity).a(remoteUrl).a(placeholder).a(remoteView, remoteViewId, notificationId, notification);
			}
		}
	}

	
	
}
