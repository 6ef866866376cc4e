/*
 * Stand-in for the camera vendor's native SDK: one camera that answered the LAN search
 * (FSApi.searchDev / getDevList).
 */
package com.jallevan.sdk;

public class DevInfo {
    public String devName = "";
    public String ip = "";
    public String uid = "";
    /** 0 MJ camera, 1 H.264 camera. */
    public int devType;
    public int webPort;
    public int mediaPort;
    public int reserve1;
    public int reserve2;
    public int reserve3;
    public int reserve4;
}
