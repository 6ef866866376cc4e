/*
 * Turns a device's semicolon-terminated key/value text into an AlarmConfig, and separately into a
 * user record stored in the shared AppState.userConfigs array. parse calls one private extractor
 * per field. Each extractor scans the whole input on its own with indexOf, so the extractors share
 * no state and their call order does not change any result. An extractor cuts its value from one
 * character past its key up to the next ';', and returns an empty string when the key is not found
 * at an index above zero. storeUsers uses the same kind of scan but strips one extra character
 * from each side of names and passwords.
 */
package com.jallevan.config;

import com.jallevan.control.AppState;
import com.jallevan.model.DeviceRecord;

/**
 * 报警配置解析器
 * <p>
 * 从设备返回的键值对格式文本中提取报警相关配置信息。
 * 主要处理以下数据：
 * <ul>
 *     <li>报警配置 - 移动检测/输入检测/音频检测的开关、灵敏度、联动等</li>
 *     <li>一周布防时间 - 7天 x 3个时间段的布防计划</li>
 *     <li>其他通知配置 - 邮件通知、HTTP 上传、上传间隔等</li>
 *     <li>用户信息 - 设备上已配置的 8 个用户账号</li>
 * </ul>
 * <p>
 * 使用示例：
 * <pre>
 * AlarmConfig config = AlarmConfigParser.parse(responseText);
 * AlarmConfigParser.storeUsers(responseText, 0);
 * </pre>
 *
 * @see AlarmConfig - 报警配置数据结构
 * @see DeviceRecord - 用户数据结构
 */
public class AlarmConfigParser {

    /**
     * 解析报警配置数据
     * <p>
     * 本方法逐一提取每个参数的值，提取失败时返回空字符串。
     * <p>
     * 从文本中查找 key 的位置，跳过 key 后的一个分隔字符，取到 ; 之间的内容作为 value。
     *
     * @param data 设备返回的报警配置文本
     * @return 包含所有报警配置参数的 AlarmConfig 对象
     */
    public static AlarmConfig parse(String data) {
        // Every assignment below is a separate search of the whole of data, so a missing key
        // blanks only its own field. Null data, or a key with no later ';', makes indexOf or
        // substring throw, and then parse returns no config at all.
        AlarmConfig alarmConfig = new AlarmConfig();
        alarmConfig.motionArmed = extractMotionArmed(data);
        alarmConfig.motionSensitivity = extractMotionSensitivity(data);
        alarmConfig.motionCompensation = extractMotionCompensation(data);
        alarmConfig.inputArmed = extractInputArmed(data);
        alarmConfig.ioInLevel = extractIoInLevel(data);
        alarmConfig.soundDetectArmed = extractSoundDetectArmed(data);
        alarmConfig.soundDetectSensitivity = extractSoundDetectSensitivity(data);
        alarmConfig.ioLinkage = extractIoLinkage(data);
        alarmConfig.preset = extractPreset(data);
        alarmConfig.ioOutLevel = extractIoOutLevel(data);
        alarmConfig.mail = extractMail(data);
        alarmConfig.uploadInterval = extractUploadInterval(data);
        alarmConfig.http = extractHttp(data);
        alarmConfig.httpUrl = extractHttpUrl(data);
        alarmConfig.scheduleEnable = extractScheduleEnable(data);
        // The 21 schedule fields are read as seven days starting with Sunday, each day with slots
        // 0, 1 and 2; every slot stays a raw string and no time format is parsed here.
        alarmConfig.scheduleSun0 = extractScheduleSun0(data);
        alarmConfig.scheduleSun1 = extractScheduleSun1(data);
        alarmConfig.scheduleSun2 = extractScheduleSun2(data);
        alarmConfig.scheduleMon0 = extractScheduleMon0(data);
        alarmConfig.scheduleMon1 = extractScheduleMon1(data);
        alarmConfig.scheduleMon2 = extractScheduleMon2(data);
        alarmConfig.scheduleTue0 = extractScheduleTue0(data);
        alarmConfig.scheduleTue1 = extractScheduleTue1(data);
        alarmConfig.scheduleTue2 = extractScheduleTue2(data);
        alarmConfig.scheduleWed0 = extractScheduleWed0(data);
        alarmConfig.scheduleWed1 = extractScheduleWed1(data);
        alarmConfig.scheduleWed2 = extractScheduleWed2(data);
        alarmConfig.scheduleThu0 = extractScheduleThu0(data);
        alarmConfig.scheduleThu1 = extractScheduleThu1(data);
        alarmConfig.scheduleThu2 = extractScheduleThu2(data);
        alarmConfig.scheduleFri0 = extractScheduleFri0(data);
        alarmConfig.scheduleFri1 = extractScheduleFri1(data);
        alarmConfig.scheduleFri2 = extractScheduleFri2(data);
        alarmConfig.scheduleSat0 = extractScheduleSat0(data);
        alarmConfig.scheduleSat1 = extractScheduleSat1(data);
        alarmConfig.scheduleSat2 = extractScheduleSat2(data);
        return alarmConfig;
    }

    /**
     * 存储用户信息
     * <p>
     * 从设备返回数据中提取 8 个用户的用户名、密码和权限等级信息，
     * 存入 AppState.userConfigs 数组的指定槽位。
     * 用户名和密码的值两侧各去掉一个字符（引号），权限等级原样截取。
     *
     * @param data   设备返回的用户配置文本
     * @param index  用户记录存放的槽位索引
     */
    public static void storeUsers(String data, int index) {
        // One DeviceRecord collects all eight users and replaces the whole slot at the end, so a
        // user absent from data ends up with empty strings instead of keeping an earlier value.
        DeviceRecord user = new DeviceRecord();
        // num runs from 1 to 8 inclusive and builds the keys user1_name through user8_pri; keys
        // for any other number in data are not read.
        for (int num = 1; num < 9; num++) {
            String userName = "";
            String password = "";
            String level = "";
            String nameKey = "user" + num + "_name";
            String pwdKey = "user" + num + "_pwd";
            String priKey = "user" + num + "_pri";
            // Each key is searched from the start of data, so its first occurrence wins; both -1
            // (absent) and 0 (key at the very start) fail the > 0 checks below and leave that
            // field empty.
            int nameIdx = data.indexOf(nameKey);
            int pwdIdx = data.indexOf(pwdKey);
            int priIdx = data.indexOf(priKey);
            if (nameIdx > 0) {
                String nameSection = data.substring(nameIdx);
                // The value starts two characters past the key and stops one before the first ';'
                // after it, which drops the separator and one surrounding character on each side.
                // For user1_name="admin"; the key is 10 long, so the cut runs from offset 12 to
                // the ';' at 18 minus 1, giving admin. If no ';' follows, the end becomes -2 and
                // substring throws StringIndexOutOfBoundsException.
                userName = nameSection.substring(nameKey.length() + 2, nameSection.indexOf(";") - 1);
            }
            if (pwdIdx > 0) {
                String pwdSection = data.substring(pwdIdx);
                // Same cut as for the name: in user2_pwd="abc"; the 9-character key gives a begin
                // of 11 and the ';' at 15 gives an end of 14, so the result is abc. An unquoted
                // user2_pwd=ab; makes begin equal end and yields "".
                password = pwdSection.substring(pwdKey.length() + 2, pwdSection.indexOf(";") - 1);
            }
            if (priIdx > 0) {
                String priSection = data.substring(priIdx);
                // Privilege is cut like the alarm fields, skipping one separator with no trimming:
                // user1_pri=2; has a 9-character key, so the cut runs from 10 to the ';' at 11,
                // giving "2".
                level = priSection.substring(priKey.length() + 1, priSection.indexOf(";"));
            }
            // The switch maps num onto the record's separate numbered fields; the default branch
            // cannot be reached because num stays within 1..8.
            switch (num) {
                case 1:
                    user.user1Name = userName;
                    user.user1Password = password;
                    user.user1Privilege = level;
                    break;
                case 2:
                    user.user2Name = userName;
                    user.user2Password = password;
                    user.user2Privilege = level;
                    break;
                case 3:
                    user.user3Name = userName;
                    user.user3Password = password;
                    user.user3Privilege = level;
                    break;
                case 4:
                    user.user4Name = userName;
                    user.user4Password = password;
                    user.user4Privilege = level;
                    break;
                case 5:
                    user.user5Name = userName;
                    user.user5Password = password;
                    user.user5Privilege = level;
                    break;
                case 6:
                    user.user6Name = userName;
                    user.user6Password = password;
                    user.user6Privilege = level;
                    break;
                case 7:
                    user.user7Name = userName;
                    user.user7Password = password;
                    user.user7Privilege = level;
                    break;
                case 8:
                    user.user8Name = userName;
                    user.user8Password = password;
                    user.user8Privilege = level;
                    break;
                default:
                    break;
            }
        }
        // index must be a valid position in AppState.userConfigs, or an
        // ArrayIndexOutOfBoundsException is thrown; the slot's previous record is replaced, not
        // merged.
        AppState.userConfigs[index] = null;
        AppState.userConfigs[index] = user;
    }

    /** 解析移动检测布防开关 */
    private static String extractMotionArmed(String data) {
        String result = "";
        // The > 0 test treats both absent (-1) and offset 0 as not found, so a response that
        // begins directly with this key yields "".
        int startIndex = data.indexOf("alarm_motion_armed");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_motion_armed".length();
            // The value begins one character after the 18-character key and ends before the first
            // ';' after it: alarm_motion_armed=1; is cut from 19 to 20, giving "1".
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析移动检测灵敏度 */
    private static String extractMotionSensitivity(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_motion_sensitivity");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_motion_sensitivity".length();
            // With the 24-character key, alarm_motion_sensitivity=5; is cut from offset 25 to the
            // ';' at 26, giving "5".
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析移动检测补偿开关 */
    private static String extractMotionCompensation(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_motion_compensation");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_motion_compensation".length();
            // For this 25-character key the value starts at offset 26; if no ';' follows, indexOf
            // gives -1 and substring throws instead of returning "".
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析输入检测布防开关 */
    private static String extractInputArmed(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_input_armed");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_input_armed".length();
            // The key is 17 characters, so alarm_input_armed=0; yields offsets 18 to 19, "0", and
            // an empty value as in alarm_input_armed=; yields "".
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析IO输入电平 */
    private static String extractIoInLevel(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_ioin_level");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_ioin_level".length();
            // The key is 16 characters; the character at offset 16 is skipped whatever it is, and
            // is not checked to be '='.
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析声音检测布防开关 */
    private static String extractSoundDetectArmed(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_sounddetect_armed");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_sounddetect_armed".length();
            // The 23-character key puts the value at offset 24; a value that itself contains ';'
            // is cut at its first ';'.
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析声音检测灵敏度 */
    private static String extractSoundDetectSensitivity(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_sounddetect_sensitivity");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_sounddetect_sensitivity".length();
            // The key is 29 characters; only its first occurrence is read, so if it appears twice
            // the later value is ignored.
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析 IO 联动配置 */
    private static String extractIoLinkage(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_iolinkage");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_iolinkage".length();
            // alarm_iolinkage is 15 characters, so alarm_iolinkage=1; gives "1"; nothing is
            // trimmed, so a space after '=' stays in the value.
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析预置位联动配置 */
    private static String extractPreset(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_preset");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_preset".length();
            // The key is 12 characters; the value comes back as raw text and is not converted to a
            // number.
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析IO输出电平 */
    private static String extractIoOutLevel(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_ioout_level");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_ioout_level".length();
            // The 17-character key is cut like alarm_ioin_level; in alarm_ioout_level; the ';'
            // sits right after the key, so the begin of 18 passes the end of 17 and substring
            // throws.
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析邮件通知开关 */
    private static String extractMail(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_mail");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_mail".length();
            // The key is 10 characters, so alarm_mail=1; yields offsets 11 to 12, "1".
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析上传间隔设置 */
    private static String extractUploadInterval(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_upload_interval");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_upload_interval".length();
            // The key is 21 characters; the interval stays text, e.g. alarm_upload_interval=30;
            // gives "30".
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析HTTP上传开关 */
    private static String extractHttp(String data) {
        String result = "";
        // "alarm_http" is also the start of "alarm_http_url", so this returns the flag only when
        // the plain entry comes first in data. If the URL entry is found first, the cut skips its
        // '_' and yields text beginning "url=".
        int startIndex = data.indexOf("alarm_http");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_http".length();
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析HTTP URL地址 */
    private static String extractHttpUrl(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_http_url");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_http_url".length();
            // The key is 14 characters; a URL containing ';' is cut at that ';', because the end
            // is the first ';' after the key.
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析布防时间启用状态 */
    private static String extractScheduleEnable(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_schedule_enable");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_schedule_enable".length();
            // The key is 21 characters, so alarm_schedule_enable=1; gives "1".
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析周日第一个时间段 */
    private static String extractScheduleSun0(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_schedule_sun_0");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_schedule_sun_0".length();
            // Every day/slot key is 20 characters, so the value starts at offset 21, e.g.
            // alarm_schedule_sun_0=0; gives "0"; the schedule extractors differ only in their key.
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析周日第二个时间段 */
    private static String extractScheduleSun1(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_schedule_sun_1");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_schedule_sun_1".length();
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析周日第三个时间段 */
    private static String extractScheduleSun2(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_schedule_sun_2");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_schedule_sun_2".length();
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析周一第一个时间段 */
    private static String extractScheduleMon0(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_schedule_mon_0");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_schedule_mon_0".length();
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析周一第二个时间段 */
    private static String extractScheduleMon1(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_schedule_mon_1");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_schedule_mon_1".length();
            // The search covers the whole response, so this key is accepted wherever it appears in
            // data, not only near the other schedule keys.
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析周一第三个时间段 */
    private static String extractScheduleMon2(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_schedule_mon_2");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_schedule_mon_2".length();
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析周二第一个时间段 */
    private static String extractScheduleTue0(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_schedule_tue_0");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_schedule_tue_0".length();
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析周二第二个时间段 */
    private static String extractScheduleTue1(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_schedule_tue_1");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_schedule_tue_1".length();
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析周二第三个时间段 */
    private static String extractScheduleTue2(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_schedule_tue_2");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_schedule_tue_2".length();
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析周三第一个时间段 */
    private static String extractScheduleWed0(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_schedule_wed_0");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_schedule_wed_0".length();
            // The slot text is returned exactly as cut, with no check of its length or content.
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析周三第二个时间段 */
    private static String extractScheduleWed1(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_schedule_wed_1");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_schedule_wed_1".length();
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析周三第三个时间段 */
    private static String extractScheduleWed2(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_schedule_wed_2");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_schedule_wed_2".length();
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析周四第一个时间段 */
    private static String extractScheduleThu0(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_schedule_thu_0");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_schedule_thu_0".length();
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析周四第二个时间段 */
    private static String extractScheduleThu1(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_schedule_thu_1");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_schedule_thu_1".length();
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析周四第三个时间段 */
    private static String extractScheduleThu2(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_schedule_thu_2");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_schedule_thu_2".length();
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析周五第一个时间段 */
    private static String extractScheduleFri0(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_schedule_fri_0");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_schedule_fri_0".length();
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析周五第二个时间段 */
    private static String extractScheduleFri1(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_schedule_fri_1");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_schedule_fri_1".length();
            // A missing key gives "" here while the other days still fill, so a partial schedule
            // can come back without any error.
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析周五第三个时间段 */
    private static String extractScheduleFri2(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_schedule_fri_2");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_schedule_fri_2".length();
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析周六第一个时间段 */
    private static String extractScheduleSat0(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_schedule_sat_0");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_schedule_sat_0".length();
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析周六第二个时间段 */
    private static String extractScheduleSat1(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_schedule_sat_1");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_schedule_sat_1".length();
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }

    /** 解析周六第三个时间段 */
    private static String extractScheduleSat2(String data) {
        String result = "";
        int startIndex = data.indexOf("alarm_schedule_sat_2");
        if (startIndex > 0) {
            String segment = data.substring(startIndex);
            int length = "alarm_schedule_sat_2".length();
            // This is the last field parse reads; like the others, it throws rather than returning
            // "" when its key has no ';' after it.
            result = segment.substring(length + 1, segment.indexOf(";"));
        }
        return result;
    }
}
