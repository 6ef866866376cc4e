/*
 * Plain record of one stored device, with strings starting empty and numbers at zero; devType 0
 * makes parseDeviceState read var lines and 1 makes it read XML.
 */
package com.jallevan.model;

/**
 * One stored device: a row of the Dev_List table in list.db.
 */
public class DeviceInfo {
	public int devType = 0;
	public String devName = "";
	public String ip = "";
	public int streamType = 0;
	public int webPort = 0;
	public int mediaPort = 0;
	public String uid = "";
	public String userName = "";
	public String passWord = "";
	public int reserve1 = 0;
	public int reserve2 = 0;
	public int reserve3 = 0;
	public int reserve4 = 0;
}
