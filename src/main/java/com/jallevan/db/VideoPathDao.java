/*
 * Keeps one path string per device in the video_path table of video.db, keyed by uid when the uid
 * is non-empty and by ip otherwise. insertVideoPath adds a row only when hasVideoPath finds none
 * for that key, and it sets the path to the uid or the ip itself. getVideoPath reads the path
 * back, while updateVideoPath and deleteVideoPath address rows by the path value rather than by
 * device. Each method does nothing once the handle is closed; the lookups call uid.equals, so uid
 * must not be null.
 */
package com.jallevan.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/********************************************************************************
 * The data access object of the video_path table in the video.db               *
 *                                                                              *
 *                                                                              *
 ********************************************************************************/

public class VideoPathDao {

    SQLiteDatabase db;
    
    public VideoPathDao(SQLiteDatabase db) {
    	this.db = db;
    }
    
    public void close() {
    	if (db.isOpen()) {
    		db.close();
    	}
    }
    
	/**
	 * True when any row has the given uid or, for an empty uid, the given ip; the ip plays no part
	 * once a uid is given.
	 */
	private boolean hasVideoPath(String ip, String uid) {
		boolean res = false;
		if (db.isOpen()) {
			Cursor c;
			if (!uid.equals("")) {
	    		c = db.query("video_path", new String[] {"uid"}, "uid=?", new String[] {uid}, null, null, null);
			} else {
	    		c = db.query("video_path", new String[] {"ip"}, "ip=?", new String[] {ip}, null, null, null);
			}
	    	// A successful moveToFirst already implies at least one row.
	    	if (c.moveToFirst() && c.getCount() > 0) {
	    		res = true;
	    	}
	    	if (c != null) {
	    		c.close();
	    	}
	    }
		
		return res;
	}
	
	public void insertVideoPath(String ip, String uid) {
		if (db.isOpen()) {
			
			if (!hasVideoPath(ip, uid)) {
		    	ContentValues values = new ContentValues();
		    	values.put("ip", ip);
		    	values.put("uid", uid);
		    	// Example: an empty uid with some ip stores that ip as the path, while a non-empty
		    	// uid becomes the path instead.
		    	if (!uid.equals("")) {
		    		values.put("path", uid);
		    	} else {
		    		values.put("path", ip);
		    	}
		        db.insert("video_path", null, values);
			}
		}
	}

	
	public void updateVideoPath(String oldPath, String newPath) {
		 if (db.isOpen()) {
		    	ContentValues values = new ContentValues();
		    	values.put("path", newPath);
		    	// Renames every row whose path equals oldPath, which may cover more than one
		    	// device.
		    	db.update(
		    			"video_path", 
		    			values, 
		    			"path=?", 
		    			new String[] {
		    				oldPath
		    			});

		 }
	}
    
	public void deleteVideoPath(String path) {
		if (db.isOpen()) {
	    	// Removes every row with this path; no device key is checked.
	    	db.delete("video_path", "path=?", new String[] {path});
	    }
	}
    
	public String getVideoPath(String ip, String uid) {
		// Stays null when no row exists for the key or the database is closed; otherwise it takes
		// the path of the first matching row.
		String path = null;
		Cursor c;
		if (db.isOpen()) {
			if (hasVideoPath(ip, uid)) {
				if (!uid.equals("")) {
					c = db.query("video_path", new String[] {"uid", "path"}, "uid=?", new String[] {uid}, null, null, null);
				} else {
					c = db.query("video_path", new String[] {"ip", "path"}, "ip=?", new String[] {ip}, null, null, null);
				}
		    	if (c.moveToFirst()) {
		    		path = c.getString(c.getColumnIndex("path"));
		    	}
		    	c.close();
			}
    	}
		return path;
	}
	

}
