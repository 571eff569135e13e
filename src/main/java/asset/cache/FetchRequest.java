package asset.cache;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * One url's record: stored in {@link AssetStore} until it is downloaded, then kept with its file.
 */
public final class FetchRequest {
    public String url;
    public String filePath;
    public int retryCount;
    public long timestamp;
    public long expiryTime;
    public long createdAt;
    public int errorCode;
    public String downloadInfo;
    public long downloadTime;
    public boolean fromCache;

    /**
     * True when the file is on disk and has not expired.
     */
    public boolean isDownloaded() {
        // expiryTime is in milliseconds since the epoch. An expiryTime equal to now already counts
        // as expired.
        return this.filePath != null && new File(this.filePath).exists() && this.expiryTime > System.currentTimeMillis();
    }

    @Override
    public boolean equals(Object other) {
        // Records are equal by url alone, whatever their files or times. Both urls must be
        // non-null.
        return other instanceof FetchRequest && ((FetchRequest) other).url.equals(this.url);
    }

    @Override
    public int hashCode() {
        return this.url.hashCode();
    }

    public static final class Builder {
        String url;
        String filePath;
        int retryCount;
        long expiryTime;
        long createdAt;

        public FetchRequest build() {
            FetchRequest request = new FetchRequest();
            request.url = this.url;
            request.filePath = this.filePath;
            request.retryCount = this.retryCount;
            request.expiryTime = this.expiryTime;
            request.createdAt = this.createdAt;
            // timestamp is the build time, separate from createdAt, and it orders
            // AssetStore.getAll.
            request.timestamp = System.currentTimeMillis();
            return request;
        }

        /**
         * A record still to download, with maxRetries retries, expiring expiry seconds from now.
         */
        void forUrl(String url, int maxRetries, long expiry) {
            this.url = url;
            this.retryCount = maxRetries;
            this.createdAt = System.currentTimeMillis();
            // expiry is in seconds: 600 gives createdAt + 600000 ms.
            this.expiryTime = this.createdAt + expiry * 1000;
        }

        /**
         * A record downloaded into path, expiring after the response's Cache-Control max-age, or
         * expiry seconds where the server sent none.
         */
        void fromResponse(String url, String path, FetchResponse response, int maxRetries, long expiry) {
            // A max-age in the header takes the place of expiry: "max-age=3600" gives createdAt +
            // 3600000 ms.
            forUrl(url, maxRetries, maxAge(response.headers, expiry));
            this.filePath = path;
        }

        private static long maxAge(Map<String, List<String>> headers, long expiry) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                // Header names match ignoring case. A null key, which some header maps hold for
                // the status line, never matches.
                if ("Cache-Control".equalsIgnoreCase(header.getKey())) {
                    for (String value : header.getValue()) {
                        // One value may hold several directives, as in "no-cache, max-age=60", and
                        // the first max-age that parses wins. "max-age=0" gives an expiryTime
                        // equal to createdAt, which is already expired.
                        for (String directive : value.split(",")) {
                            directive = directive.trim();
                            if (directive.startsWith("max-age=")) {
                                try {
                                    // 8 is the length of "max-age=". A quoted or empty value fails
                                    // to parse, and the search goes on.
                                    return Long.parseLong(directive.substring(8));
                                } catch (NumberFormatException e) {
                                    // not a number: keeps the configured expiry
                                }
                            }
                        }
                    }
                }
            }
            return expiry;
        }
    }
}
