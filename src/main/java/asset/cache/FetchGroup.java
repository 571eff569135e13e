/*
 * Holds one prefetch group's urls, kept unique and in insertion order by UrlEntry equality. Its
 * public fields hold the requests and the completion and failure counts.
 */
package asset.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Urls prefetched together: the listener hears once, when all are on disk or one has failed.
 */
public final class FetchGroup {
    public final Set<UrlEntry> urls = new LinkedHashSet<>();
    public final List<FetchRequest> requests = new ArrayList<>();
    public final Set<String> completedUrls = new HashSet<>();
    public int completedCount;
    public int failedCount;
    private final GroupListener listener;

    public FetchGroup(Collection<String> urls, GroupListener listener) {
        // Duplicate urls collapse into one entry because UrlEntry compares by url; a null url
        // fails in hashCode.
        for (String url : urls) {
            this.urls.add(new UrlEntry(url));
        }
        this.listener = listener;
    }

    public GroupListener getListener() {
        return this.listener;
    }
}
