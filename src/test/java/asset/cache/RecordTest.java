/*
 * Checks how FetchRequest records get their expiry time and how AssetStore lists the records still
 * to download. The lifetime helper builds a request from a fake response and returns its lifetime
 * in milliseconds. The stored helper inserts records straight into the shared AssetStore so that
 * the listing order can be checked.
 */
package asset.cache;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    private static long lifetime(String cacheControl) {
        FetchResponse response = new FetchResponse();
        response.headers = new HashMap<>();
        // The null key holds the status line, as in HttpURLConnection's header map.
        response.headers.put(null, Collections.singletonList("HTTP/1.1 200 OK"));
        if (cacheControl != null) {
            response.headers.put("cache-control", Collections.singletonList(cacheControl));
        }
        FetchRequest.Builder builder = new FetchRequest.Builder();
        builder.fromResponse("http://127.0.0.1/a.png", "/a.png", response, 3, 600);
        FetchRequest request = builder.build();
        return request.expiryTime - request.createdAt;
    }

    @Test
    public void expiryIsMaxAgeElseConfigured() {
        // The numeric max-age wins over the other directive: 120 s × 1000 = 120000 ms. With no
        // header, or with a non-numeric max-age, the lifetime falls back to the 600 s passed to
        // fromResponse.
        assertEquals(120_000, lifetime("no-transform, max-age=120"));
        assertEquals(600_000, lifetime(null));
        assertEquals(600_000, lifetime("max-age=soon"));
    }

    private static FetchRequest stored(String url, String filePath, long timestamp) {
        FetchRequest.Builder builder = new FetchRequest.Builder();
        builder.forUrl(url, 3, 600);
        builder.filePath = filePath;
        FetchRequest request = builder.build();
        // The timestamp is set after build, so it is the value that decides the listing order.
        request.timestamp = timestamp;
        AssetStore.getInstance().insert(request);
        return request;
    }

    @Test
    public void pendingRecordsComeOldestFirstWithoutDownloadedOnes() {
        AssetUtils.setContext(RuntimeEnvironment.getApplication());
        stored("http://127.0.0.1/new.png", null, 2000);
        stored("http://127.0.0.1/done.png", "/done.png", 1000);
        stored("http://127.0.0.1/old.png", null, 1500);

        // Only records with no filePath come back, oldest timestamp first. The 1500 record comes
        // before the 2000 one, and the 1000 record is left out because it has a file.
        List<FetchRequest> pending = AssetStore.getAll();
        assertEquals(2, pending.size());
        assertEquals("http://127.0.0.1/old.png", pending.get(0).url);
        assertEquals("http://127.0.0.1/new.png", pending.get(1).url);
    }
}
