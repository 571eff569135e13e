/*
 * Logs each reported event's exception at error level under the fetcher's log tag; an event
 * carries nothing else.
 */
package asset.cache;

import android.util.Log;

public final class EventReporter {
    private static final EventReporter INSTANCE = new EventReporter();

    private EventReporter() {
    }

    public static EventReporter getInstance() {
        return INSTANCE;
    }

    public void report(LogEvent event) {
        Log.e(AssetFetcher.TAG, "caught error", event.exception);
    }
}
