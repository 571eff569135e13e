/*
 * Checks that an AdsComponent registered through ServiceLocator governs the requests made after it
 * is set. A webm clip fails with code 6 before the change. After a policy listing video/webm is
 * registered, the same URL downloads and its record takes the new retry count and lifetime. A
 * three-byte file, one byte over the 2 given to ContentPolicy, then fails with code 7.
 */
package asset.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public final AssetServer server = new AssetServer();

    @Test
    public void newAdsComponentRulesLaterRequests() throws Exception {
        String url = this.server.url("/clip.webm");
        this.server.serve("/clip.webm", new byte[]{1, 2}, true, "Content-Type", "video/webm");
        Prefetch before = new Prefetch(url);
        assertFalse(before.await());
        assertEquals(6, before.request(0).errorCode);

        ServiceLocator.setService("ads", new AdsComponent(new AdsComponent.CacheConfig(5, 60, 120),
                new AdsComponent.ContentPolicy(2, Arrays.asList("video/webm"))));
        Prefetch after = new Prefetch(url);
        assertTrue(after.await());
        FetchRequest stored = AssetStore.get(url);
        assertEquals(5, stored.retryCount);
        // The 120 s from CacheConfig × 1000 gives the 120000 ms between timestamp and expiry.
        assertEquals(120_000, stored.expiryTime - stored.timestamp);

        this.server.serve("/big.webm", new byte[3], true, "Content-Type", "video/webm");
        Prefetch tooBig = new Prefetch(this.server.url("/big.webm"));
        assertFalse(tooBig.await());
        assertEquals(7, tooBig.request(0).errorCode);
    }
}
