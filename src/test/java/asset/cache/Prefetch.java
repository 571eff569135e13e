package asset.cache;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A group prefetched as an app does it, through GroupFetchTask on the fetcher's prefetchExecutor,
 * and what its listener heard.
 */
final class Prefetch implements GroupListener {
    private final CountDownLatch heard = new CountDownLatch(1);
    final FetchGroup group;
    /**
     * Null until the listener is called. It is volatile because the listener and await may run on
     * different threads.
     */
    volatile Boolean completed;

    Prefetch(String... urls) throws Exception {
        this.group = new FetchGroup(Arrays.asList(urls), this);
        AssetFetcher fetcher = AssetFetcher.getInstance();
        // get waits for the group task to return and rethrows its failure. Downloads may still be
        // running.
        fetcher.prefetchExecutor.submit(new AssetFetcher.GroupFetchTask(fetcher, this.group)).get();
    }

    @Override
    public void onGroupCompleted(FetchGroup group) {
        this.completed = true;
        this.heard.countDown();
    }

    @Override
    public void onGroupFailed(FetchGroup group) {
        this.completed = false;
        this.heard.countDown();
    }

    /**
     * Waits for the listener, and for the download that it heard of to end; true when the group
     * completed, false when it failed.
     */
    boolean await() throws Exception {
        // Fails the test if the listener stays silent for ten seconds.
        assertTrue("the group's listener heard nothing", this.heard.await(10, TimeUnit.SECONDS));
        AssetFetcher.getInstance().downloadExecutor.submit(() -> { }).get();
        // Each listener sets completed before counting down, so it is never null here.
        return this.completed;
    }

    FetchRequest request(int index) {
        return this.group.requests.get(index);
    }
}
