/*
 * Drives DeviceInfoParser through slot 1 with canned camera answers and checks what lands in the
 * static AppState arrays. setUp rebuilds all four slots before each test and gives only slot 1 a
 * DeviceInfo, so tests can also show other slots stay untouched. devType on that config selects
 * the var-line form (0) or the XML form (1). Several tests parse twice to show that a failing
 * result code keeps the earlier values.
 */
package com.jallevan.control;

import static org.junit.Assert.*;

import com.jallevan.model.DeviceInfo;
import com.jallevan.model.DeviceInfo2;
import com.jallevan.sdk.FSApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** The parsers read the camera's answers from FSApi; this test's shadow of it hands them fixed texts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceInfoParserTest.CameraAnswers.class)
public class DeviceInfoParserTest {
    /**
     * The only slot given a config in setUp; any other index stands for an empty slot.
     */
    private static final int SLOT = 1;

    /**
     * Robolectric swaps these in for FSApi's static methods; the index is ignored, so every slot
     * gets the same text.
     */
    @Implements(FSApi.class)
    public static class CameraAnswers {
        /**
         * Static and shared across tests, so each test that reads an answer assigns it before
         * parsing.
         */
        static String devState, devInfo, userList;

        @Implementation
        protected static String GetDevState(int index) {
            return devState;
        }

        @Implementation
        protected static String GetDevInfo(int index) {
            return devInfo;
        }

        @Implementation
        protected static String GetUserList(int index) {
            return userList;
        }
    }

    @Before
    public void setUp() {
        // AppState lives across tests, so every slot is reset: configs and user records to null,
        // status to a fresh DeviceInfo2 whose permission is "2".
        for (int i = 0; i < 4; i++) {
            AppState.deviceConfigs[i] = null;
            AppState.deviceInfos[i] = new DeviceInfo2();
            AppState.userConfigs[i] = null;
        }
        // devType starts at 0, so slot 1 reads var lines unless a test sets it to 1.
        AppState.deviceConfigs[SLOT] = new DeviceInfo();
    }

    private static DeviceInfo2 info() {
        return AppState.deviceInfos[SLOT];
    }

    @Test
    public void mjPriorityAndStatusSetPermission() {
        // MJ pri 1 visitor -> "0", 3 admin -> "2", 2 operator -> "1"; another value keeps the last one
        String[][] cases = {{"1", "0"}, {"3", "2"}, {"2", "1"}, {"0", "1"}};
        for (String[] c : cases) {
            // The cases run in order on one slot, so the last case sees the "1" left by the one
            // before it.
            DeviceInfoParser.parsePriority("var user='u';\nvar pri=" + c[0] + ";\n", SLOT);
            assertEquals("pri " + c[0], c[1], info().permission);
        }
        // a slot with no device: nothing changes
        DeviceInfoParser.parsePriority("var pri=1;\n", 2);
        assertEquals("2", AppState.deviceInfos[2].permission);
        // setDeviceStatus stores the level as text in the same field
        DeviceInfoParser.setDeviceStatus(0, SLOT);
        assertEquals("0", info().permission);
        // Slot 0 still reads "2", so setDeviceStatus writes only the slot it is given.
        assertEquals("2", AppState.deviceInfos[0].permission);
    }

    @Test
    public void mjDeviceStateReadsPtzSettings() {
        // One var line per key; led_mode is present but no field is checked for it.
        CameraAnswers.devState = "var led_mode=1;\nvar ptz_center_onstart=1;\nvar ptz_patrol_h_rounds=2;\n"
                + "var ptz_patrol_v_rounds=3;\nvar ptz_patrol_rate=10;\nvar ptz_patrol_up_rate=11;\n"
                + "var ptz_patrol_down_rate=12;\nvar ptz_patrol_left_rate=13;\nvar ptz_patrol_right_rate=14;\n"
                + "var ptz_disable_preset=0;\n";
        DeviceInfoParser.parseDeviceState(SLOT);
        DeviceInfo2 d = info();
        assertArrayEquals(new String[] {"1", "2", "3", "10", "11", "12", "13", "14"},
                new String[] {d.centerOnStart, d.patrolHRounds, d.patrolVRounds, d.patrolRate, d.patrolUpRate,
                        d.patrolDownRate, d.patrolLeftRate, d.patrolRightRate});
        assertTrue(d.presetDisabled); // the code maps ptz_disable_preset=0 to true
        // A second parse holding only the preset key turns the flag off again, so it is set anew
        // on each read.
        CameraAnswers.devState = "var ptz_disable_preset=1;\n";
        DeviceInfoParser.parseDeviceState(SLOT);
        assertFalse(info().presetDisabled);
    }

    @Test
    public void h264DeviceStateReadsXml() {
        AppState.deviceConfigs[SLOT].devType = 1;
        CameraAnswers.devState = "<CGI_Result><result>0</result><IOAlarm>1</IOAlarm>"
                + "<motionDetectAlarm>2</motionDetectAlarm><soundAlarm>0</soundAlarm><record>1</record>"
                + "<sdState>3</sdState><sdFreeSpace>1000k</sdFreeSpace><sdTotalSpace>2000k</sdTotalSpace>"
                + "<ntpState>1</ntpState><ddnsState>4</ddnsState><upnpState>5</upnpState>"
                + "<isWifiConnected>1</isWifiConnected><infraLedState>0</infraLedState></CGI_Result>";
        DeviceInfoParser.parseDeviceState(SLOT);
        DeviceInfo2 d = info();
        assertArrayEquals(new String[] {"2", "1", "3", "1000k", "2000k", "1", "4", "5", "1", "0"},
                new String[] {d.motionAlarm, d.record, d.sdState, d.sdFreeSpace, d.sdTotalSpace, d.ntpState,
                        d.ddnsState, d.upnpState, d.wifiConnected, d.infraLedState});
        assertArrayEquals(new String[] {"1", "0"}, new String[] {d.ioAlarm, d.soundAlarm});

        // Only result and record change: with result -1, record keeping "1" instead of the new "0"
        // shows nothing was copied.
        CameraAnswers.devState = CameraAnswers.devState.replace("<result>0<", "<result>-1<")
                .replace("<record>1<", "<record>0<");
        DeviceInfoParser.parseDeviceState(SLOT);
        assertEquals("1", info().record);
    }

    private static String devInfo(String product) {
        // Builds a successful answer around the given product name, with the clock sent as
        // separate unpadded number tags.
        return "<CGI_Result><result>0</result><productName>" + product + "</productName>"
                + "<devName>Hall</devName><mac>00626E4A1B2C</mac>"
                + "<year>2024</year><mon>5</mon><day>3</day><hour>7</hour><min>8</min><sec>9</sec>"
                + "<firmwareVer>1.11.1.8</firmwareVer><hardwareVer>1.4.1.8</hardwareVer>"
                + "</CGI_Result>";
    }

    @Test
    public void devInfoReadsFieldsAndPadsTime() {
        CameraAnswers.devInfo = devInfo("FI9821W");
        DeviceInfoParser.parseDevInfo(SLOT);
        DeviceInfo2 d = info();
        // The clock is joined as year/month/day, three spaces, then hour:minute:second; hour 7
        // becomes 07 while month and day stay unpadded.
        assertArrayEquals(new String[] {"FI9821W", "Hall", "00626E4A1B2C", "2024/5/3   07:08:09", "1.11.1.8", "1.4.1.8"},
                new String[] {d.productName, d.devName, d.mac, d.dateTime, d.firmwareVer, d.hardwareVer});

        // With result -3 the slot keeps productName from the earlier parse.
        CameraAnswers.devInfo = devInfo("FI9828W").replace("<result>0<", "<result>-3<");
        DeviceInfoParser.parseDevInfo(SLOT);
        assertEquals("FI9821W", info().productName);

        // no device info yet: nothing is read
        for (String none : new String[] {"", null}) {
            CameraAnswers.devInfo = none;
            DeviceInfoParser.parseDevInfo(SLOT);
            assertEquals("FI9821W", info().productName);
        }
    }

    @Test
    public void devInfoClassifiesTheModel() {
        // product -> highRes, limited, extended, legacy, special, baby
        Object[][] cases = {
                {"FI9828W", true, true, true, false, false, false},
                {"FI9821W", false, true, true, false, true, false},
                {"FI9805E", false, true, false, true, false, false},
                {"FosBaby", false, false, true, false, false, true},
                {"PX-3744", true, false, false, false, false, false},
        };
        // The cases run back to back on one slot, so a flag true for one model and false for the
        // next shows each parse clears flags as well as setting them.
        for (Object[] c : cases) {
            CameraAnswers.devInfo = devInfo((String) c[0]);
            DeviceInfoParser.parseDevInfo(SLOT);
            DeviceInfo2 d = info();
            boolean[] got = {d.highRes, d.limited, d.extended, d.legacy, d.special, d.baby};
            for (int i = 0; i < got.length; i++) {
                assertEquals(c[0] + " flag " + i, c[i + 1], got[i]);
            }
        }
    }

    /** An H.264 getUserList answer: name, an encoded separator and the privilege as last character. */
    private static final String USERS = "<CGI_Result>\n<result>0</result>\n"
            + "<usr1>admin%2B2</usr1>\n<usr2>my%20cam%2B0</usr2>\n<usr3></usr3>\n<usr4></usr4>\n"
            + "<usr5></usr5>\n<usr6></usr6>\n<usr7></usr7>\n<usr8>op%2B1</usr8>\n</CGI_Result>";

    /**
     * Reads account n's Name and Privilege from slot 1 by reflection, since DeviceRecord has one
     * field per number.
     */
    private static String[] user(int n) {
        return new String[] {ReflectionHelpers.getField(AppState.userConfigs[SLOT], "user" + n + "Name"),
                ReflectionHelpers.getField(AppState.userConfigs[SLOT], "user" + n + "Privilege")};
    }

    @Test
    public void userListSplitsAtPercentIntoTheSlot() {
        // Different web and media ports keep names encoded, in contrast to the next test.
        AppState.deviceConfigs[SLOT].webPort = 88;
        AppState.deviceConfigs[SLOT].mediaPort = 89;
        // Result -2 leaves userConfigs[SLOT] null, so no record is made for a failed answer.
        CameraAnswers.userList = USERS.replace("<result>0<", "<result>-2<");
        DeviceInfoParser.loadUserList(SLOT);
        assertNull(AppState.userConfigs[SLOT]);

        CameraAnswers.userList = USERS;
        DeviceInfoParser.loadUserList(SLOT);
        // admin%2B2 gives the name before the first % and the privilege from the final character,
        // 2.
        assertArrayEquals(new String[] {"admin", "2"}, user(1));
        assertArrayEquals(new String[] {"my", "0"}, user(2)); // not decoded: cut at the first %
        assertArrayEquals(new String[] {"", ""}, user(3));
        assertArrayEquals(new String[] {"op", "1"}, user(8));
        // Slot 0 stays null, so the record goes only to the index passed in.
        assertNull(AppState.userConfigs[0]);
    }

    @Test
    public void userListIsDecodedWhenWebAndMediaPortAreEqual() {
        // Equal web and media ports turn on decoding, so %20 becomes a space and the name keeps
        // both words.
        AppState.deviceConfigs[SLOT].webPort = 88;
        AppState.deviceConfigs[SLOT].mediaPort = 88;
        CameraAnswers.userList = USERS;
        DeviceInfoParser.loadUserList(SLOT);
        assertArrayEquals(new String[] {"admin", "2"}, user(1));
        assertArrayEquals(new String[] {"my cam", "0"}, user(2));
    }
}
