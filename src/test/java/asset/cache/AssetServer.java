package asset.cache;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * A test's rule: hands the test's application to AssetUtils, as an app does, and serves the test's
 * assets on 127.0.0.1, counting the requests of each path; unknown paths get 404.
 */
final class AssetServer extends ExternalResource {
    private HttpServer server;
    private final Map<String, Object[]> assets = new ConcurrentHashMap<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();

    @Override
    protected void before() throws IOException {
        // Runs first so that AssetStore finds a context, as it does in an app.
        AssetUtils.setContext(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port, which url reads back.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    @Override
    protected void after() {
        this.server.stop(0);
    }

    /**
     * Serves body at path with the given header name and value pairs, and a Content-Length only
     * when withLength.
     */
    void serve(String path, byte[] body, boolean withLength, String... headers) {
        // handle reads this array by index: body, then withLength, then headers.
        this.assets.put(path, new Object[]{body, withLength, headers});
    }

    String url(String path) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    int hits(String path) {
        return this.hits.getOrDefault(path, 0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Counted before the lookup, so requests that get 404 count too.
        this.hits.merge(path, 1, Integer::sum);
        Object[] asset = this.assets.get(path);
        if (asset == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = (byte[]) asset[0];
            String[] headers = (String[]) asset[2];
            for (int i = 0; i < headers.length; i += 2) {
                // Headers come in name, value pairs, so their count must be even.
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            // A length of 0 sends the body chunked, with no Content-Length. An empty body served
            // with withLength therefore goes the same way.
            exchange.sendResponseHeaders(200, (Boolean) asset[1] ? body.length : 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
