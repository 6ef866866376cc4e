/*
 * Opens video.db at schema version 1 and, on first creation, builds the video_path table with
 * nullable ip, uid and path columns plus an autoincrement _id. getInstance returns one
 * process-wide helper made from the first caller's context, and onUpgrade does nothing.
 */
package com.jallevan.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VideoPathDbHelper extends SQLiteOpenHelper  {
	
	private static VideoPathDbHelper instance = null;
	
	public VideoPathDbHelper(Context context) {
		super(context, "video.db", null, 1);
	}
	
	/**
	 * Synchronized so concurrent first calls share a single instance.
	 */
	synchronized public static VideoPathDbHelper getInstance(Context context) {
	      if (instance == null) {
	    	  instance = new VideoPathDbHelper(context);
		   }
		   return instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		String CreateTableScript = "CREATE TABLE " + "video_path" + 
			"(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
			"ip VARCHAR(64) NULL," +
			"uid VARCHAR(128) NULL," +
			"path VARCHAR(256) NULL" +
			")";
		db.execSQL(CreateTableScript);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
	}

}
