package asset.cache;

import java.util.Arrays;
import java.util.List;

/**
 * The ads settings the asset cache reads: how it retries and expires assets, and which it accepts.
 */
public final class AdsComponent implements ServiceEvent {
    private final CacheConfig cacheConfig;
    private final ContentPolicy contentPolicy;

    public AdsComponent() {
        // Defaults: three retries, 60 s between tries, and 3 * 24 * 60 * 60 = 259200 s (three
        // days) before an asset expires. Assets may be up to 10 * 1024 * 1024 = 10485760 bytes and
        // of the four listed types.
        this(new CacheConfig(3, 60, 3 * 24 * 60 * 60),
                new ContentPolicy(10 * 1024 * 1024, Arrays.asList("image/jpeg", "image/png", "image/gif", "video/mp4")));
    }

    public AdsComponent(CacheConfig cacheConfig, ContentPolicy contentPolicy) {
        this.cacheConfig = cacheConfig;
        this.contentPolicy = contentPolicy;
    }

    public CacheConfig getCacheConfig() {
        return this.cacheConfig;
    }

    public ContentPolicy getContentPolicy() {
        return this.contentPolicy;
    }

    /**
     * Both times are in seconds, not milliseconds.
     */
    public static final class CacheConfig {
        private final int maxRetries;
        private final long retryInterval;
        private final long expiry;

        /**
         * @param retryInterval seconds between two tries of a failed download
         * @param expiry        seconds a downloaded asset stays valid
         */
        public CacheConfig(int maxRetries, long retryInterval, long expiry) {
            this.maxRetries = maxRetries;
            this.retryInterval = retryInterval;
            this.expiry = expiry;
        }

        public int getMaxRetries() {
            return this.maxRetries;
        }

        public long getRetryInterval() {
            return this.retryInterval;
        }

        public long getExpiry() {
            return this.expiry;
        }
    }

    public static final class ContentPolicy {
        private final long maxAssetSize;
        private final List<String> allowedContentTypes;

        /**
         * @param maxAssetSize the largest asset accepted, in bytes
         */
        public ContentPolicy(long maxAssetSize, List<String> allowedContentTypes) {
            this.maxAssetSize = maxAssetSize;
            this.allowedContentTypes = allowedContentTypes;
        }

        public long getMaxAssetSize() {
            return this.maxAssetSize;
        }

        public List<String> getAllowedContentTypes() {
            // Returns the list it was given. The default one, from Arrays.asList, cannot grow or
            // shrink.
            return this.allowedContentTypes;
        }
    }
}
