/*
 * Carries a response's headers, which FetchRequest.Builder scans for Cache-Control max-age.
 */
package asset.cache;

import java.util.List;
import java.util.Map;

public final class FetchResponse {
    public Map<String, List<String>> headers;
}
