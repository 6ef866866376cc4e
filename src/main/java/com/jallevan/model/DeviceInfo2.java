/*
 * Mutable status of one channel slot, filled by the parsers and read by the screens. Strings start
 * empty so values not yet reported read as "", while permission starts at the admin level "2".
 */
package com.jallevan.model;

/**
 * The live state of a logged-in channel slot.
 */
public class DeviceInfo2 {
	public int state = 0;
	public boolean mirror = false;
	public boolean flip = false;
	public boolean irAuto = true;
	public String statusText = "";
	public String streamMode = "2";
	public boolean alarmEnabled = false;
	public String resolution = "2";
	public boolean sdCardReady = false;
	public boolean talkOn = false;
	public boolean audioOn = false;
	public boolean recordOn = false;
	/** "0" visitor, "1" operator, "2" admin. */
	public String permission = "2";
	public boolean presetDisabled = false;
	/**
	 * PTZ patrol settings kept as the text the camera sent.
	 */
	public String patrolRate = "", patrolUpRate = "", patrolDownRate = "", patrolLeftRate = "";
	public String patrolRightRate = "", patrolHRounds = "", patrolVRounds = "";
	public String centerOnStart = "";
	public String ioAlarm = "", motionAlarm = "", soundAlarm = "", record = "";
	public String sdState = "", sdFreeSpace = "", sdTotalSpace = "";
	public String ntpState = "", ddnsState = "", upnpState = "", wifiConnected = "", infraLedState = "";
	public String productName = "";
	/**
	 * Model flags that parseDevInfo sets again from productName on each successful read.
	 */
	public boolean highRes = false;
	public boolean limited = false;
	public boolean extended = false;
	public boolean legacy = false;
	public boolean special = false;
	public boolean baby = false;
	/**
	 * dateTime holds the clock text that parseDevInfo builds from separate number tags.
	 */
	public String devName = "", mac = "", dateTime = "", firmwareVer = "", hardwareVer = "";
}
