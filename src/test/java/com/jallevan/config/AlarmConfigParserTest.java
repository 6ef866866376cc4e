/*
 * Checks AlarmConfigParser against generated camera text in "var key=value;" form. One builder
 * gives every alarm key plus all eight users, so the same text feeds parse and storeUsers. It runs
 * under Robolectric and writes the static AppState.userConfigs. Each field gets a distinct value,
 * so a field read from the wrong key fails.
 */
package com.jallevan.config;

import static org.junit.Assert.*;

import com.jallevan.control.AppState;
import com.jallevan.model.DeviceRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlarmConfigParserTest {
    /**
     * Lower-case day prefixes that build the schedule keys and, capitalised, the AlarmConfig field
     * names.
     */
    private static final String[] DAYS = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};

    /** An MJ get_params.cgi answer: one "var key=value;" line per setting; schedule d_n holds 1dn. */
    private static String mjParams() {
        StringBuilder t = new StringBuilder("var id='00A1B2C3D4E5';\n"
                + "var user1_name='admin';\nvar user1_pwd='s3cret';\nvar user1_pri=2;\n"
                + "var user2_name='';\nvar user2_pwd='';\nvar user2_pri=0;\n");
        for (int n = 3; n <= 8; n++) {
            // n % 3 gives privileges 0, 1, 2, 0, 1, 2 for users 3 to 8, so user5 gets u5, p5 and
            // privilege 2.
            t.append("var user" + n + "_name='u" + n + "';\nvar user" + n + "_pwd='p" + n + "';\nvar user" + n + "_pri=" + n % 3 + ";\n");
        }
        t.append("var alarm_motion_armed=1;\nvar alarm_motion_sensitivity=5;\nvar alarm_motion_compensation=0;\n"
                + "var alarm_input_armed=1;\nvar alarm_ioin_level=0;\nvar alarm_iolinkage=1;\nvar alarm_preset=3;\n"
                + "var alarm_ioout_level=1;\nvar alarm_mail=1;\nvar alarm_upload_interval=30;\nvar alarm_http=1;\n"
                + "var alarm_http_url='http://srv/up';\nvar alarm_sounddetect_armed=1;\n"
                + "var alarm_sounddetect_sensitivity=7;\nvar alarm_schedule_enable=1;\n");
        for (int d = 0; d < 7; d++) {
            for (int n = 0; n < 3; n++) {
                // Each value is 1 then the day and slot digits, so alarm_schedule_tue_1 gets 121
                // since tue is index 2.
                t.append("var alarm_schedule_" + DAYS[d] + "_" + n + "=1" + d + n + ";\n");
            }
        }
        return t.toString();
    }

    @Test
    public void parseReadsEveryKeyIntoItsOwnField() {
        AlarmConfig c = AlarmConfigParser.parse(mjParams());
        String[] got = {c.motionArmed, c.motionSensitivity, c.motionCompensation, c.inputArmed, c.ioInLevel,
                c.ioLinkage, c.preset, c.ioOutLevel, c.mail, c.uploadInterval, c.http, c.httpUrl,
                c.soundDetectArmed, c.soundDetectSensitivity, c.scheduleEnable};
        // Values keep their raw form, so the quoted url comes back with its single quotes.
        assertArrayEquals(new String[] {"1", "5", "0", "1", "0", "1", "3", "1", "1", "30", "1", "'http://srv/up'",
                "1", "7", "1"}, got);
        for (int d = 0; d < 7; d++) {
            for (int n = 0; n < 3; n++) {
                // Day wed and slot 0 give scheduleWed0; reflection lets one loop check all 21
                // fields.
                String field = "schedule" + Character.toUpperCase(DAYS[d].charAt(0)) + DAYS[d].substring(1) + n;
                assertEquals(field, "1" + d + n, ReflectionHelpers.getField(c, field));
            }
        }
    }

    @Test
    public void parseQuirks() {
        // A missing key, and a key at the very start of the text, both give "".
        AlarmConfig c = AlarmConfigParser.parse("alarm_motion_armed=1;\nvar alarm_mail=0;\n");
        assertEquals("", c.motionArmed);
        assertEquals("0", c.mail);
        assertEquals("", c.inputArmed);
        // "alarm_http" matches the start of "alarm_http_url" when the url comes first.
        c = AlarmConfigParser.parse("var alarm_http_url=x;\nvar alarm_http=1;\n");
        // The value starts one character past the alarm_http text, skipping the _ as if it were =,
        // which gives url=x.
        assertEquals("url=x", c.http);
        assertEquals("x", c.httpUrl);
    }

    @Test
    public void storeUsersFillsAllEightUsersOfTheSlot() {
        // Slot 1 is cleared first so the final assertNull proves storeUsers writes only the slot
        // it is given.
        AppState.userConfigs[1] = null;
        AlarmConfigParser.storeUsers(mjParams(), 2);
        DeviceRecord u = AppState.userConfigs[2];
        for (int n = 1; n <= 8; n++) {
            // Users 1 and 2 come from the fixed header, users 3 to 8 from the loop in mjParams.
            String[] want = n == 1 ? new String[] {"admin", "s3cret", "2"}
                    : n == 2 ? new String[] {"", "", "0"} : new String[] {"u" + n, "p" + n, "" + n % 3};
            String[] got = {ReflectionHelpers.getField(u, "user" + n + "Name"),
                    ReflectionHelpers.getField(u, "user" + n + "Password"), ReflectionHelpers.getField(u, "user" + n + "Privilege")};
            assertArrayEquals("user" + n, want, got);
        }
        assertNull(AppState.userConfigs[1]);
    }
}
