/*
 * Queues album art and track files for an album or a single track with Android's DownloadManager,
 * and records each queued track in the download table as 'downloading' so that DownloadService can
 * process it. For an album, contentId is a content id and all of its media_location files are
 * taken. For a single, contentId is a location id. The art is queued only when it is not yet on
 * external storage.
 */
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
	/**
	 * Values for startDownload's argument. Any value other than TYPE_ALBUM is treated as a single.
	 */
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
			// get(0) requires a media_details row for the content. Without one this throws.
			imgPath = DatabaseManager.queryRows("select pic from media_details where content_id='"+escape(contentId)+"'").get(0).get(0).getValue();
		}else{
			files = DatabaseManager.queryRows("select file from media_location where location_id='"+escape(contentId)+"'");
			imgPath = DatabaseManager.queryRows("select pic from media_details where content_id=(select content_id from media_location where location_id='"+escape(contentId)+"')").get(0).get(0).getValue();
		}
		// Paths are joined by plain concatenation, so the stored path must start with '/' or
		// downloadPath must end with one.
		if(!new File(Environment.getExternalStorageDirectory().getPath()+AppConfig.downloadPath+imgPath).exists()){
			DownloadManager.Request imageRequest = new DownloadManager.Request(Uri.parse(AppConfig.siteUrl+imgPath));
			// Mobile or Wi-Fi is allowed but roaming is not, with no running notification and
			// hidden from the downloads UI. The track requests below use the same settings.
			imageRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
			imageRequest.setAllowedOverRoaming(false);
			Log.d("FILE", Environment.getExternalStorageDirectory().getPath()+relativePath);
			imageRequest.setShowRunningNotification(false);
			File image = new File(Environment.getExternalStorageDirectory().getPath()+AppConfig.downloadPath+imgPath);
			File imageDir = new File(image.getParent());
			if(!imageDir.exists())
				imageDir.mkdirs();
			imageRequest.setDestinationUri(Uri.fromFile(image));
			imageRequest.setVisibleInDownloadsUi(false);
			// Maps the DownloadManager id to the image path in ParamList.
			ParamList.addParam(manager.enqueue(imageRequest), imgPath);
			Log.d("DOWNLOAD","DOWNLOADING IMAGE");
		}
		for(ArrayList<NameValuePair> row : files){
			// Only files with no download row yet are queued, so a repeated call for the same
			// content adds no duplicates.
			if(DatabaseManager.countRows("select file from download where file='"+escape(row.get(0).getValue())+"'") <= 0){
				String filePath = row.get(0).getValue();
				url = AppConfig.siteUrl+filePath;
				relativePath = AppConfig.downloadPath+filePath;
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
				request.setAllowedOverRoaming(false);
				Log.d("FILE", Environment.getExternalStorageDirectory().getPath()+relativePath);
				request.setShowRunningNotification(false);
				File file = new File(Environment.getExternalStorageDirectory().getPath()+AppConfig.downloadPath+filePath);
				File songDir = new File(file.getParent());
				if(!songDir.exists())
					songDir.mkdirs();
				request.setDestinationUri(Uri.fromFile(file));
				request.setVisibleInDownloadsUi(false);
				// The id returned by enqueue is stored as the row's reference.
				long referenceId = manager.enqueue(request);
				String type = albumOrSingle == TYPE_ALBUM?"album":"single";
				if(DatabaseManager.countRows("select * from download where file='"+escape(row.get(0).getValue())+"'") > 0){
					DatabaseManager.execute("update download set id='"+escape(contentId)+"',reference='"+referenceId+"' where file='"+escape(row.get(0).getValue())+"'");
				}else{
					// is_free is copied from media_details.free through the file's media_location
					// row. The file path is bound as a parameter only for that subquery.
					DatabaseManager.getHelper().getWritableDatabase().execSQL("insert into download('id','file','item_type','reference','status','is_free') values " +
							"('"+escape(contentId)+"','"+escape(row.get(0).getValue())+"','"+type+"','"+referenceId+"','downloading',(select free from media_details where content_id=(select content_id from media_location where file=?)))", new Object[]{row.get(0).getValue()});
				}
				Log.d("DOWNLOAD STARTED", referenceId+"");
			}
		}
	}
}
