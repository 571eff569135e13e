/*
 * Checks what a Prefetch group does when one of its assets fails. Before each test an ads
 * component is registered whose ContentPolicy takes 4 and the single type image/png. A refused
 * asset ends its group at once with an error code, and it leaves neither a store record nor a
 * cache file. An unparsable or unreachable URL keeps its record and its retry count, and the group
 * keeps waiting.
 */
package asset.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefuseTest {
    @Rule
    public final AssetServer server = new AssetServer();

    @Before
    public void setUp() {
        ServiceLocator.setService("ads", new AdsComponent(new AdsComponent.CacheConfig(2, 60, 600),
                new AdsComponent.ContentPolicy(4, Collections.singletonList("image/png"))));
    }

    @Test
    public void refusedAssetFailsItsGroupAtOnceAndLeavesTheStore() throws Exception {
        this.server.serve("/page.html", new byte[]{1}, true, "Content-Type", "text/html");
        this.server.serve("/long.png", new byte[5], true, "Content-Type", "image/png");
        this.server.serve("/streamed.png", new byte[5], false, "Content-Type", "image/png");
        String[] paths = {"/page.html", "/long.png", "/streamed.png"};
        // The expected error codes follow the order of paths. The html page, whose type is not
        // image/png, gets 6. Both five-byte files, one byte over the 4 given to ContentPolicy, get
        // 7.
        int[] codes = {6, 7, 7};
        for (int i = 0; i < paths.length; i++) {
            String url = this.server.url(paths[i]);
            Prefetch prefetch = new Prefetch(url);
            assertFalse(paths[i], prefetch.await());
            assertEquals(paths[i], codes[i], prefetch.request(0).errorCode);
            assertNull(paths[i], AssetStore.get(url));
            assertFalse(paths[i], AssetUtils.getCacheFile(url).exists());
        }
    }

    @Test
    public void invalidOrMissingAssetKeepsItsRecordAndGroupWaits() throws Exception {
        String missing = this.server.url("/missing.png");
        Prefetch waiting = new Prefetch("not a url", missing);
        this.server.serve("/ok.png", new byte[]{1}, true, "Content-Type", "image/png");
        // downloads run one at a time, so the waiting group's have ended when this one is heard
        assertTrue(new Prefetch(this.server.url("/ok.png")).await());

        // The missing asset was fetched once and not yet retried. So the group has not completed,
        // and both records keep the retry count of 2 from CacheConfig.
        assertEquals(1, this.server.hits("/missing.png"));
        assertNull(waiting.completed);
        assertEquals(2, AssetStore.get("not a url").retryCount);
        assertEquals(2, AssetStore.get(missing).retryCount);
    }
}
