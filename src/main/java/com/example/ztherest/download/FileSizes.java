/*
 * Returns the Content-Length a URL reports: -1 when the server sends none, or 0 when opening the
 * connection throws an IOException.
 */
package com.example.ztherest.download;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileSizes {
	public static long getFileSize(URL url){
		long size = 0;
		try {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			size = connection.getContentLength();
			connection.disconnect();
		} catch (IOException e) {
			Log.d("DOWNLOAD",e.toString());
			e.printStackTrace();
		}
		return size;
	}
}
