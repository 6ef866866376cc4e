/*
 * Holds motion detection settings as raw text, each field defaulting to "" so tags absent from the
 * answer read as empty.
 */
package com.jallevan.config;

/**
 * Motion detection settings of an H.264 camera, as SnapConfigParser reads them.
 */
public class AlarmState {
    public String isEnable = "";
    public String linkage = "";
    public String snapInterval = "";
    public String sensitivity = "";
    public String triggerInterval = "";
    /**
     * One schedule string per weekday index 0 to 6, then ten area strings, each taken from the tag
     * with the same name.
     */
    public String schedule0 = "", schedule1 = "", schedule2 = "", schedule3 = "";
    public String schedule4 = "", schedule5 = "", schedule6 = "";
    public String area0 = "", area1 = "", area2 = "", area3 = "", area4 = "";
    public String area5 = "", area6 = "", area7 = "", area8 = "", area9 = "";
}
