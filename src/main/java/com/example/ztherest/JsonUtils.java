package com.example.ztherest;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	/**
	 * Returns one string per element of the array mainNodeName. It returns null on a parse error,
	 * or when attr is null or empty.
	 */
	public static ArrayList<String> parseJsonAttributes(String jsonObj,String mainNodeName,String[] attr){
		ArrayList<String> parsedList=null;
		ArrayList<String> listItems= new ArrayList<String>(); 
		  try {
			  String jsonOb=jsonObj;
		            JSONObject jObj = new JSONObject(jsonOb);
		           
		            
		            JSONArray jT = jObj.getJSONArray(mainNodeName);
		        
		            
		            int lenArray = jT.length();
		            Log.w("mainnode",jT.toString());
		            Log.w("length",String.valueOf(lenArray));
		            
		            if(attr!=null && attr.length>0){
		        
		            	Log.w("attr","passed");
		           
		        for(int jIndex = 0; jIndex < lenArray; jIndex++) {
		            JSONObject subObject = jT.getJSONObject(jIndex);
		            
		            Log.w("childnode",subObject.toString());
		            Log.w("name",subObject.optString("name"));   
		            
		           
		            
		            // Missing attributes come back as "" from optString, so their slots stay
		            // empty. Example: id 3 with no name gives "3&".
		            String result="";
		           
		            
		            
		            // Join the requested attributes with '&'
		            for(int i=0;i<attr.length;i++){
		            	 result+=subObject.optString(attr[i])+ "&";
		            	
		            }
		            // After the loop the result always ends with '&', so this branch is never
		            // taken.
		            if(result=="" || result==null){
		            	return parsedList;
		            }else{
		           StringBuilder sb = new StringBuilder(result);
		           // This drops the trailing '&'. Example: attributes {"id","name"} with 3 and "a"
		           // give "3&a".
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
	 * The delimiter is a regular expression, as with String.split. A null list returns null, and
	 * trailing empty pieces are dropped.
	 */
	public static ArrayList<String> splitAll(ArrayList<String> items,String delimeter) {
		
		ArrayList<String> data= new ArrayList<String>();
		if(items!=null){
			for(int i=0;i<items.size();i++){
				String[] temp=items.get(i).split(delimeter);
				for(int j=0;j<temp.length;j++){
					data.add(temp[j]);
				}
			}
			
		return data;
		}else{
			return null;
		}
	}
}
