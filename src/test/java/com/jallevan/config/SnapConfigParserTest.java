/*
 * Plain JUnit test, with no Robolectric, for SnapConfigParser reading motion detection XML into
 * AlarmState. It builds a full answer holding every tag, then a short one showing how missing and
 * leading tags come out.
 */
package com.jallevan.config;

import static org.junit.Assert.*;

import org.junit.Test;

public class SnapConfigParserTest {
    @Test
    public void parseReadsEveryTagIntoItsOwnField() {
        StringBuilder xml = new StringBuilder("<CGI_Result>\n<result>0</result>\n<isEnable>1</isEnable>\n"
                + "<linkage>14</linkage>\n<snapInterval>2</snapInterval>\n<sensitivity>3</sensitivity>\n"
                + "<triggerInterval>15</triggerInterval>\n");
        for (int i = 0; i < 7; i++) {
            // Each schedule value is one fixed digit prefix with the index appended, so schedule3
            // ends in 3 and a swapped field fails.
            xml.append("<schedule").append(i).append(">28147497671065").append(i).append("</schedule").append(i).append(">\n");
        }
        for (int i = 0; i < 10; i++) {
            // Areas follow the same pattern, area4 getting 1024.
            xml.append("<area").append(i).append(">102").append(i).append("</area").append(i).append(">\n");
        }
        xml.append("</CGI_Result>");

        AlarmState s = SnapConfigParser.parse(xml.toString());
        assertEquals("1", s.isEnable);
        assertEquals("14", s.linkage);
        assertEquals("2", s.snapInterval);
        assertEquals("3", s.sensitivity);
        assertEquals("15", s.triggerInterval);
        String[] schedules = {s.schedule0, s.schedule1, s.schedule2, s.schedule3, s.schedule4, s.schedule5, s.schedule6};
        for (int i = 0; i < 7; i++) {
            assertEquals("schedule" + i, "28147497671065" + i, schedules[i]);
        }
        String[] areas = {s.area0, s.area1, s.area2, s.area3, s.area4, s.area5, s.area6, s.area7, s.area8, s.area9};
        for (int i = 0; i < 10; i++) {
            assertEquals("area" + i, "102" + i, areas[i]);
        }
        // a missing tag, or one at the very start of the text, gives ""
        s = SnapConfigParser.parse("<isEnable>1</isEnable><linkage>2</linkage>");
        assertEquals("", s.isEnable);
        assertEquals("2", s.linkage);
        assertEquals("", s.sensitivity);
    }
}
