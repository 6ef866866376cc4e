/*
 * Reads and writes device rows of the Dev_List table through a SQLiteDatabase handed in by the
 * caller. Each method first checks that the database is open and otherwise does nothing, returning
 * its default. Whether a device is already stored is decided by isDevExists, which matches on uid
 * when one is given and on ip plus web port otherwise. The insert methods skip a device it finds,
 * and deleteDev deletes only after it finds one. Updates and deletes then pick rows by devName,
 * ip, webPort and uid together, so those four values act as the row key; after close() every
 * method is a no-op.
 */
package com.jallevan.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jallevan.model.DeviceInfo;
import com.jallevan.sdk.DevInfo;

/********************************************************************************
 * The data access object of the Dev_List table in the list.db                  *
 *                                                                              *
 *                                                                              *
 ********************************************************************************/

public class DevListDao {
    /**
     * Handle supplied by the caller; close() below closes this same handle, so anyone else holding
     * it sees it closed too.
     */
    SQLiteDatabase db;
    
    public DevListDao(SQLiteDatabase db) {
    	this.db = db;
    }
    
    public void close() {
    	if (db.isOpen()) {
    		db.close();
    	}
    }
    
    /**
     * insert a device into the table
     * 
     * device: the device need to insert
     * return: false if the device already exists, true otherwise
     */
    public boolean insertDevInfo(DevInfo device, String userName, String password) {
    	// Holds whether the device already exists. It stays false when the database is closed, so
    	// the method then returns true although nothing was inserted.
    	boolean err = false;
        if (db.isOpen()) {
            // The check runs before the null defaults below, so a null uid is treated like an
            // empty one and the device is matched by ip and web port.
            err = isDevExists(device.ip, device.uid, device.webPort);
            if (!err) {
            	// Null credentials and a null uid are stored as empty strings; the uid default is
            	// written back into the caller's DevInfo object.
            	if (userName == null) {
            		userName = "";
            	}
            	if (password == null) {
            		password = "";
            	}
        		if (device.uid == null) {
        			device.uid = "";
        		}
        		// mediaPort may come in as a negative value
        		if (device.mediaPort < 0) {
        			// Maps a port read as a signed 16-bit value into 0..65535, e.g. -25536 + 65536
        			// = 40000; the corrected value is also left in the caller's object.
        			device.mediaPort += 65536;
        		}
        		ContentValues values = new ContentValues();
        		values.put("devType", device.devType);
        		values.put("devName", device.devName);
        		values.put("ip", device.ip);
        		// streamType is always stored as 0 here, whatever the device carries.
        		values.put("streamType", 0);
        		values.put("webPort", device.webPort);
        		values.put("mediaPort", device.mediaPort);
        		values.put("uid", device.uid);
        		values.put("userName", userName);
        		values.put("passWord", password);
        		values.put("reserve1", device.reserve1);
        		values.put("reserve2", device.reserve2);
        		values.put("reserve3", device.reserve3);
        		values.put("reserve4", device.reserve4);
        		db.insert("Dev_List", null, values);
            }
    	}
    	
    	return !err;	
    }

    /**
     * insert a device into the table
     * 
     * device: the device need to insert
     * return: false if the device already exists, true otherwise
     */
    public boolean insertDev(DeviceInfo device) {
    	boolean err = false;
        if (db.isOpen()) {
        	// uid and ip are set to empty strings on the caller's object before the check, so
        	// neither is null in the lookup or the stored row. The user name and password are
        	// stored exactly as given.
        	if (device.uid == null) {
        		device.uid = "";
        	}
        	if (device.ip == null) {
        		device.ip = "";
        	}
            err = isDevExists(device.ip, device.uid, device.webPort);
            if (!err) {
        		ContentValues values = new ContentValues();
        		values.put("devType", device.devType);
        		values.put("devName", device.devName);
        		values.put("ip", device.ip);
        		values.put("streamType", 0);
        		values.put("webPort", device.webPort);
        		values.put("mediaPort", device.mediaPort);
        		values.put("uid", device.uid);
        		values.put("userName", device.userName);
        		values.put("passWord", device.passWord);
        		values.put("reserve1", device.reserve1);
        		values.put("reserve2", device.reserve2);
        		values.put("reserve3", device.reserve3);
        		values.put("reserve4", device.reserve4);
        		db.insert("Dev_List", null, values);
            }
    	}
    	
    	return !err;	
    }

    /**
     * delete a device from the table
     * 
     * device: the device need to delete
     * return: false if the delete failed, true otherwise
     */
    public boolean deleteDev(DeviceInfo device) {
    	// Starts true, so the result is true when the database is closed or no matching device
    	// exists; only an exception from delete makes it false.
    	boolean err = true;
        if (db.isOpen()) {
            boolean isExists = isDevExists(device.ip, device.uid, device.webPort);
            if (isExists) {
            	try {
            		// The row must match devName, ip, webPort and uid together; webPort goes in as
            		// a decimal string because selection arguments are strings.
            		db.delete(
            				"Dev_List", 
            				"devName=? and ip=? and webPort=? and uid=?", 
            				new String[] {
            					device.devName, 
            					device.ip, 
            					Integer.toString(device.webPort),
            					device.uid
            				});
            	} catch (Exception e) {
            		err = false;
            	}
            }
    	}
    	return err;	
    }
    
    /**
     * get all devices in the table
     * return: DeviceInfo[] the array of devices, null for empty
     */
    public DeviceInfo[] getAllDevs() {
    	// Stays null when the database is closed, the table is empty or the cursor cannot be
    	// positioned, so callers get null rather than an empty array.
    	DeviceInfo[] alldevice = null;
    	DeviceInfo d;
    	if (db.isOpen()) {
            Cursor c = db.query("Dev_List", null, null, null, null, null, null);
            try {
            	// A failing first move is caught here: the cursor is closed and null is returned.
            	// The second moveToFirst below then separates an empty table from a non-empty one.
            	c.moveToFirst();
            } catch (Exception e) {
            	System.out.println("cursor exception");
        		c.close();
            	return alldevice;
            }
            if (c.moveToFirst()) {
            	int count = c.getCount();
               	alldevice = new DeviceInfo[count];
            	// Rows are read in cursor order, one array index per row, advancing after each;
            	// every column is looked up by name.
            	for (int i = 0; i < count; i ++) {
            		d = new DeviceInfo();
            		d.devType = c.getInt(c.getColumnIndex("devType"));
            		d.devName = c.getString(c.getColumnIndex("devName"));
            		d.ip = c.getString(c.getColumnIndex("ip"));
            		d.streamType = c.getInt(c.getColumnIndex("streamType"));
            		d.webPort = c.getInt(c.getColumnIndex("webPort"));
            		d.mediaPort = c.getInt(c.getColumnIndex("mediaPort"));
            		d.userName = c.getString(c.getColumnIndex("userName"));
            		d.passWord = c.getString(c.getColumnIndex("passWord"));
            		d.uid = c.getString(c.getColumnIndex("uid"));
            		d.reserve1 = c.getInt(c.getColumnIndex("reserve1"));
            		d.reserve2 = c.getInt(c.getColumnIndex("reserve2"));
            		d.reserve3 = c.getInt(c.getColumnIndex("reserve3"));
            		d.reserve4 = c.getInt(c.getColumnIndex("reserve4"));
            		alldevice[i] = d;
            		c.moveToNext();
            	}
            }
            c.close();
        }
        
        return alldevice;
    }
    
    /**
     * save a device into the table.
     * if the device have already exist, update it with new password
     * 
     * device: the device need to save
     */
    public void saveDev(DeviceInfo device) {
    	// Looks the device up by uid when it has a non-empty one, else by ip, and only rewrites an
    	// existing row; when nothing matches, no row is inserted.
    	Cursor c;
        if (db.isOpen()) {
        	if (device != null) {
        		if (device.uid != null && !device.uid.equals("")) {
        			c = db.query("Dev_List", null, "uid=?", new String[] {device.uid}, null, null, null);
        		} else {
        			c = db.query("Dev_List", null, "ip=?", new String[] {device.ip}, null, null, null);
        		}
            	if (c.moveToFirst()) {
            		// The uid default comes after the query, so a null uid has already sent the
            		// lookup to the ip branch.
            		if (device.uid == null) {
            			device.uid = "";
            		}
            		ContentValues values = new ContentValues();
            		values.put("devType", device.devType);
            		values.put("devName", device.devName);
            		values.put("ip", device.ip);
            		values.put("streamType", device.streamType);
            		values.put("webPort", device.webPort);
            		values.put("mediaPort", device.mediaPort);
            		values.put("uid", device.uid);
            		values.put("userName", device.userName);
            		values.put("passWord", device.passWord);
            		values.put("reserve1", device.reserve1);
            		values.put("reserve2", device.reserve2);
            		values.put("reserve3", device.reserve3);
            		values.put("reserve4", device.reserve4);
            		// The WHERE clause uses the device's own devName, ip, webPort and uid. Only a
            		// row already holding those four values changes, and in effect only its other
            		// columns (type, stream type, media port, credentials, reserves) take new
            		// values.
            		db.update(
            			"Dev_List", 
            			values, 
            			"devName=? and ip=? and webPort=? and uid=?", 
            			new String[] {
            				device.devName, 
            				device.ip, 
            				Integer.toString(device.webPort),
            				device.uid
            			});
            	}
                // Closed whether or not a row matched.
                c.close();		
        	}
    	}
    }
    
    /**
     * update a device in the table
     *        
     * oldDevice: the stored device to replace
     * newDevice: the new values of the device
     */
    public void updateDevice(DeviceInfo oldDevice, DeviceInfo newDevice) {
        if (db.isOpen()) {
        	// Nothing checks first that the row exists. The row keyed by the old device's devName,
        	// ip, webPort and uid receives every value of the new device, including new key
        	// values; if no row matches, nothing changes.
        	ContentValues values = new ContentValues();
        	values.put("devType", newDevice.devType);
        	values.put("devName", newDevice.devName);
        	values.put("ip", newDevice.ip);
    		values.put("streamType", newDevice.streamType);
    		values.put("webPort", newDevice.webPort);
    		values.put("mediaPort", newDevice.mediaPort);
    		values.put("uid", newDevice.uid);
    		values.put("userName", newDevice.userName);
    		values.put("passWord", newDevice.passWord);
    		values.put("reserve1", newDevice.reserve1);
    		values.put("reserve2", newDevice.reserve2);
    		values.put("reserve3", newDevice.reserve3);
    		values.put("reserve4", newDevice.reserve4);
    		db.update(
    			"Dev_List", 
    			values, 
    			"devName=? and ip=? and webPort=? and uid=?", 
    			new String[] {
    				oldDevice.devName, 
    				oldDevice.ip, 
    				Integer.toString(oldDevice.webPort),
    				oldDevice.uid
    			});
        }
    }
    
    /********************************************************************************
     * private functions                                                            *
     ********************************************************************************/
    
    /**
     * check does device exist in the database
     * 
     * ip: ip of the device
     * uid: uid of the device, matched instead of ip and port when not empty
     * return: boolean  true for exists, false for no exists
     */
    private boolean isDevExists(String ip, String uid, int webport) {
        // Counts matching rows; any count above zero means the device exists.
        int i = 0;
        boolean res = false;
        Cursor c; 
        
        if (db.isOpen()) {
    		// With a non-empty uid the rows are fetched by uid, else by ip. Each column array
    		// holds one comma-separated string, which ends up in the select list as written, so
    		// each named column comes back.
    		if (uid != null && !uid.equals("")) {
    			c = db.query("Dev_List", new String[] {"uid,webPort"}, "uid=?", new String[] {uid}, null, null, null);
    		} else {
                c = db.query("Dev_List", new String[] {"ip,webPort,uid"}, "ip=?", new String[] {ip}, null, null, null);
    		}
        	if (c.moveToFirst()) {
                do {
                	// ip and web port are compared only when ip is non-empty and uid is empty;
                	// otherwise the row's uid must equal the given one and the port is ignored.
                	// Example: an empty uid with port 88 does not match a row at the same ip on
                	// port 80, while a given uid matches its row on any port.
                	if (ip != null && !ip.equals("") && (uid == null || uid.equals(""))) {
                    	String s = c.getString(c.getColumnIndex("ip"));
                    	int port = c.getInt(c.getColumnIndex("webPort"));
                        if (s.equals(ip) && port == webport) {
                            ++i;
                        }
                	} else {
                       	String s = c.getString(c.getColumnIndex("uid"));
                        if (s.equals(uid)) {
                            ++i;
                        }
                	}
                } while (c.moveToNext());
            }
            if (i > 0) {
            	res = true;
            }
            c.close();
    	}
    	return res;
    }

}
