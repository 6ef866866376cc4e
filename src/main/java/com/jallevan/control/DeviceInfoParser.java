/*
 * Copies device responses fetched through FSApi into the shared AppState arrays for one device
 * index, then posts Messages with obj 124, 129 or 134 to VideoMain.handler whenever that handler
 * exists. Tagged responses are read by finding an opening and a closing tag with indexOf and
 * cutting out the text between, skipping the opening tag's length. Each parser needs
 * AppState.deviceInfos to hold an object at the index it is given. An empty response or a missing
 * deviceConfigs entry makes most parsers return without storing anything, while parseDeviceState
 * asks the device for its state again instead.
 */
package com.jallevan.control;

import android.os.Message;

import com.jallevan.config.AlarmConfigParser;
import com.jallevan.config.SnapConfigParser;
import com.jallevan.newipc.sevenlinks.VideoMain;
import com.jallevan.sdk.FSApi;

public class DeviceInfoParser {
    /**
     * Model-name lists matched exactly against productName in parseDevInfo, each setting one flag
     * on DeviceInfo: special, legacy, baby, extended and limited. A name may appear in several
     * lists and then receives every matching flag; a name repeated inside one list changes
     * nothing, because each scan stops at its first match.
     */
    static String[] specialModels = {"FI9821E", "HD816E", "EH8135", "EH8155", "HD818P", "FI9826P", "FI9821A", "FI9821W", "FI9821W V2", "FI9821W+V2", "FI9831W", "FC2401P", "FC2402P", "FI9821P", "FI9826W", "HD816P", "HD816W", "HD818W"};
    /**
     * A match in this list also sets limited to true, overriding the result of the limitedModels
     * scan.
     */
    static String[] legacyModels = {"FI9805E", "HD953E"};
    static String[] babyModels = {"FosBaby"};
    static String[] extendedModels = {"EH8135", "EH8155", "HD963W", "HD818P", "FI9826P", "FI9821A", "FI9821W", "FI9821W V2", "FI9821W+V2", "FI9805W", "FI9831W", "FC2401P", "FC2402P", "FI9804W", "FI9803W", "FI9808W", "FI9808P", "FI9808W", "FI9818A", "FI9821P", "FI9826W", "FI9828W", "HD801P", "HD811W", "HD816W", "HD816P", "HD818W", "HD951W", "HD953W", "FI9818W V2", "FI9818W+V2", "FosBaby"};
    static String[] limitedModels = {"FI9821E", "HD816E", "EH8135", "EH8155", "HD818P", "FI9826P", "FI9821A", "FI9821W", "FI9821W V2", "FI9821W+V2", "FI9821P", "FI9831W", "FC2401P", "FC2402P", "FI9818A", "FI9826W", "FI9828W", "HD811W", "HD816P", "HD816W", "HD818W", "FI9818W V2", "FI9818W+V2", "FI9828W", "HD963W"};

    /**
     * Parses the state response for one device and stores selected fields in AppState.deviceInfos.
     * The devType 0 branch reads key=value text, where a missing key is simply skipped; any other
     * devType reads tagged elements, where every element is expected to be present.
     */
    public static void parseDeviceState(int index) {
        int index2;
        String devstate = FSApi.GetDevState(index);
        // With no state text yet, or no config for this index, it asks FSApi to fetch the state
        // again instead of parsing; the change message at the end is still sent.
        if (devstate == null || devstate.length() <= 0 || AppState.deviceConfigs[index] == null) {
            FSApi.RequestDevState(index);
        } else if (AppState.deviceConfigs[index].devType == 0) {
            index2 = devstate.indexOf("led_mode=");
            if (index2 >= 0) {
                String ledmode = devstate.substring(index2 + 9, index2 + 10);
                if (!ledmode.equals("0")) {
                    if (!ledmode.equals("1")) {
                        ledmode.equals("2");
                    }
                }
            }
            // The value is the one character after "ptz_disable_preset=", 19 characters past the
            // key's start; 0 sets presetDisabled true and 1 sets it false, while any other
            // character leaves it as it was.
            index2 = devstate.indexOf("ptz_disable_preset");
            if (index2 >= 0) {
                String presetstate = devstate.substring(index2 + 19, index2 + 20);
                if (presetstate.equals("0")) {
                    AppState.deviceInfos[index].presetDisabled = true;
                } else if (presetstate.equals("1")) {
                    AppState.deviceInfos[index].presetDisabled = false;
                }
            }
            // This and the following five blocks take the text from the key onward and keep what
            // lies between its first '=' and its first ';'; for "ptz_patrol_rate=10;ptz_..." that
            // is "10". If either character is absent after the key, the field keeps its old value.
            index2 = devstate.indexOf("ptz_patrol_rate");
            if (index2 >= 0) {
                String patrolrate = devstate.substring(index2, devstate.length());
                int index3 = patrolrate.indexOf("=");
                int index4 = patrolrate.indexOf(";");
                if (index3 >= 0 && index4 >= 0) {
                    String t1_res = patrolrate.substring(index3 + 1, index4);
                    AppState.deviceInfos[index].patrolRate = t1_res;
                }
            }
            index2 = devstate.indexOf("ptz_patrol_up_rate");
            if (index2 >= 0) {
                String patrolrate = devstate.substring(index2, devstate.length());
                int index3 = patrolrate.indexOf("=");
                int index4 = patrolrate.indexOf(";");
                if (index3 >= 0 && index4 >= 0) {
                    String t1_res = patrolrate.substring(index3 + 1, index4);
                    AppState.deviceInfos[index].patrolUpRate = t1_res;
                }
            }
            index2 = devstate.indexOf("ptz_patrol_down_rate");
            if (index2 >= 0) {
                String patrolrate = devstate.substring(index2, devstate.length());
                int index3 = patrolrate.indexOf("=");
                int index4 = patrolrate.indexOf(";");
                if (index3 >= 0 && index4 >= 0) {
                    String t1_res = patrolrate.substring(index3 + 1, index4);
                    AppState.deviceInfos[index].patrolDownRate = t1_res;
                }
            }
            index2 = devstate.indexOf("ptz_patrol_left_rate");
            if (index2 >= 0) {
                String patrolrate = devstate.substring(index2, devstate.length());
                int index3 = patrolrate.indexOf("=");
                int index4 = patrolrate.indexOf(";");
                if (index3 >= 0 && index4 >= 0) {
                    String t1_res = patrolrate.substring(index3 + 1, index4);
                    AppState.deviceInfos[index].patrolLeftRate = t1_res;
                }
            }
            index2 = devstate.indexOf("ptz_patrol_right_rate");
            if (index2 >= 0) {
                String patrolrate = devstate.substring(index2, devstate.length());
                int index3 = patrolrate.indexOf("=");
                int index4 = patrolrate.indexOf(";");
                if (index3 >= 0 && index4 >= 0) {
                    String t1_res = patrolrate.substring(index3 + 1, index4);
                    AppState.deviceInfos[index].patrolRightRate = t1_res;
                }
            }
            index2 = devstate.indexOf("ptz_patrol_h_rounds");
            if (index2 >= 0) {
                String patrolrate = devstate.substring(index2, devstate.length());
                int index3 = patrolrate.indexOf("=");
                int index4 = patrolrate.indexOf(";");
                if (index3 >= 0 && index4 >= 0) {
                    String t1_res = patrolrate.substring(index3 + 1, index4);
                    AppState.deviceInfos[index].patrolHRounds = t1_res;
                }
            }
            index2 = devstate.indexOf("ptz_patrol_v_rounds");
            if (index2 >= 0) {
                String patrolrate = devstate.substring(index2, devstate.length());
                int index3 = patrolrate.indexOf("=");
                int index4 = patrolrate.indexOf(";");
                if (index3 >= 0 && index4 >= 0) {
                    String t1_res = patrolrate.substring(index3 + 1, index4);
                    AppState.deviceInfos[index].patrolVRounds = t1_res;
                }
            }
            // Stores the single character after "ptz_center_onstart=" as a string, so the key must
            // be followed by '=' and at least one more character.
            index2 = devstate.indexOf("ptz_center_onstart");
            if (index2 >= 0) {
                AppState.deviceInfos[index].centerOnStart = devstate.substring(index2 + 19, index2 + 20);
            }
        } else {
            // Other device types answer with tagged elements, and each offset skips its opening
            // tag, e.g. 8 for "<result>". Fields are stored only when result is 0. A missing
            // closing tag gives -1 as the end index, and substring then throws.
            String result = devstate.substring(devstate.indexOf("<result>") + 8, devstate.indexOf("</result>"));
            if (result.equals("0") && AppState.deviceConfigs[index] != null) {
                String ioalarm = devstate.substring(devstate.indexOf("<IOAlarm>") + 9, devstate.indexOf("</IOAlarm>"));
                AppState.deviceInfos[index].ioAlarm = ioalarm;
                String motionalarm = devstate.substring(devstate.indexOf("<motionDetectAlarm>") + 19, devstate.indexOf("</motionDetectAlarm>"));
                AppState.deviceInfos[index].motionAlarm = motionalarm;
                String soundalarm = devstate.substring(devstate.indexOf("<soundAlarm>") + 12, devstate.indexOf("</soundAlarm>"));
                AppState.deviceInfos[index].soundAlarm = soundalarm;
                String record = devstate.substring(devstate.indexOf("<record>") + 8, devstate.indexOf("</record>"));
                AppState.deviceInfos[index].record = record;
                String sdstate = devstate.substring(devstate.indexOf("<sdState>") + 9, devstate.indexOf("</sdState>"));
                AppState.deviceInfos[index].sdState = sdstate;
                String freespace = devstate.substring(devstate.indexOf("<sdFreeSpace>") + 13, devstate.indexOf("</sdFreeSpace>"));
                AppState.deviceInfos[index].sdFreeSpace = freespace;
                String totalspace = devstate.substring(devstate.indexOf("<sdTotalSpace>") + 14, devstate.indexOf("</sdTotalSpace>"));
                AppState.deviceInfos[index].sdTotalSpace = totalspace;
                String ntpstate = devstate.substring(devstate.indexOf("<ntpState>") + 10, devstate.indexOf("</ntpState>"));
                AppState.deviceInfos[index].ntpState = ntpstate;
                String ddnsstate = devstate.substring(devstate.indexOf("<ddnsState>") + 11, devstate.indexOf("</ddnsState>"));
                AppState.deviceInfos[index].ddnsState = ddnsstate;
                String upnpstate = devstate.substring(devstate.indexOf("<upnpState>") + 11, devstate.indexOf("</upnpState>"));
                AppState.deviceInfos[index].upnpState = upnpstate;
                String wificonnection = devstate.substring(devstate.indexOf("<isWifiConnected>") + 17, devstate.indexOf("</isWifiConnected>"));
                AppState.deviceInfos[index].wifiConnected = wificonnection;
                String irledstate = devstate.substring(devstate.indexOf("<infraLedState>") + 15, devstate.indexOf("</infraLedState>"));
                AppState.deviceInfos[index].infraLedState = irledstate;
            }
        }
        // Runs on every path, including the re-request path and a non-zero result, so the Message
        // with obj 124 goes out even when nothing was stored.
        notifyStateChanged();
    }

    /**
     * Stores the given status as decimal text in permission, e.g. 2 becomes "2", and posts the
     * same state-changed message as parseDeviceState.
     */
    public static void setDeviceStatus(int status, int index) {
        AppState.deviceInfos[index].permission = status + "";
        notifyStateChanged();
    }

    /**
     * Fetches the motion-detection config and stores it parsed. devType 0 text goes through
     * AlarmConfigParser into motionConfigs, and while userConfigs has no entry for this index the
     * same text also seeds the user list through storeUsers. Other types are parsed by
     * SnapConfigParser into motionStates, but only when the character after "<result>" is 0.
     */
    public static void parseMotionConfig(int index) {
        String motionconfig = FSApi.GetMotionDetectConfig(index);
        if (motionconfig != null && motionconfig.length() > 0 && AppState.deviceConfigs[index] != null) {
            if (AppState.deviceConfigs[index].devType == 0) {
                AppState.motionConfigs[index] = AlarmConfigParser.parse(motionconfig);
                if (AppState.userConfigs[index] == null) {
                    AlarmConfigParser.storeUsers(motionconfig, index);
                }
            } else {
                int index2 = motionconfig.indexOf("<result>");
                if (motionconfig.substring(index2 + 8, index2 + 9).equals("0")) {
                    AppState.motionStates[index] = SnapConfigParser.parse(motionconfig);
                }
            }
            // The state-changed message is sent after any non-empty response with a config
            // present, even when the result check above failed.
            notifyStateChanged();
            onMotionUpdated(index);
        }
    }

    /**
     * Reads the device-info response and, when its result is 0 and a productName element exists,
     * stores the product name, the derived model flags, the device name, the MAC, the clock and
     * the firmware and hardware versions. Nothing is stored when productName is missing, and no
     * message is sent on any early return.
     */
    public static void parseDevInfo(int index) {
        String server_info = FSApi.GetDevInfo(index);
        if (server_info != null && server_info.length() > 0 && AppState.deviceConfigs[index] != null) {
            String result = server_info.substring(server_info.indexOf("<result>") + 8, server_info.indexOf("</result>"));
            if (!result.equals("0")) {
                return;
            }
            int index2 = server_info.indexOf("<productName>");
            int index3 = server_info.indexOf("</productName>");
            if (index2 >= 0 && index3 >= 0) {
                String prodname = server_info.substring(server_info.indexOf("<productName>") + 13, server_info.indexOf("</productName>"));
                AppState.deviceInfos[index].productName = prodname;
                // highRes is set from this fixed set of names, independent of the model lists.
                if (prodname.equals("FI9828W") || prodname.equals("FI9826W") || prodname.equals("FI9826P") || prodname.equals("HD818W") || prodname.equals("HD818P") || prodname.equals("HD963W") || prodname.equals("EH8155") || prodname.equals("PX-3744")) {
                    AppState.deviceInfos[index].highRes = true;
                } else {
                    AppState.deviceInfos[index].highRes = false;
                }
                // Each scan writes false on every miss and true on a hit before breaking, so
                // afterwards the flag records whether the name is in that list. The legacy scan
                // has to run after the limited scan, or the limited scan would reset the limited
                // value that the legacy scan forces.
                int index4 = 0;
                while (index4 < limitedModels.length) {
                    if (prodname.equals(limitedModels[index4])) {
                        AppState.deviceInfos[index].limited = true;
                        break;
                    } else {
                        AppState.deviceInfos[index].limited = false;
                        index4++;
                    }
                }
                int index5 = 0;
                while (index5 < extendedModels.length) {
                    if (prodname.equals(extendedModels[index5])) {
                        AppState.deviceInfos[index].extended = true;
                        break;
                    } else {
                        AppState.deviceInfos[index].extended = false;
                        index5++;
                    }
                }
                int index6 = 0;
                while (index6 < legacyModels.length) {
                    if (prodname.equals(legacyModels[index6])) {
                        AppState.deviceInfos[index].legacy = true;
                        AppState.deviceInfos[index].limited = true;
                        break;
                    } else {
                        AppState.deviceInfos[index].legacy = false;
                        index6++;
                    }
                }
                int index7 = 0;
                while (index7 < specialModels.length) {
                    if (prodname.equals(specialModels[index7])) {
                        AppState.deviceInfos[index].special = true;
                        break;
                    } else {
                        AppState.deviceInfos[index].special = false;
                        index7++;
                    }
                }
                // On a match, when AppState.isPushRegistered is true, the device at this index is
                // also registered for push messages with the stored channel and user ids, and
                // pushRegistered marks that index.
                for (int index8 = 0; index8 < babyModels.length; index8++) {
                    if (prodname.equals(babyModels[index8])) {
                        AppState.deviceInfos[index].baby = true;
                        if (AppState.isPushRegistered) {
                            FSApi.MessagePushRegister(AppState.pushChannelId, AppState.pushUserId, index);
                            AppState.pushRegistered[index] = true;
                        }
                        break;
                    } else {
                        AppState.deviceInfos[index].baby = false;
                    }
                }
                // The Message with obj 134 is posted once the model flags are set, before the
                // remaining fields below are stored.
                if (VideoMain.handler != null) {
                    Message msg1 = new Message();
                    msg1.obj = 134;
                    VideoMain.handler.sendMessage(msg1);
                }
                String devName = server_info.substring(server_info.indexOf("<devName>") + 9, server_info.indexOf("</devName>"));
                AppState.deviceInfos[index].devName = devName;
                String mac = server_info.substring(server_info.indexOf("<mac>") + 5, server_info.indexOf("</mac>"));
                AppState.deviceInfos[index].mac = mac;
                String year = server_info.substring(server_info.indexOf("<year>") + 6, server_info.indexOf("</year>"));
                String month = server_info.substring(server_info.indexOf("<mon>") + 5, server_info.indexOf("</mon>"));
                String day = server_info.substring(server_info.indexOf("<day>") + 5, server_info.indexOf("</day>"));
                String hour = server_info.substring(server_info.indexOf("<hour>") + 6, server_info.indexOf("</hour>"));
                // Hour, minute and second are zero-padded to two digits, e.g. hour 7, minute 5 and
                // second 30 give "07:05:30". Year, month and day are kept as sent, and three
                // spaces separate the date part from the time.
                if (hour.length() == 1) {
                    hour = "0" + hour;
                }
                String min = server_info.substring(server_info.indexOf("<min>") + 5, server_info.indexOf("</min>"));
                if (min.length() == 1) {
                    min = "0" + min;
                }
                String sec = server_info.substring(server_info.indexOf("<sec>") + 5, server_info.indexOf("</sec>"));
                if (sec.length() == 1) {
                    sec = "0" + sec;
                }
                String datetime = String.valueOf(year) + "/" + month + "/" + day + "   " + hour + ":" + min + ":" + sec;
                AppState.deviceInfos[index].dateTime = datetime;
                String firmware = server_info.substring(server_info.indexOf("<firmwareVer>") + 13, server_info.indexOf("</firmwareVer>"));
                AppState.deviceInfos[index].firmwareVer = firmware;
                String hardware = server_info.substring(server_info.indexOf("<hardwareVer>") + 13, server_info.indexOf("</hardwareVer>"));
                AppState.deviceInfos[index].hardwareVer = hardware;
            }
        }
    }

    /**
     * Maps the single character four places after the first "pri" in the list onto permission,
     * e.g. "pri=3" yields 3. 3 becomes "2", 2 becomes "1" and 1 becomes "0"; any other character
     * leaves permission unchanged. The user-changed message is sent only when the guard passes.
     */
    public static void parsePriority(String userlist, int index) {
        if (userlist != null && userlist.length() > 0 && AppState.deviceConfigs[index] != null && userlist.indexOf("pri") >= 0) {
            String priority = userlist.substring(userlist.indexOf("pri") + 4, userlist.indexOf("pri") + 5);
            if (priority.equals("3")) {
                AppState.deviceInfos[index].permission = "2";
            } else if (priority.equals("2")) {
                AppState.deviceInfos[index].permission = "1";
            } else if (priority.equals("1")) {
                AppState.deviceInfos[index].permission = "0";
            }
            notifyUserChanged();
        }
    }

    /**
     * Fetches the user list and hands it to UserListParser.parseUsers when its result is 0. The
     * user-changed Message with obj 129 follows any non-empty response with a config present, even
     * a failed one.
     */
    public static void loadUserList(int index) {
        String userlist = FSApi.GetUserList(index);
        if (userlist != null && userlist.length() > 0 && AppState.deviceConfigs[index] != null) {
            if (userlist.substring(userlist.indexOf("<result>") + 8, userlist.indexOf("</result>")).equals("0")) {
                UserListParser.parseUsers(userlist, index);
            }
            notifyUserChanged();
        }
    }

    private static void onMotionUpdated(int index) {
    }

    /**
     * Both helpers build a new Message with only obj set, and do nothing when VideoMain.handler is
     * null.
     */
    private static void notifyStateChanged() {
        if (VideoMain.handler != null) {
            Message msg1 = new Message();
            msg1.obj = 124;
            VideoMain.handler.sendMessage(msg1);
        }
    }

    private static void notifyUserChanged() {
        if (VideoMain.handler != null) {
            Message msg1 = new Message();
            msg1.obj = 129;
            VideoMain.handler.sendMessage(msg1);
        }
    }
}
