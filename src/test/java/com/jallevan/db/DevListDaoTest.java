/*
 * Exercises DevListDao against a real SQLite file under Robolectric: insert with duplicate
 * detection, reading back, update keyed on the old row, and delete. setUp drops the helper
 * singleton and the database file so each test starts with an empty table. dev builds a device
 * whose media port is always its web port plus one, and row flattens every stored column into one
 * string so a single assert checks them all.
 */
package com.jallevan.db;

import static org.junit.Assert.*;

import com.jallevan.model.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DevListDaoTest {
    private DevListDao dao;

    @Before
    public void setUp() {
        // The helper is a static singleton; without clearing it, getInstance would return the
        // helper from the previous test, still bound to the database file deleted on the next
        // line.
        ReflectionHelpers.setStaticField(DevListDbHelper.class, "instance", null);
        RuntimeEnvironment.getApplication().deleteDatabase("list.db");
        dao = new DevListDao(DevListDbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase());
    }

    /**
     * mediaPort is always port + 1, so a device made with 88 reads back with 89 in the row strings
     * below.
     */
    private static DeviceInfo dev(String name, String ip, int port, String uid) {
        DeviceInfo d = new DeviceInfo();
        d.devType = 1;
        d.devName = name;
        d.ip = ip;
        d.webPort = port;
        d.mediaPort = port + 1;
        d.uid = uid;
        d.userName = "admin";
        d.passWord = "pw";
        return d;
    }

    /** devType|devName|ip|streamType|webPort|mediaPort|uid|userName|passWord */
    private static String row(DeviceInfo d) {
        // A null field prints as "null", so the expected strings also prove which values come back
        // empty rather than null.
        return d.devType + "|" + d.devName + "|" + d.ip + "|" + d.streamType + "|" + d.webPort + "|"
                + d.mediaPort + "|" + d.uid + "|" + d.userName + "|" + d.passWord;
    }

    @Test
    public void emptyTableGivesNullAndStoredRowReadsBackWithStreamTypeZero() {
        // An empty table gives null, not an empty array, so callers must check for null before
        // taking the length.
        assertNull(dao.getAllDevs());
        DeviceInfo d = dev("Door", "192.168.1.10", 88, null);
        d.streamType = 1;
        assertTrue(dao.insertDev(d));
        DeviceInfo[] all = dao.getAllDevs();
        // streamType was set to 1 before the insert, but the row below shows 0, and the null uid
        // comes back as an empty string.
        assertEquals(1, all.length);
        // streamType is always stored as 0; a null uid as ""
        assertEquals("1|Door|192.168.1.10|0|88|89||admin|pw", row(all[0]));
    }

    @Test
    public void duplicateIsByUidElseByIpAndWebPort() {
        // With uid: by uid only, the port is ignored.
        assertTrue(dao.insertDev(dev("A", "10.0.0.1", 80, "UID-A")));
        // The ip and port differ from A's, yet the same uid alone makes this a duplicate.
        assertFalse(dao.insertDev(dev("A2", "10.0.0.2", 81, "UID-A")));
        // Same ip and port but another uid is a new device.
        assertTrue(dao.insertDev(dev("B", "10.0.0.1", 80, "UID-B")));

        // Without uid: by ip and web port; a null uid is looked up the same way.
        assertTrue(dao.insertDev(dev("C", "10.0.0.5", 80, "")));
        assertFalse(dao.insertDev(dev("C2", "10.0.0.5", 80, "")));
        // A null uid follows the empty-uid path and matches C's ip and port.
        assertFalse(dao.insertDev(dev("C3", "10.0.0.5", 80, null)));
        assertTrue(dao.insertDev(dev("D", "10.0.0.5", 81, "")));
        assertTrue(dao.insertDev(dev("E", "10.0.0.6", 80, "")));
        // Five rows: A, B, C, D and E; A2, C2 and C3 were refused.
        assertEquals(5, dao.getAllDevs().length);
    }

    @Test
    public void deviceWithoutIpOrUidIsCheckedAgainstRowsWithoutIp() {
        assertTrue(dao.insertDev(dev("U", "", 80, "UID-U"))); // a uid camera keeps an empty ip
        assertTrue(dao.insertDev(dev("N", null, 80, null)));
        // Matches N: a null ip is stored and compared as an empty ip, as row 1 below shows with
        // its empty ip and uid fields.
        assertFalse(dao.insertDev(dev("N2", "", 80, "")));
        // getAllDevs returns rows in insertion order here, so index 1 is N, inserted after U.
        assertEquals("1|N||0|80|81||admin|pw", row(dao.getAllDevs()[1]));
        // U has an empty ip too but carries a uid, so it is not taken as a duplicate of N, and the
        // table holds two rows.
        assertEquals(2, dao.getAllDevs().length);
    }

    @Test
    public void updateDeviceIsKeyedByOldNameIpPortAndUid() {
        DeviceInfo a = dev("A", "10.0.0.1", 80, "");
        dao.insertDev(a);
        dao.insertDev(dev("B", "10.0.0.2", 80, "UID-B"));
        DeviceInfo newA = dev("Garden", "10.0.0.9", 8080, "UID-G");
        newA.streamType = 1;
        newA.passWord = "new";

        // The key names "Old" while the stored row is named "A", so nothing changes.
        dao.updateDevice(dev("Old", "10.0.0.1", 80, ""), newA); // stale key: no row matches
        assertEquals("A", dao.getAllDevs()[0].devName);

        // Here every key field equals the stored row, so all columns are replaced, streamType
        // included: update keeps the 1, while insert stores 0.
        dao.updateDevice(a, newA);
        DeviceInfo[] all = dao.getAllDevs();
        assertEquals("1|Garden|10.0.0.9|1|8080|8081|UID-G|admin|new", row(all[0]));
        // B differs in name, ip and uid from the key and is left as inserted.
        assertEquals("1|B|10.0.0.2|0|80|81|UID-B|admin|pw", row(all[1]));
    }

    @Test
    public void deleteDevNeedsNameIpPortAndUidToMatch() {
        dao.insertDev(dev("A", "10.0.0.1", 80, "UID-A"));
        dao.insertDev(dev("B", "10.0.0.2", 80, ""));
        // Found by uid, but the name differs: the row stays (documented).
        assertTrue(dao.deleteDev(dev("Renamed", "10.0.0.1", 80, "UID-A")));
        assertEquals(2, dao.getAllDevs().length);

        // With name, ip, port and uid all equal to the stored row, the row is removed and only B
        // remains.
        assertTrue(dao.deleteDev(dev("A", "10.0.0.1", 80, "UID-A")));
        DeviceInfo[] all = dao.getAllDevs();
        assertEquals(1, all.length);
        assertEquals("B", all[0].devName);
    }
}
