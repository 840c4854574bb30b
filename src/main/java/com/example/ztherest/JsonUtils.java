/*
 * Turns a named JSON array into one string per element and splits delimited strings back into one
 * flat list. parseJsonAttributes reads the chosen fields of each element with optString and joins
 * them with '&'; splitAll breaks each string on a delimiter and gathers all parts in order.
 */
package com.example.ztherest;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	/**
	 * Returns one string per element of the array mainNodeName. It returns null on a parse error,
	 * or when attributes is null or empty.
	 */
	public static ArrayList<String> parseJsonAttributes(String json,String mainNodeName,String[] attributes){
		ArrayList<String> parsedList=null;
		ArrayList<String> listItems= new ArrayList<String>(); 
		  try {
		            JSONObject root = new JSONObject(json);
		           
		            
		            JSONArray array = root.getJSONArray(mainNodeName);
		        
		            
		            // An empty array gives an empty, non-null list as long as attributes are
		            // given.
		            int lenArray = array.length();
		            Log.w("mainnode",array.toString());
		            Log.w("length",String.valueOf(lenArray));
		            
		            if(attributes!=null && attributes.length>0){
		        
		            	Log.w("attr","passed");
		           
		        for(int jIndex = 0; jIndex < lenArray; jIndex++) {
		            JSONObject subObject = array.getJSONObject(jIndex);
		            
		            Log.w("childnode",subObject.toString());
		            Log.w("name",subObject.optString("name"));   
		            
		           
		            
		            String result="";
		           
		            
		            
		            // Join the requested attributes with '&'
		            for(int i=0;i<attributes.length;i++){
		            	 result+=subObject.optString(attributes[i])+ "&";
		            	
		            }
		            if(result=="" || result==null){
		            	return parsedList;
		            }else{
		           StringBuilder sb = new StringBuilder(result);
		           // Drops the trailing '&' left by the loop, so "7&Jo&" becomes "7&Jo".
		           sb.deleteCharAt(sb.length() - 1);
		           
		            
		            listItems.add(sb.toString());
		            }
		        }
		        
		        parsedList =listItems;
		        
		        }
		        
		     
		        
		   } catch (JSONException e) {
			   parsedList=null;
		  }
		  return parsedList;
	}

	/**
	 * Null input gives null. The delimiter is a regular expression as in String.split, and
	 * trailing empty parts are dropped, so "7&" gives only "7"; a field value holding '&' splits
	 * into two parts.
	 */
	public static ArrayList<String> splitAll(ArrayList<String> items,String delimiter) {
		
		ArrayList<String> data= new ArrayList<String>();
		if(items!=null){
			for(int i=0;i<items.size();i++){
				String[] parts=items.get(i).split(delimiter);
				for(int j=0;j<parts.length;j++){
					data.add(parts[j]);
				}
			}
			
		return data;
		}else{
			return null;
		}
	}
}
