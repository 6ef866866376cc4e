/*
 * Opens message.db at schema version 1 and creates message_table, whose type, read-flag, title,
 * time and text columns are all nullable strings. getInstance gives one helper per process, built
 * from the first caller's context. onUpgrade is empty, so a version bump leaves the table as it
 * is.
 */
package com.jallevan.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MessageDbHelper extends SQLiteOpenHelper {

	private static MessageDbHelper instance = null;
	
	public MessageDbHelper(Context context) {
		super(context, "message.db", null, 1);
	}
	
	synchronized public static MessageDbHelper getInstance(Context context) {
	      if (instance == null) {
	    	  instance = new MessageDbHelper(context);
		   }
		   return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + "message_table" + 
			"(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
			"msg_type VARCHAR(64) NULL," +
			"msg_islook VARCHAR(64) NULL," +
			"msg_title VARCHAR(256) NULL," +
			"msg_time VARCHAR(128) NULL," +
			"msg_text VARCHAR(256) NULL" +
			")");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
