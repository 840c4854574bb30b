package com.example.d.database;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpHelper {
	
	/**
	 * Returns the body as text, or null on any connection or read failure; a body always ends with
	 * a newline when non-empty.
	 */
	public static String postRequest(String postUrl, ArrayList<NameValuePair> params){
		
		InputStream inputStream = null;
	    String result = null;
	    
		try{
		    // create http client object and set its timeouts
		    HttpClient httpclient = new DefaultHttpClient();
		    HttpParams httpParams = httpclient.getParams();
		    // Both connect and socket-read waits are capped at 20000 ms, so a stalled server
		    // yields null after about 20 seconds.
		    HttpConnectionParams.setConnectionTimeout(httpParams, 20000); // 20 sec
		    HttpConnectionParams.setSoTimeout(httpParams, 20000); // 20 sec
		    HttpPost httppost = new HttpPost(postUrl);
		    if(params != null){
		        httppost.setEntity(new UrlEncodedFormEntity(params));
		    }
		    HttpResponse response = httpclient.execute(httppost);
		    HttpEntity entity = response.getEntity();
		    inputStream = entity.getContent();
		     
		     // convert response to string using String Builder
		    try {
		        // The site answers in UTF-8. The buffer size of 8 chars forces many small reads.
		        BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
		        StringBuilder sBuilder = new StringBuilder();
		 
		        String line = null;
		        while ((line = bReader.readLine()) != null) {
		            // readLine drops line terminators; each line gets "\n" appended, including the
		            // last.
		            sBuilder.append(line + "\n");
		        }
		 
		        result = sBuilder.toString();
		 
		    }catch(Exception e){
		        Log.e("error", "error in http converting response to string "+ e.toString());
		    }finally{
		        // closed on a read error too, which releases the connection
		        inputStream.close();
		    }
		}catch(Exception e){
		    Log.e("error", "error in http connetion "+ e.toString());
		}
		return result;
	}
	
}
