/*
 * Downloads one URL to a local file. It first checks, through FileSizes, that the reported size is
 * below the free space StorageInfo reports. It adds one progress unit to ProgressTracker for each
 * buffer read. It returns HTTP_OK (200) on success, -1 when the resource is missing or its stream
 * cannot be opened, and 0 when space is short or another error occurs.
 */
package com.example.ztherest.download;

import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileFetcher {

	boolean active = true;

	public void cancel(){
		// Downloads run to completion; nothing is interrupted here
	}
	
	public int downloadFile(String fileUrl, String targetPath){
		URL url;
		try {
			Log.d("DOWNLOAD LINK",fileUrl);
			url = new URL(fileUrl);
			StorageInfo.refresh();
			// An unknown size of -1 is below any non-negative free byte count, so it passes this
			// check.
			if(FileSizes.getFileSize(url) < StorageInfo.freeBytes){
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				File file = new File(targetPath);
				connection.connect();
				// The output file is created before the response stream is opened, so the failure
				// paths below must close it.
				FileOutputStream output = new FileOutputStream(file);
				InputStream input;
				try{
					input = connection.getInputStream();
				}catch(EOFException eofe){
					Log.d("DOWNLOAD ERR", "EOF FOR LINK "+fileUrl);
					eofe.printStackTrace();
					output.close();
					file.delete();
					connection.disconnect();
					return -1;
				}catch(FileNotFoundException fnfe){
					Log.d("DOWNLOAD ERR", "FILE NOT FOUND FOR LINK "+fileUrl);
					fnfe.printStackTrace();
					output.close();
					file.delete();
					connection.disconnect();
					return -1;
				}catch(Exception e){
					Log.d("DOWNLOAD ERR", "FILE NOT FOUND FOR LINK "+fileUrl);
					e.printStackTrace();
					output.close();
					connection.disconnect();
					return -1;
				}
				int fileLength = connection.getContentLength();
				byte []buffer = new byte[1024];
				int downloaded = 0;
				int len = 0;
				// read returns -1 at the end of the stream, which stops the loop. The value 0
				// cannot occur for a non-empty buffer.
				while((len = input.read(buffer)) > 0){
					output.write(buffer, 0, len);
					downloaded += len;
					// Reads can return fewer than 1024 bytes, so the count of units can exceed the
					// file's size in kilobytes.
					ProgressTracker.addProgress(1);
				}
				output.close();
				input.close();
				connection.disconnect();
				Log.d("DOWNLOAD","DOWNLOAD SUCCESSFUL");
				return HttpURLConnection.HTTP_OK;
			}else{
				Log.d("DOWNLOAD","FILE SIZE EXCEEDS SDCARD");
				// DownloadService reads this flag after the call returns 0.
				DownloadService.sizeExceeded = true;
				return 0;
			}
		} catch(FileNotFoundException e){
			return -1;
		}catch(Exception err){
			err.printStackTrace();
			return 0;
		}
	}
}
