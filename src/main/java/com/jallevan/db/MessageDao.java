/*
 * Counts unread entries in message_table of message.db, where a row counts as unread when its
 * msg_islook column holds the string "0". The count comes from the cursor's row count. A failure
 * while positioning the cursor is retried once by calling the method again, guarded by the
 * retrying field.
 */
package com.jallevan.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/********************************************************************************
 * The data access object of the message_table in the message.db                *
 *                                                                              *
 *                                                                              *
 ********************************************************************************/

public class MessageDao {
    SQLiteDatabase db;
    /**
     * True only during the retry call, so a failure inside that call returns 0 instead of
     * recursing again.
     */
    private boolean retrying = false;
    
    public MessageDao(SQLiteDatabase db) {
    	this.db = db;
    }
    
    public void close() {
    	if (db.isOpen()) {
    		db.close();
    	}
    }
    
    public int getUnreadCount() {
        int count = 0;
        
    	if (db.isOpen()) {
    		// msg_islook is a text column, so the flag is matched as the string "0".
    		Cursor c = db.query("message_table", null, "msg_islook=?", new String[] {"0"}, null, null, null);
            try {
            	c.moveToFirst();
            	count = c.getCount();
            } catch (Exception e) {
        		c.close();
        		// one retry; a second failure gives 0
        		if (!retrying) {
        			retrying = true;
        			count = getUnreadCount();
        			retrying = false;
        		}
            }
            c.close();
        }
        
    	return count;
    }

}
