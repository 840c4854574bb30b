package com.example.ztherest.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.example.d.database.DatabaseManager;
import com.example.ztherest.AppConfig;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class MediaDownloader {
	private Context context;
	private String url;
	private String relativePath;
	private String contentId;
	public static int TYPE_SINGLE = 0;
	public static int TYPE_ALBUM = 1;
	
	public MediaDownloader(Context context, String contentId){
		this.contentId = contentId;
		this.context = context;
	}

	private static String escape(String value){
		return value == null ? null : value.replace("'", "''");
	}
	
	public void startDownload(int albumOrSingle){
		DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		ArrayList<ArrayList<NameValuePair>> files = null;
		String imgPath = "";
		if(albumOrSingle == TYPE_ALBUM){
			files = DatabaseManager.queryRows("select file from media_location where content_id='"+escape(contentId)+"'");
			imgPath = DatabaseManager.queryRows("select pic from media_details where content_id='"+escape(contentId)+"'").get(0).get(0).getValue();
		}else{
			files = DatabaseManager.queryRows("select file from media_location where location_id='"+escape(contentId)+"'");
			imgPath = DatabaseManager.queryRows("select pic from media_details where content_id=(select content_id from media_location where location_id='"+escape(contentId)+"')").get(0).get(0).getValue();
		}
		if(!new File(Environment.getExternalStorageDirectory().getPath()+AppConfig.downloadPath+imgPath).exists()){
			DownloadManager.Request r1 = new DownloadManager.Request(Uri.parse(AppConfig.siteUrl+imgPath));
			r1.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
			r1.setAllowedOverRoaming(false);
			Log.d("FILE", Environment.getExternalStorageDirectory().getPath()+relativePath);
			r1.setShowRunningNotification(false);
			File image = new File(Environment.getExternalStorageDirectory().getPath()+AppConfig.downloadPath+imgPath);
			File parentP = new File(image.getParent());
			if(!parentP.exists())
				parentP.mkdirs();
			r1.setDestinationUri(Uri.fromFile(image));
			r1.setVisibleInDownloadsUi(false);
			ParamList.addParam(manager.enqueue(r1), imgPath);
			Log.d("DOWNLOAD","DOWNLOADING IMAGE");
		}
		for(ArrayList<NameValuePair> p : files){
			if(DatabaseManager.countRows("select file from download where file='"+escape(p.get(0).getValue())+"'") <= 0){
				String sUrl = p.get(0).getValue();
				url = AppConfig.siteUrl+sUrl;
				relativePath = AppConfig.downloadPath+sUrl;
				Uri dUrl = Uri.parse(url);
				DownloadManager.Request r = new DownloadManager.Request(dUrl);
				r.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
				r.setAllowedOverRoaming(false);
				Log.d("FILE", Environment.getExternalStorageDirectory().getPath()+relativePath);
				r.setShowRunningNotification(false);
				File file = new File(Environment.getExternalStorageDirectory().getPath()+AppConfig.downloadPath+sUrl);
				File parent = new File(file.getParent());
				if(!parent.exists())
					parent.mkdirs();
				r.setDestinationUri(Uri.fromFile(file));
				r.setVisibleInDownloadsUi(false);
				long refrenceId = manager.enqueue(r);
				String type = albumOrSingle == TYPE_ALBUM?"album":"single";
				if(DatabaseManager.countRows("select * from download where file='"+escape(p.get(0).getValue())+"'") > 0){
					DatabaseManager.execute("update download set id='"+escape(contentId)+"',reference='"+refrenceId+"' where file='"+escape(p.get(0).getValue())+"'");
				}else{
					DatabaseManager.getHelper().getWritableDatabase().execSQL("insert into download('id','file','item_type','reference','status','is_free') values " +
							"('"+escape(contentId)+"','"+escape(p.get(0).getValue())+"','"+type+"','"+refrenceId+"','downloading',(select free from media_details where content_id=(select content_id from media_location where file=?)))", new Object[]{p.get(0).getValue()});
				}
				Log.d("DOWNLOAD STARTED", refrenceId+"");
			}
		}
	}
}
