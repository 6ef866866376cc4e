/*
 * Checks pure input math with no device: the IP check of DeviceSearchManager, the swipe-to-sector
 * map of getDirectionSector, and PtzDirectionHelper's split of a touch area into four quadrants.
 * The quadrant result also depends on the static AppState.isLandscape flag, so tearDown puts it
 * back after each test.
 */
package com.jallevan.control;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The IP check of the add form and the search, and the touch maps of PTZ swipes and channel choice. */
@RunWith(RobolectricTestRunner.class)
public class PointerMathTest {
    /**
     * Built on the Robolectric application only because the constructor needs a context; the
     * methods tested here take plain numbers and strings.
     */
    private final DeviceSearchManager manager = new DeviceSearchManager(RuntimeEnvironment.getApplication());

    /**
     * Robolectric keeps static fields between tests, so isLandscape set by one test would change
     * the quadrants that the next test expects.
     */
    @After
    public void tearDown() {
        AppState.isLandscape = false;
    }

    @Test
    public void isValidIp() {
        // Accepted addresses include the last host before broadcast and one above the multicast
        // range, so only the exact refused cases below are filtered, not whole upper blocks.
        for (String ip : new String[] {"192.168.1.10", "255.255.255.254", "240.0.0.1"}) {
            assertTrue(ip, manager.isValidIp(ip));
        }
        // octet out of range, three octets, not digits, leading zero, null; 0.0.0.0, broadcast and
        // multicast are refused (documented)
        for (String ip : new String[] {"192.168.1.256", "192.168.1", "192.168.a.1", "192.168.01.1", null,
                "0.0.0.0", "255.255.255.255", "224.0.0.1"}) {
            assertFalse(ip, manager.isValidIp(ip));
        }
    }

    @Test
    public void directionSectorOfSwipe() {
        // {x, y, sector}: y <= 0 right 2, up-right 1, left 6, up-left 7, steeper than 60 degrees 0;
        // y > 0 right 2, down-right 3, straight down 4, down-left 5, left 6; no move 0
        int[][] cases = {{10, -1, 2}, {10, -10, 1}, {-10, -1, 6}, {-10, -10, 7}, {1, -10, 0}, {0, -10, 0},
                {10, 1, 2}, {10, 10, 3}, {1, 10, 4}, {-10, 10, 5}, {-10, 1, 6}, {0, 0, 0}};
        for (int[] c : cases) {
            // The message is "x,y", so a failure names the swipe that got the wrong sector.
            assertEquals(c[0] + "," + c[1], c[2], manager.getDirectionSector(c[0], c[1]));
        }
    }

    @Test
    public void regionIsQuadrantOfTheArea() {
        PtzDirectionHelper helper = new PtzDirectionHelper();
        assertEquals(0, helper.getRegion(100, 50, 400, 200));
        assertEquals(1, helper.getRegion(300, 50, 400, 200));
        assertEquals(2, helper.getRegion(100, 150, 400, 200));
        assertEquals(3, helper.getRegion(300, 150, 400, 200));
        // With a 400 by 200 area, x 200 and y 100 are exactly half, and they land in the
        // lower-right quadrant 3 rather than 0.
        assertEquals(3, helper.getRegion(200, 100, 400, 200)); // the halves belong to the high side
        // Inside the area, x 0 and y 150 would be lower-left 2, so the 0 here shows that a point
        // on the border counts as outside, like the next case.
        assertEquals(0, helper.getRegion(0, 150, 400, 200));   // on the edge
        assertEquals(0, helper.getRegion(450, 150, 400, 200)); // outside
    }

    @Test
    public void regionSwapsWidthAndHeightWhileSearching() {
        // In landscape, width and height swap: with 200 wide and 400 high, x 150 is past the half
        // at 100 and y 50 is above 200, giving upper-right 1.
        AppState.isLandscape = true;
        PtzDirectionHelper helper = new PtzDirectionHelper();
        assertEquals(1, helper.getRegion(150, 50, 400, 200));
        assertEquals(2, helper.getRegion(50, 300, 400, 200));
        assertEquals(0, helper.getRegion(50, 150, 400, 200));
    }
}
