/*
 * Defines the local SQLite schema for cached performers, media, likes, playlists, downloads and
 * purchases, and rebuilds it when the version number changes. SQLiteOpenHelper calls onCreate for
 * a new database file and onUpgrade when the stored version is below DATABASE_VERSION. onUpgrade
 * drops every table and calls onCreate again, so all local rows are lost at each version bump. The
 * column names match the names that DatabaseManager and the sync code insert by.
 */
package com.example.d.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper extends SQLiteOpenHelper {
	
	/**
	 * Raising this number runs onUpgrade on existing installs, which wipes the local data.
	 */
	private static final int DATABASE_VERSION = 2;
	/**
	 * File name in the app's private database directory; changing it makes the app open a new,
	 * empty database and leaves the old file where it was.
	 */
	private static final String DATABASE_NAME = "zimdbnew.db";
	
	public DbOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs when the database file is first created; IF NOT EXISTS keeps each statement harmless if
	 * a table is already there.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		//PERFORMERS
		String createPerformers ="CREATE TABLE IF NOT EXISTS performers ( "    
				+"person_id integer primary key,"
				+"name text NOT NULL DEFAULT '0',"
				+"person_type text NOT NULL DEFAULT '0',"
				+"pic varchar(300) NOT NULL DEFAULT '0',"
				+"description varchar(500) DEFAULT '0',"
				+"contact varchar(500) DEFAULT '0',"
				+"albumnum int(3) DEFAULT '0')";
		
		// person_id is an INTEGER PRIMARY KEY and so an alias of the rowid; the server's id
		// becomes the key, and insertRow's replace overwrites a performer that has the same id.
		db.execSQL(createPerformers);
		
		//MEDIA DETAILS
		String createMediaDetails ="CREATE TABLE IF NOT EXISTS media_details ("
				+"content_id integer primary key,"
				+"person_id integer unsigned NOT NULL DEFAULT '0',"
				+"title varchar(50) NOT NULL DEFAULT '0',"
				+"category varchar(50) NOT NULL DEFAULT '0',"
				+"type varchar(50) NOT NULL DEFAULT '0',"
				+"isalbum varchar(10) NOT NULL DEFAULT '0' ,"
				+"pic varchar(300) DEFAULT '0',"
				+"upload_time datetime NOT NULL,"
				+"released_time datetime NOT NULL,"
				+"free varchar(4) NOT NULL DEFAULT 'no', "
				+"status varchar(15) NOT NULL DEFAULT '0',"
				
				+"CONSTRAINT FK_media_details_performers FOREIGN KEY (person_id) REFERENCES performers (person_id) ON DELETE CASCADE ON UPDATE CASCADE)";
		
		// upload_time and released_time are NOT NULL with no default, so a media row missing
		// either value is rejected.
		db.execSQL(createMediaDetails);
	
		//MEDIA LOCATION
		String createMediaLocation ="CREATE TABLE IF NOT EXISTS media_location ("
				+"location_id integer primary key autoincrement,"
				+"content_id integer unsigned NOT NULL DEFAULT '0',"
				+"person_id integer DEFAULT NULL ,"
				+"specific_title varchar(50) NOT NULL,"
				+"duration int(11) NOT NULL,"
				+"file varchar(300) NOT NULL,"
				+"likes int(11) NOT NULL DEFAULT '0',"
				+"shares int(11) NOT NULL DEFAULT '0',"
				+"playes int(10) NOT NULL DEFAULT '0', CONSTRAINT FK_media_location_performers "
				+"FOREIGN KEY (person_id) REFERENCES performers (person_id) ON DELETE CASCADE ON UPDATE CASCADE,"
					
						+"CONSTRAINT FK__media_details "
						+"FOREIGN KEY (content_id) REFERENCES media_details (content_id) " 
						+"ON DELETE CASCADE " 
						+"ON UPDATE CASCADE)";
		
		// location_id is autoincrement, but the sync supplies it from the server. The file column
		// is matched against download.file by cleanOrphans.
		db.execSQL(createMediaLocation);
		
		//LIKES
		String createLikes = "CREATE TABLE IF NOT EXISTS likes (like_id integer primary key autoincrement," 
				+"liked_item integer unsigned NOT NULL," 
				+"liked_by integer unsigned NOT NULL,"
				
				+"CONSTRAINT FK_media_location_likeditem "
				+"FOREIGN KEY (liked_item) REFERENCES media_location (location_id) "
				+"ON DELETE CASCADE "
				+"ON UPDATE CASCADE)";
		
		// liked_item refers to media_location.location_id, while liked_by has no foreign key.
		db.execSQL(createLikes);
		
		String createPlaylist= "CREATE TABLE IF NOT EXISTS playlist (playlist_id integer primary key autoincrement," 
				+"name text NOT NULL)";	
				
		db.execSQL(createPlaylist); 
		
		String createPlaylistItems = "CREATE TABLE IF NOT EXISTS playlistitems (item_id integer primary key autoincrement," 
				+"playlist_id integer NOT NULL," 
				+"location_id integer NOT NULL,"
				
				+"CONSTRAINT FK_playlist "
				+"FOREIGN KEY (playlist_id) REFERENCES playlist (playlist_id) "
				+"ON DELETE CASCADE "
				+"ON UPDATE CASCADE,"
				
				+"CONSTRAINT FK_item "
				+"FOREIGN KEY (location_id) REFERENCES media_location (location_id) "
				+"ON DELETE CASCADE "
				+"ON UPDATE CASCADE" 
				+")";
				
		// Each item links one playlist to one media_location row.
		db.execSQL(createPlaylistItems); 
		
		String createDownload = "CREATE TABLE IF NOT EXISTS download (download_id integer primary key autoincrement," 
				+"id integer NOT NULL," //item id
				+"file text NOT NULL,"  //file location
				+"item_type text NOT NULL,"
				+"reference integer NOT NULL,"
				+"status text NOT NULL,"
				+"is_free text NOT NULL,"
				
				+"artist text,"
				+"album text,"
				+"song text"
				+")";	
				
		// file is the column cleanOrphans uses to decide which media_location rows to keep.
		db.execSQL(createDownload); 
		
		String createPurchase = "CREATE TABLE IF NOT EXISTS purchase (pay_id integer primary key autoincrement," 
				+"item_id integer NOT NULL," //item id
				+"item_type text NOT NULL"
				+")";	
				
		db.execSQL(createPurchase); 
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops all eight tables whatever the old and new version numbers are, then recreates them
		// empty.
		db.execSQL("DROP TABLE IF EXISTS performers");
        db.execSQL("DROP TABLE IF EXISTS media_details");
        db.execSQL("DROP TABLE IF EXISTS media_location");
        db.execSQL("DROP TABLE IF EXISTS likes");
        db.execSQL("DROP TABLE IF EXISTS playlist");
        db.execSQL("DROP TABLE IF EXISTS playlistitems");
        db.execSQL("DROP TABLE IF EXISTS download");
        db.execSQL("DROP TABLE IF EXISTS purchase");
        onCreate(db);
	}
}
