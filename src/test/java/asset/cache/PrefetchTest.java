/*
 * Checks that a two-url group downloads each body byte for byte into its own file. It also checks
 * that the file size is recorded in downloadInfo and that AssetStore holds the same path.
 */
package asset.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefetchTest {
    @Rule
    public final AssetServer server = new AssetServer();

    @Test
    public void groupIsDownloadedIntoFiles() throws Exception {
        byte[] first = {1, 2, 3};
        byte[] second = {4, 5, 6, 7};
        this.server.serve("/a.png", first, true, "Content-Type", "image/png");
        this.server.serve("/b.gif", second, true, "Content-Type", "image/gif");
        Prefetch prefetch = new Prefetch(this.server.url("/a.png"), this.server.url("/b.gif"));

        assertTrue(prefetch.await());
        assertEquals(2, prefetch.group.requests.size());
        for (FetchRequest request : prefetch.group.requests) {
            // Picks the expected body by url, so the test does not depend on the order of the
            // group's requests.
            byte[] served = request.url.endsWith("a.png") ? first : second;
            assertArrayEquals(served, Files.readAllBytes(Paths.get(request.filePath)));
            // The size in downloadInfo is the file's length, so it equals the served byte count: 3
            // for a.png, 4 for b.gif.
            assertTrue(request.downloadInfo.contains("size=" + served.length));
            assertFalse(request.fromCache);
            assertEquals(request.filePath, AssetStore.get(request.url).filePath);
        }
    }
}
