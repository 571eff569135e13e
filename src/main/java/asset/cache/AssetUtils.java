package asset.cache;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class AssetUtils {
    private static Context context;

    private AssetUtils() {
    }

    /**
     * Hands in the app's context; the app calls this before it first uses AssetFetcher.
     */
    public static void setContext(Context context) {
        // Keeps the application context, so the static field never holds an Activity passed in.
        AssetUtils.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The file under the cache dir that holds url's asset, named by a hash of the whole url.
     */
    static File getCacheFile(String url) {
        // The same url always maps to the same name-based UUID, and so to the same file.
        return new File(context.getCacheDir(), UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString());
    }
}
