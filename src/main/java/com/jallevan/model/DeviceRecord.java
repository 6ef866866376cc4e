/*
 * Holds up to eight accounts numbered 1 to 8, each a name, password and privilege kept as text; an
 * unused account stays "" in all three.
 */
package com.jallevan.model;

/**
 * The eight user accounts of a camera.
 */
public class DeviceRecord {
	public String user1Name = "", user2Name = "", user3Name = "", user4Name = "";
	public String user5Name = "", user6Name = "", user7Name = "", user8Name = "";
	public String user1Password = "", user2Password = "", user3Password = "", user4Password = "";
	public String user5Password = "", user6Password = "", user7Password = "", user8Password = "";
	/**
	 * The privilege keeps the camera's digit as text, such as "2".
	 */
	public String user1Privilege = "", user2Privilege = "", user3Privilege = "", user4Privilege = "";
	public String user5Privilege = "", user6Privilege = "", user7Privilege = "", user8Privilege = "";
}
