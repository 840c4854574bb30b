/*
 * Collects key-value pairs in one shared static list, each numeric key stored as its decimal
 * string.
 */
package com.example.ztherest.download;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class ParamList {
   private static ArrayList<BasicNameValuePair> params = new ArrayList<>();

   public static void addParam(long key, String value) {
      params.add(new BasicNameValuePair(String.valueOf(key), value));
   }
}
