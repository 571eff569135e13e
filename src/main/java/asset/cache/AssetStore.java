/*
 * Keeps one row per url in an SQLite table through a single lazily built helper, which every
 * static method reaches via getInstance. Writes turn a FetchRequest into ContentValues with
 * values. Reads rebuild FetchRequests from cursor rows with query, so both rely on the six columns
 * staying in the order of COLUMNS.
 */
package asset.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The records of the urls the cache knows, one row a url.
 */
public final class AssetStore extends SQLiteOpenHelper {
    private static final String TABLE = "assets";
    /**
     * query reads these by position, so this order must match its getString, getInt and getLong
     * indexes 0 to 5.
     */
    private static final String[] COLUMNS = {"url", "file_path", "retry_count", "timestamp", "expiry_time", "created_at"};
    private static AssetStore instance;

    private AssetStore(Context context) {
        super(context, "asset_cache.db", null, 1);
    }

    public static synchronized AssetStore getInstance() {
        if (instance == null) {
            // Built from the context that AssetUtils.setContext stored, so that call has to come
            // first.
            instance = new AssetStore(AssetUtils.getContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE assets (url TEXT PRIMARY KEY, file_path TEXT, retry_count INTEGER, "
                + "timestamp INTEGER, expiry_time INTEGER, created_at INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(FetchRequest request) {
        // url is the primary key, so inserting a url that already has a row adds nothing;
        // SQLiteDatabase.insert reports that by returning -1, which is not checked here.
        getWritableDatabase().insert(TABLE, null, values(request));
    }

    public static void update(FetchRequest request) {
        // Matches on url alone and rewrites every other column from the request's fields, a null
        // filePath included.
        getInstance().getWritableDatabase().update(TABLE, values(request), "url = ?", new String[]{request.url});
    }

    public static void delete(FetchRequest request) {
        getInstance().getWritableDatabase().delete(TABLE, "url = ?", new String[]{request.url});
    }

    public static FetchRequest get(String url) {
        return lookup(url);
    }

    public static FetchRequest lookup(String url) {
        List<FetchRequest> requests = query("url = ?", new String[]{url});
        // The primary key allows at most one matching row; no row gives null.
        return requests.isEmpty() ? null : requests.get(0);
    }

    /**
     * The records still to download, oldest timestamp first.
     */
    public static List<FetchRequest> getAll() {
        return query("file_path IS NULL", null);
    }

    private static List<FetchRequest> query(String selection, String[] args) {
        List<FetchRequest> requests = new ArrayList<>();
        // try-with-resources closes the cursor even if a read throws; the last argument sorts the
        // rows by the timestamp column, ascending.
        try (Cursor cursor = getInstance().getReadableDatabase().query(TABLE, COLUMNS, selection, args, null, null, "timestamp")) {
            while (cursor.moveToNext()) {
                FetchRequest request = new FetchRequest();
                request.url = cursor.getString(0);
                request.filePath = cursor.getString(1);
                request.retryCount = cursor.getInt(2);
                request.timestamp = cursor.getLong(3);
                request.expiryTime = cursor.getLong(4);
                request.createdAt = cursor.getLong(5);
                requests.add(request);
            }
        }
        return requests;
    }

    private static ContentValues values(FetchRequest request) {
        ContentValues values = new ContentValues();
        values.put("url", request.url);
        values.put("file_path", request.filePath);
        values.put("retry_count", request.retryCount);
        values.put("timestamp", request.timestamp);
        values.put("expiry_time", request.expiryTime);
        values.put("created_at", request.createdAt);
        return values;
    }
}
