/*
 * Holds alarm settings exactly as text taken from a camera answer, with every field starting as an
 * empty string so a key the answer lacks stays "" instead of null.
 */
package com.jallevan.config;

/**
 * Motion / input / sound alarm settings of an MJ camera, as AlarmConfigParser reads them.
 */
public class AlarmConfig {
    public String motionArmed = "";
    public String motionSensitivity = "";
    public String motionCompensation = "";
    public String inputArmed = "";
    public String ioInLevel = "";
    public String soundDetectArmed = "";
    public String soundDetectSensitivity = "";
    public String ioLinkage = "";
    public String preset = "";
    public String ioOutLevel = "";
    public String mail = "";
    public String uploadInterval = "";
    public String http = "";
    public String httpUrl = "";
    public String scheduleEnable = "";
    /**
     * Three values per weekday, suffixes 0 to 2, filled from the alarm_schedule_<day>_<n> keys;
     * for example alarm_schedule_mon_2 goes to scheduleMon2.
     */
    public String scheduleSun0 = "", scheduleSun1 = "", scheduleSun2 = "";
    public String scheduleMon0 = "", scheduleMon1 = "", scheduleMon2 = "";
    public String scheduleTue0 = "", scheduleTue1 = "", scheduleTue2 = "";
    public String scheduleWed0 = "", scheduleWed1 = "", scheduleWed2 = "";
    public String scheduleThu0 = "", scheduleThu1 = "", scheduleThu2 = "";
    public String scheduleFri0 = "", scheduleFri1 = "", scheduleFri2 = "";
    public String scheduleSat0 = "", scheduleSat1 = "", scheduleSat2 = "";
}
