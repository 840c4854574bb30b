/*
 * Wraps one shared SQLite database in static methods for raw SQL, inserts and row counts. It also
 * converts between cursors, flat value lists and rows of name-value pairs. open must run before
 * any other call, because every query goes through the static database field it sets. Server data
 * arrives as flat value lists that splitIntoRows groups into rows, and insertAll writes them with
 * replace-on-conflict. Queries come back as rows through cursorToRows, which closes the cursor,
 * and cleanOrphans prunes the media tables down to what the download table still references.
 */
package com.example.d.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DatabaseManager {
	
	/**
	 * Set by the first open call and shared by every static method.
	 */
	private static SQLiteDatabase database;
	private static DbOpenHelper helper;
	 
	public static void open(Context context) {
		// Later calls return without effect, so the helper keeps the first context passed.
		if(helper == null){
			helper = new DbOpenHelper(context);
			database = helper.getWritableDatabase();
		}
	}
	
	public static DbOpenHelper getHelper() {
		return helper;
	}
	
	public static void execute(String query){
		database.execSQL(query);
	}
	
	/**
	 * The caller must close the returned cursor; queryRows does this through cursorToRows.
	 */
	public static Cursor query(String query){
		return database.rawQuery(query, null);
	}
	
	public static ArrayList<ArrayList<NameValuePair>> queryRows(String query){
		return cursorToRows(query(query));
	}
	
	/*
	 * INERTS ATTRIBUTE-VALUE PAIR(S) INTO A TABLE
	 */
	public static void insertRow(ArrayList<NameValuePair> keysAndValues, String databaseTable){
		ContentValues initialValues = new ContentValues();
		for(int i = 0; i < keysAndValues.size(); i++){
			NameValuePair nameValuePair = keysAndValues.get(i);
	        initialValues.put(nameValuePair.getName(),nameValuePair.getValue());
		}
		// CONFLICT_REPLACE deletes any existing row with the same primary key or unique value
		// before inserting this one, so repeated syncs update rows instead of failing.
		database.insertWithOnConflict(databaseTable, null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/*
	 * INSERTS A ROW OF RECORDS INTO A TABLE
	 */
	public static void insertValues(ArrayList<NameValuePair> values, String [] keys, String table){
		// Keys and values are matched by position, and the table and key names go into the SQL
		// text as given.
		String query = "INSERT INTO "+ table + " (";
		for(String key : keys){
			query += key + ",";
		}
		StringBuilder sb = new StringBuilder(query);
		// Removes the trailing comma, so "INSERT INTO t (a,b," becomes "INSERT INTO t (a,b".
		sb.deleteCharAt(sb.length()-1);
		query = sb.toString();
		query += ") VALUES (";
		// values are bound as parameters instead of being quoted into the SQL
		Object[] bindArgs = new Object[values.size()];
		for(int i = 0; i < values.size(); i++){
			query += "?,";
			bindArgs[i] = values.get(i).getValue();
		}
		sb = new StringBuilder(query);
		sb.deleteCharAt(sb.length()-1);
		query = sb.toString();
		query += ")";
		
		Log.d("query is", query);
		
		database.execSQL(query, bindArgs);
	}
	
	public static void insertAll(ArrayList<ArrayList<NameValuePair>> nested, String databaseTable){
		try{
			// Rows inserted before a failure stay in the table, because no transaction surrounds
			// the loop.
			for(int index = 0; index < nested.size(); index++){				
				ArrayList<NameValuePair> keysAndValues = nested.get(index);
				insertRow(keysAndValues, databaseTable);		
			}
		}catch(Exception e){
			// stop inserting on the first failure
		}
	}
	
	public static int countRows(String query){
		// Runs the full query only to count it: getCount is the number of rows it returns.
		Cursor cursor = database.rawQuery(query, null);
		int count = cursor.getCount();
		if (!cursor.isClosed()) {
		    cursor.close();
		}
		return count;
	}
	
	/*
	 * COMPOSES ROWS CONTAINING RECORDS FROM VALUES AND KEYS ARRAYS
	 */
	public static ArrayList<ArrayList<NameValuePair>> splitIntoRows(
			ArrayList<String> attribValues, String[] attribs){
		
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
		
		ArrayList<ArrayList<NameValuePair>> rows = new ArrayList<ArrayList<NameValuePair>>();
		
		// The last row is added even when it is short, and an empty value list yields one empty
		// row. A null list or an empty names array throws, which is caught, and an empty list is
		// returned.
		try{
			for(int i = 0; i < attribValues.size(); i++){
				// A new row starts every attribs.length values, named by position, so 11 values
				// with 9 names give one row of 9 pairs and one of 2.
				if(i%(attribs.length) == 0){
					if(data.size() != 0){
						// add current array to rows
						rows.add(data);
						// clear the array
						data = new ArrayList<NameValuePair>();
					}	
				}
				data.add(new BasicNameValuePair(attribs[i%(attribs.length)], attribValues.get(i)));
			}
			// add the final array to rows
			rows.add(data);
		}catch (Exception e) {
			e.printStackTrace();
		}	
		
		return rows;
	}
	
	/*
	 * RETURNS AN ARRAY OF ROWS CONTAINING ARRAYLISTS OF NAMED VALUE PAIRS
	 */
	private static ArrayList<ArrayList<NameValuePair>> cursorToRows(Cursor cursor){
		ArrayList<ArrayList<NameValuePair>> result = new ArrayList<ArrayList<NameValuePair>>();
		ArrayList<NameValuePair> row = new ArrayList<NameValuePair>();
		
		// Each row lists every column as a name-value pair, with the value read as a string.
		if (cursor != null && cursor.getCount() > 0) {
		    cursor.moveToFirst();
		    Log.d("curr", String.valueOf(cursor.getCount()));
		    do{ 
		        for(int i = 0; i< cursor.getColumnCount();i++){
		            // add attribute value pairs to row array
		        	row.add(new BasicNameValuePair(cursor.getColumnName(i), cursor.getString(i)));	
		        }
		        result.add(row); // add row to result list
		        row = new ArrayList<NameValuePair>(); // create new array for subsequent values
		    } while (cursor.moveToNext());
		}
		if (!cursor.isClosed()) {
	        cursor.close();
	    }
		return result;
	}
	
	/*
	 * REMOVES MEDIA RECORDS NOT BACKED BY A DOWNLOAD, LOGGING ROW COUNTS BEFORE AND AFTER
	 */
	public static void cleanOrphans(){
		Log.d("PERFORMERS BEFORE", countRows("select * from performers")+" rows");
		Log.d("MEDIA DETAILS BEFORE", countRows("select * from media_details")+" rows");
		Log.d("MEDIA LOCATION BEFORE", countRows("select * from media_location")+" rows");
		
		// Order matters: locations are pruned against downloads, then details against the
		// locations left, then performers against the details left. Any other order would keep
		// rows whose child rows are removed only later.
		execute("delete from media_location where file not in (select file from download)");
		execute("delete from media_details where content_id not in (select content_id from media_location)");
		execute("delete from performers where person_id not in (select person_id from media_details)");
	
		Log.d("PERFORMERS LEFT", countRows("select * from performers")+" rows");
		Log.d("MEDIA DETAILS LEFT", countRows("select * from media_details")+" rows");
		Log.d("MEDIA LOCATION LEFT", countRows("select * from media_location")+" rows");
	}

}
