/*
 * Opens list.db at schema version 1 and, when the file is first made, creates the Dev_List table
 * that the device DAO reads and writes. getInstance hands out one shared helper per process, built
 * from the context of its first call. onUpgrade is empty, so raising the version leaves the
 * existing table unchanged.
 */
package com.jallevan.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DevListDbHelper extends SQLiteOpenHelper {

    private static DevListDbHelper instance = null;
    
    public DevListDbHelper(Context context) {
    	super(context, "list.db", null, 1);
    }
	
	/**
	 * Synchronized so concurrent first calls cannot build two helpers; contexts passed on later
	 * calls are ignored.
	 */
	synchronized public static DevListDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DevListDbHelper(context);
        }
        return instance;
    }
	
    @Override
	public void onCreate(SQLiteDatabase db) {
		// Every column is nullable except the autoincrement _id; streamType defaults to 0 when an
		// insert omits it.
		String CreateTableScript = "CREATE TABLE " + "Dev_List" + 
			"(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
			"devType NUMERIC NULL," +
			"devName VARCHAR(64) NULL," +
			"ip VARCHAR(64) NULL," +
			"streamType NUMERIC DEFAULT 0 NULL," +
			"webPort NUMERIC NULL," +
			"mediaPort NUMERIC NULL," +
			"uid VARCHAR(128) NULL," +
			"userName VARCHAR(64) NULL," +
			"passWord VARCHAR(64) NULL," +
			"reserve1 NUMERIC NULL," +
			"reserve2 NUMERIC NULL," +
			"reserve3 NUMERIC NULL," +
			"reserve4 NUMERIC NULL" +
			")";
		db.execSQL(CreateTableScript);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
	}

}
