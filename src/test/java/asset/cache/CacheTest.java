/*
 * Checks that a fresh asset is served from disk without a second request, and that one past its
 * expiry is downloaded again.
 */
package asset.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    @Rule
    public final AssetServer server = new AssetServer();

    @Test
    public void freshFileIsReusedAndExpiredOneFetchedAgain() throws Exception {
        // Sets a 600 s expiry and accepts only PNGs up to 1024 bytes, so the two-byte image
        // qualifies.
        ServiceLocator.setService("ads", new AdsComponent(new AdsComponent.CacheConfig(3, 60, 600),
                new AdsComponent.ContentPolicy(1024, Collections.singletonList("image/png"))));
        String url = this.server.url("/a.png");
        this.server.serve("/a.png", new byte[]{1, 2}, true, "Content-Type", "image/png", "Cache-Control", "max-age=3600");
        Prefetch downloaded = new Prefetch(url);
        assertTrue(downloaded.await());
        FetchRequest stored = AssetStore.get(url);
        // The first download takes the server's max-age of 3600 s, so expiry falls 3,600,000 ms
        // after the timestamp.
        assertEquals(3_600_000, stored.expiryTime - stored.timestamp);

        Prefetch cached = new Prefetch(url);
        assertTrue(cached.await());
        assertTrue(cached.request(0).fromCache);
        assertEquals(downloaded.request(0).filePath, cached.request(0).filePath);
        // One hit shows the second prefetch used the file on disk instead of asking the server.
        assertEquals(1, this.server.hits("/a.png"));
        stored = AssetStore.get(url);
        // the server's 3600 s are capped by the configured 600 s
        assertEquals(600_000, stored.expiryTime - stored.timestamp);

        // Moves the test clock past the 600 s expiry, so the third prefetch goes back to the
        // server.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(601));
        Prefetch expired = new Prefetch(url);
        assertTrue(expired.await());
        assertFalse(expired.request(0).fromCache);
        assertEquals(2, this.server.hits("/a.png"));
    }
}
