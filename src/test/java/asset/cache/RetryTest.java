/*
 * Drives the background retry loop of AssetFetcher with Robolectric's shadow clock. Two prefetches
 * fail their first try with a 404 and keep their records. The loop is then started, and the clock
 * moves on in 30-second steps until one asset, served only now, downloads and the other runs out
 * of retries. The test ends by waiting until the store is empty and the thread named assetFetcher
 * has ended.
 */
package asset.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RetryTest {
    @Rule
    public final AssetServer server = new AssetServer();

    private static boolean loopThreadAlive() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("assetFetcher"));
    }

    /**
     * Polls every 20 ms for up to 500 rounds, about 10 seconds. It then asserts the condition, so
     * a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void loopRetriesEachIntervalThenFailsOrDownloadsAndStops() throws Exception {
        ServiceLocator.setService("ads", new AdsComponent(new AdsComponent.CacheConfig(2, 30, 600),
                new AdsComponent.ContentPolicy(1024, Collections.singletonList("image/png"))));
        String gone = this.server.url("/gone.png");
        Prefetch failing = new Prefetch(gone);
        Prefetch late = new Prefetch(this.server.url("/late.png"));
        // waits for both first tries, which fail with 404 and keep their records
        AssetFetcher.getInstance().downloadExecutor.submit(() -> { }).get();
        AssetFetcher.getInstance().start();
        // Real time passes here but the shadow clock does not, so no retry interval can elapse.
        Thread.sleep(300);
        // nothing is tried again before the retry interval has passed
        assertEquals(1, this.server.hits("/gone.png"));
        assertNull(failing.completed);

        this.server.serve("/late.png", new byte[]{9}, true, "Content-Type", "image/png");
        // Each round moves the shadow clock by 30 s, the value passed to CacheConfig, and gives
        // the loop 50 ms of real time. The 100 rounds bound the wait.
        for (int i = 0; i < 100 && (failing.completed == null || late.completed == null); i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
            Thread.sleep(50);
        }
        assertTrue(late.await());
        assertFalse(failing.await());
        assertEquals(11, failing.request(0).errorCode);
        // the first try, then one a retry
        assertEquals(3, this.server.hits("/gone.png"));
        // The failed record is removed, no pending records remain, and the loop thread has
        // stopped.
        waitFor(() -> AssetStore.get(gone) == null && AssetStore.getAll().isEmpty() && !loopThreadAlive());
    }
}
