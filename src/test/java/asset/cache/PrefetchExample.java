/*
 * A manual demo rather than an assertion test. It reads a comma-separated urls property,
 * prefetches them as one group twice through the fetcher's prefetchExecutor, and prints each
 * request's outcome. The second pass can then show files reused from the cache.
 */
package asset.cache;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example, run under Robolectric as its host app:
 * mvn -q test -Dtest=PrefetchExample -Durls=URL,URL
 * prefetches the urls as one group, then once more to show the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefetchExample {
    @Test
    public void prefetchTwice() throws Exception {
        // Has to run before AssetFetcher is used, since AssetStore and NetworkUtils read this
        // context.
        AssetUtils.setContext(RuntimeEnvironment.getApplication());
        String urls = System.getProperty("urls", "");
        if (urls.isEmpty()) {
            System.out.println("usage: mvn -q test -Dtest=PrefetchExample -Durls=URL,URL");
            return;
        }
        for (int pass = 1; pass <= 2; pass++) {
            // Makes a fresh latch each pass, because a CountDownLatch cannot be reset.
            final CountDownLatch done = new CountDownLatch(1);
            FetchGroup group = new FetchGroup(Arrays.asList(urls.split(",")), new GroupListener() {
                @Override
                public void onGroupCompleted(FetchGroup group) {
                    System.out.println("group completed");
                    done.countDown();
                }

                @Override
                public void onGroupFailed(FetchGroup group) {
                    System.out.println("group failed");
                    done.countDown();
                }
            });
            AssetFetcher fetcher = AssetFetcher.getInstance();
            System.out.println("pass " + pass + ":");
            fetcher.prefetchExecutor.execute(new AssetFetcher.GroupFetchTask(fetcher, group));
            // Waits up to 120 s; on a timeout it still prints what the requests hold so far, and
            // the next pass begins anyway.
            if (!done.await(120, TimeUnit.SECONDS)) {
                System.out.println("no answer yet");
            }
            for (FetchRequest request : group.requests) {
                // A request without a file path is shown with size 0.
                long size = request.filePath == null ? 0 : new File(request.filePath).length();
                System.out.println("  " + request.url + " errorCode=" + request.errorCode + " filePath=" + request.filePath
                        + " size=" + size + " fromCache=" + request.fromCache);
            }
        }
    }
}
