/*
 * Checks AccessConfig's routing draw at ratios 0 and 100, and the stat header before and after
 * enough transfer time to measure speed. tearDown clears the shared static state after each test.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Routing draw, speed and the stat header that goes out with each accelerated request. */
public class AccessConfigTest {

    @After
    public void tearDown() {
        AccessConfig.clear();
        AccessConfig.appKey = null;
    }

    @Test
    public void randomHitFollowsTheRatio() {
        // 200 draws each; ratios 0 and 100 must never miss their fixed answers.
        for (int i = 0; i < 200; i++) {
            assertFalse(AccessConfig.isRandomHit(0));
            assertTrue(AccessConfig.isRandomHit(100));
        }
    }

    @Test
    public void statHeaderCarriesUrlKeyClientAndMeasuredSpeed() {
        AccessConfig.appKey = "app-key";
        // The prefix is the last 8 of the 32 hex digits of MD5(url + appKey), followed by
        // "|NA|NA|".
        String digest = StringUtil.digest("http://a.test/x" + "app-key");
        String prefix = digest.substring(24) + "|NA|NA|";
        // Before any transfer is recorded the speed field reads -1.
        assertEquals(prefix + "-1|480*800|D", AccessConfig.buildStatHeader("http://a.test/x"));

        // The 2,000,000,000 and later 1,000,000,000 make up the 3 s the message names; after 2 s
        // the speed is still -1.
        AccessConfig.addStreamSize(-1, 100);
        AccessConfig.addStreamSize(2000000000L, 3072000);
        assertEquals("speed waits for 3 s of transfer", prefix + "-1|480*800|D", AccessConfig.buildStatHeader("http://a.test/x"));
        AccessConfig.addStreamSize(1000000000L, 3072000);
        // 3,072,000 + 3,072,000 = 6,144,000 bytes over 3 s is 2,048,000 per second, which is 2000
        // in units of 1024.
        assertEquals(prefix + "2000|480*800|D", AccessConfig.buildStatHeader("http://a.test/x"));
    }
}
