package asset.cache;

import android.util.Log;

import java.io.File;
import java.util.Locale;

/**
 * Hands a download's outcome to its callback, and logs and describes the download.
 */
final class DownloadRecorder {
    final FetchCallback callback;

    DownloadRecorder(FetchCallback callback) {
        this.callback = callback;
    }

    /**
     * The argument order is start, byte count, end. The time logged is end - start.
     */
    static void logDownload(long start, long bytes, long end) {
        Log.d(AssetFetcher.TAG, String.format(Locale.ENGLISH, "downloaded %d bytes in %d ms", bytes, end - start));
    }

    /**
     * What {@link FetchRequest#downloadInfo} holds: the url, the file's size and the start and end
     * times.
     */
    static String createDownloadInfo(FetchRequest request, File file, long start, long end) {
        // The file's length is read at call time, so this runs after the file is written. A
        // missing file reads as size 0.
        return String.format(Locale.ENGLISH, "url=%s size=%d start=%d end=%d", request.url, file.length(), start, end);
    }
}
