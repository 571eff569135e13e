/*
 * Checks that offline fetching waits for the network. A prefetch made offline fails at once, and
 * starting the fetcher twice still leaves one receiver and one network callback. Passing the retry
 * interval offline downloads nothing. A connectivity broadcast, or the callback's onAvailable,
 * later lets the download through, and onLost stops it again.
 */
package asset.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
    @Rule
    public final AssetServer server = new AssetServer();
    private Application app;
    private ShadowConnectivityManager connectivity;
    private NetworkInfo online;

    @Before
    public void setUp() {
        this.app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) this.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.connectivity = shadowOf(manager);
        // Saves the default active network, so the test can go offline by setting null and come
        // back by restoring it.
        this.online = manager.getActiveNetworkInfo();
        this.server.serve("/a.png", new byte[]{1}, true, "Content-Type", "image/png");
        this.server.serve("/b.png", new byte[]{2}, true, "Content-Type", "image/png");
    }

    /**
     * Advances the clock past the retry interval until url's file is on disk.
     */
    private void advanceUntilDownloaded(String url) throws InterruptedException {
        // Up to 100 rounds of a 60 s clock step and a 50 ms sleep, giving the background download
        // real time after each step; stops once the record has a file path.
        for (int i = 0; i < 100 && AssetStore.get(url).filePath == null; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
            Thread.sleep(50);
        }
        // One hit shows the url was fetched once, not once per retry; the path is the part of the
        // url from its last slash.
        assertEquals(1, this.server.hits(url.substring(url.lastIndexOf('/'))));
    }

    @Test
    public void offlineStartOnlyListensThenConnectivityResumesAndStopsLoop() throws Exception {
        this.connectivity.setActiveNetworkInfo(null);
        String first = this.server.url("/a.png");
        // offline, the group hears of the failure at once and the record waits for the network
        assertFalse(new Prefetch(first).await());
        AssetFetcher.getInstance().start();
        // The second start checks that registration is not repeated, which the two size assertions
        // count.
        AssetFetcher.getInstance().start();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(1, shadowOf(this.app).getReceiversForIntent(change).size());
        assertEquals(1, this.connectivity.getNetworkCallbacks().size());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        Thread.sleep(200);
        assertEquals(0, this.server.hits("/a.png"));

        this.connectivity.setActiveNetworkInfo(this.online);
        this.app.sendBroadcast(change);
        // Runs the main looper so the queued broadcast reaches the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        advanceUntilDownloaded(first);

        this.connectivity.setActiveNetworkInfo(null);
        String second = this.server.url("/b.png");
        assertFalse(new Prefetch(second).await());
        this.connectivity.setActiveNetworkInfo(this.online);
        AssetFetcher.getInstance().start();
        // Takes the callback that start registered, so the test can fire onLost and onAvailable
        // itself.
        ConnectivityManager.NetworkCallback callback = this.connectivity.getNetworkCallbacks().iterator().next();
        callback.onLost(ShadowNetwork.newInstance(1));
        // lost, the loop has stopped: passing the interval downloads nothing
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        Thread.sleep(200);
        assertEquals(0, this.server.hits("/b.png"));
        callback.onAvailable(ShadowNetwork.newInstance(1));
        advanceUntilDownloaded(second);
    }
}
