/*
 * Downloads assets from their URLs into local cache files and reports to registered groups when
 * all of a group's URLs are cached or when any one fails. Work arrives on two paths:
 * GroupFetchTask registers a group and, through fetchUrl, reuses a cached file or queues an
 * AssetFetchTask on the single download thread; the FetchHandler loop on its own HandlerThread
 * keeps taking stored requests and retrying them after the configured interval. Both paths go
 * through fetch, whose inFlight map keyed by URL stops a second download of the same URL, and both
 * end in onRequestFinished, which updates group counters under this object's monitor. start
 * creates the handler loop and stop tears it down, with LOCK guarding that state, and a
 * connectivity listener calls them as the network comes and goes.
 */
package asset.cache;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.webkit.URLUtil;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A single instance is reached through getInstance; as a service listener it receives new cache
 * and content settings through onServiceUpdated.
 */
public final class AssetFetcher implements ServiceLocator.ServiceListener {
    static final String TAG = "h";
    /**
     * Guards isRunning, handlerThread and handler while start and stop create or tear down the
     * handler loop.
     */
    private static final Object LOCK = new Object();
    /**
     * start flips this with compareAndSet, so within one running period only one caller builds the
     * loop and sends the first schedule message.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * resumeIfIdle calls start only while this is false; start clears it.
     */
    private AtomicBoolean isPaused = new AtomicBoolean(false);
    /**
     * Groups that are waiting for results; only synchronized methods touch this list, and a group
     * leaves it once its listener has been told it completed or failed.
     */
    private List<FetchGroup> groups = new ArrayList<>();
    /**
     * Used by AssetFetchTask downloads; unlike the handler's callback it leaves retryCount
     * unchanged, so a request with retries left is only re-timestamped and stored for the handler
     * loop to retry later.
     */
    final FetchCallback callback = new FetchCallback() {
        @Override
        public final void onFailure(FetchRequest request) {
            AssetFetcher.this.removeInFlight(request.url);
            // No retries left: the groups are told of the failure and the stored record is
            // deleted, so the handler loop will not pick it up again.
            if (request.retryCount <= 0) {
                AssetFetcher.this.onRequestFinished(request, false);
                AssetStore.delete(request);
            } else {
                // A fresh timestamp makes the handler loop wait a full retry interval before
                // trying this URL again.
                request.timestamp = System.currentTimeMillis();
                AssetStore.update(request);
                // While offline the groups are told of the failure now instead of waiting for a
                // retry that cannot run yet.
                if (!NetworkUtils.isNetworkAvailable()) {
                    AssetFetcher.this.onRequestFinished(request, false);
                }
            }
            // Restarts the handler loop when it is not paused so the stored request gets retried;
            // errors are reported, not thrown, because this runs on the download thread.
            try {
                AssetFetcher.this.resumeIfIdle();
            } catch (Exception e) {
                EventReporter.getInstance().report(new LogEvent(e));
            }
        }

        @Override
        public final void onSuccess(FetchResponse response, String path, FetchRequest request) {
            FetchRequest.Builder builder = new FetchRequest.Builder();
            // Builds a new record from the response with a full retry budget and the configured
            // expiry; the download details are copied on only after it is stored.
            builder.fromResponse(request.url, path, response, AssetFetcher.this.cacheConfig.getMaxRetries(),
                    AssetFetcher.this.cacheConfig.getExpiry());
            FetchRequest downloaded = builder.build();
            AssetStore.update(downloaded);
            downloaded.downloadInfo = request.downloadInfo;
            downloaded.downloadTime = request.downloadTime;
            AssetFetcher.this.onRequestFinished(downloaded, true);
            try {
                AssetFetcher.this.resumeIfIdle();
            } catch (Exception e) {
                EventReporter.getInstance().report(new LogEvent(e));
            }
        }
    };
    /**
     * Replaced by onServiceUpdated; read by both callbacks and by the handler, which asks the
     * service locator for a config if this is null.
     */
    AdsComponent.CacheConfig cacheConfig;
    private AdsComponent.ContentPolicy contentPolicy;
    AssetStore assetStore;
    public ExecutorService prefetchExecutor;
    /**
     * One thread, so AssetFetchTask downloads run one at a time in the order fetchUrl submitted
     * them.
     */
    ExecutorService downloadExecutor;
    private HandlerThread handlerThread;
    private FetchHandler handler;
    private ConnectivityMonitor.ConnectivityListener connectivityListener;
    /**
     * URL to request for downloads in progress; fetch's putIfAbsent is the gate against two
     * concurrent downloads of one URL, and entries leave through the callbacks or stop.
     */
    private ConcurrentHashMap<String, FetchRequest> inFlight;

    /* Handler messages: 1 = schedule next request, 2 = fetch the url in obj,
       3 = request succeeded, 4 = request failed for good (obj is the request). */
    static final class FetchHandler extends Handler {
        private WeakReference<AssetFetcher> fetcherRef;
        private final FetchCallback callback;

        FetchHandler(Looper looper, AssetFetcher fetcher) {
            super(looper);
            this.fetcherRef = new WeakReference<>(fetcher);
            // Each failure costs one retry: with retryCount 1 a failure sets it to 0 and
            // reschedules, and the next pass of message 2 sees 0, sets error 11, fails the groups
            // and deletes the record through message 4.
            this.callback = new FetchCallback() {
                @Override
                public final void onFailure(FetchRequest request) {
                    AssetFetcher fetcher = FetchHandler.this.fetcherRef.get();
                    if (fetcher != null) {
                        fetcher.removeInFlight(request.url);
                        if (request.retryCount > 0) {
                            request.retryCount--;
                            request.timestamp = System.currentTimeMillis();
                            AssetStore.update(request);
                            FetchHandler.this.scheduleNext();
                            return;
                        }
                        // Reached when fetch already set retryCount to 0, as for a disallowed
                        // content type or an oversized body.
                        fetcher.onRequestFinished(request, false);
                        FetchHandler.this.notifyFailure(request);
                    }
                }

                @Override
                public final void onSuccess(FetchResponse response, String path, FetchRequest request) {
                    AssetFetcher fetcher = FetchHandler.this.fetcherRef.get();
                    if (fetcher != null) {
                        FetchRequest.Builder builder = new FetchRequest.Builder();
                        builder.fromResponse(request.url, path, response, fetcher.cacheConfig.getMaxRetries(),
                                fetcher.cacheConfig.getExpiry());
                        FetchRequest downloaded = builder.build();
                        AssetStore.update(downloaded);
                        downloaded.downloadInfo = request.downloadInfo;
                        downloaded.downloadTime = request.downloadTime;
                        fetcher.onRequestFinished(downloaded, true);
                        FetchHandler.this.notifySuccess();
                    }
                }
            };
        }

        private void notifySuccess() {
            try {
                sendEmptyMessage(3);
            } catch (Exception e) {
                // ignored
            }
        }

        /**
         * The request travels in the message so message 4 deletes its record on the handler
         * thread.
         */
        private void notifyFailure(FetchRequest request) {
            try {
                Message failureMessage = Message.obtain();
                failureMessage.what = 4;
                failureMessage.obj = request;
                sendMessage(failureMessage);
            } catch (Exception e) {
                // ignored
            }
        }

        private void scheduleNext() {
            try {
                sendEmptyMessage(1);
            } catch (Exception e) {
                // ignored
            }
        }

        @Override
        public final void handleMessage(Message message) {
            try {
                AssetFetcher fetcher = this.fetcherRef.get();
                switch (message.what) {
                    case 1:
                        if (fetcher != null) {
                            AdsComponent.CacheConfig config = fetcher.cacheConfig;
                            if (config == null) {
                                config = ((AdsComponent) ServiceLocator.getService("ads", AssetUtils.getContext(), null))
                                        .getCacheConfig();
                            }
                            // With nothing stored the loop stops and quits its looper, so start
                            // must be called again before anything else is fetched.
                            List<FetchRequest> requests = AssetStore.getAll();
                            if (requests.size() <= 0) {
                                fetcher.stop();
                                return;
                            }
                            // Defaults to the first record; if every record is in flight it stays
                            // the choice and the in-flight check below delays the next pass.
                            FetchRequest request = requests.get(0);
                            // Pick the first request that is not already being downloaded
                            for (FetchRequest candidate : requests) {
                                if (!fetcher.isFetching(candidate)) {
                                    request = candidate;
                                    break;
                                }
                            }
                            Message scheduleMessage = Message.obtain();
                            scheduleMessage.what = 1;
                            // The retry interval is multiplied by 1000 to compare with millisecond
                            // timestamps: with a 30 s interval and a record stamped 10 s ago, the
                            // pass is re-sent after 20000 ms.
                            long elapsed = System.currentTimeMillis() - request.timestamp;
                            try {
                                if (elapsed < config.getRetryInterval() * 1000) {
                                    sendMessageDelayed(scheduleMessage, config.getRetryInterval() * 1000 - elapsed);
                                    return;
                                }
                                // The chosen URL is downloading on another path, so wait a full
                                // interval rather than start a duplicate.
                                if (fetcher.isFetching(request)) {
                                    sendMessageDelayed(scheduleMessage, config.getRetryInterval() * 1000);
                                    return;
                                }
                                // The fetch goes out as its own message carrying only the URL, so
                                // message 2 reads the record afresh from the store.
                                Message fetchMessage = Message.obtain();
                                fetchMessage.what = 2;
                                fetchMessage.obj = request.url;
                                sendMessage(fetchMessage);
                            } catch (Exception e) {
                                // ignored
                            }
                        }
                        return;
                    case 2:
                        if (fetcher != null) {
                            // The record may have been deleted since message 1 picked it; then the
                            // loop simply moves on.
                            FetchRequest request = AssetStore.lookup((String) message.obj);
                            if (request == null) {
                                scheduleNext();
                                return;
                            }
                            // Records that are already downloaded skip the network and report
                            // success straight away.
                            if (!request.isDownloaded()) {
                                fetcher.cacheConfig.getMaxRetries();
                                // A record that used up its retries fails for good with error 11
                                // and is deleted through message 4.
                                if (request.retryCount == 0) {
                                    request.errorCode = 11;
                                    fetcher.onRequestFinished(request, false);
                                    notifyFailure(request);
                                    return;
                                }
                                // Offline: the groups are told of the failure and the loop stops;
                                // the connectivity listener registered by start brings it back
                                // once the network returns.
                                if (!NetworkUtils.isNetworkAvailable()) {
                                    fetcher.onRequestFinished(request, false);
                                    fetcher.stop();
                                    return;
                                }
                                // fetch runs the whole download on this handler thread and has
                                // already called the callback when it returns true; false means
                                // the URL was in flight, so the loop reschedules.
                                if (fetcher.fetch(request, this.callback)) {
                                    return;
                                }
                                scheduleNext();
                                return;
                            }
                            notifySuccess();
                            fetcher.onRequestFinished(request, true);
                        }
                        return;
                    // A success only moves the loop on to the next stored request.
                    case 3:
                        scheduleNext();
                        return;
                    // Deletes the exhausted record, then keeps the loop going even if the fetcher
                    // is gone.
                    case 4:
                        if (fetcher != null) {
                            FetchRequest request = (FetchRequest) message.obj;
                            AssetStore.delete(request);
                        }
                        scheduleNext();
                        return;
                    default:
                        return;
                }
            } catch (Exception e) {
                EventReporter.getInstance().report(new LogEvent(e));
            }
        }
    }

    /**
     * Runs on the download thread and reads the store again, since the record may have been
     * downloaded between fetchUrl queueing this task and the task running.
     */
    static final class AssetFetchTask implements Runnable {
        final AssetFetcher fetcher;
        private final String url;

        AssetFetchTask(AssetFetcher fetcher, String url) {
            this.fetcher = fetcher;
            this.url = url;
        }

        @Override
        public final void run() {
            FetchRequest request = AssetStore.get(this.url);
            if (request != null) {
                if (request.isDownloaded()) {
                    this.fetcher.reuseCachedAsset(request);
                    return;
                }
                // The result of fetch is ignored: if the URL is already in flight, the other
                // download's onRequestFinished updates the groups by URL.
                this.fetcher.fetch(request, this.fetcher.callback);
            }
        }
    }

    /**
     * The group is added before any URL is fetched; otherwise a cached asset, reused synchronously
     * in fetchUrl, would finish before the group was listed and would never count toward it.
     */
    public static final class GroupFetchTask implements Runnable {
        final AssetFetcher fetcher;
        final FetchGroup group;

        public GroupFetchTask(AssetFetcher fetcher, FetchGroup group) {
            this.fetcher = fetcher;
            this.group = group;
        }

        @Override
        public final void run() {
            this.fetcher.addGroup(this.group);
            for (UrlEntry entry : this.group.urls) {
                this.fetcher.fetchUrl(entry.url);
            }
        }
    }

    /**
     * The nested holder class builds the instance on the first getInstance call, with class
     * loading making that initialisation happen once.
     */
    static final class InstanceHolder {
        static final AssetFetcher instance = new AssetFetcher();
    }

    /**
     * Starts a handler thread and handler at once but sends no message; the loop only begins when
     * start finds isRunning false and reuses these.
     */
    private AssetFetcher() {
        AdsComponent component = (AdsComponent) ServiceLocator.getService("ads", AssetUtils.getContext(), this);
        this.cacheConfig = component.getCacheConfig();
        this.contentPolicy = component.getContentPolicy();
        this.assetStore = AssetStore.getInstance();
        this.prefetchExecutor = Executors.newCachedThreadPool(new NamedThreadFactory(TAG + "-AP"));
        this.downloadExecutor = Executors.newFixedThreadPool(1, new NamedThreadFactory(TAG + "-AD"));
        this.handlerThread = new HandlerThread("assetFetcher");
        this.handlerThread.start();
        this.handler = new FetchHandler(this.handlerThread.getLooper(), this);
        this.connectivityListener = new ConnectivityMonitor.ConnectivityListener() {
            @Override
            public final void onConnectivityChanged(boolean connected) {
                if (connected) {
                    AssetFetcher.this.resumeIfIdle();
                    return;
                }
                AssetFetcher.this.stop();
            }
        };
        // Small map: initial capacity 2, load factor 0.9, concurrency level 2.
        this.inFlight = new ConcurrentHashMap<>(2, 0.9f, 2);
    }

    /**
     * Attaches the finished request to every group that lists its URL; List.contains keeps a
     * request from being added twice as far as FetchRequest equality goes.
     */
    private synchronized void addRequestToGroups(FetchRequest request) {
        for (int i = 0; i < this.groups.size(); i++) {
            FetchGroup group = this.groups.get(i);
            Iterator<UrlEntry> it = group.urls.iterator();
            boolean found = false;
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (it.next().url.equals(request.url)) {
                    found = true;
                    break;
                }
            }
            if (found && !group.requests.contains(request)) {
                group.requests.add(request);
            }
        }
    }

    /**
     * The request is attached to its groups before the counters change, so a listener called from
     * notifyCompletedGroups or notifyFailedGroups already sees it.
     */
    private synchronized void onRequestFinished(FetchRequest request, boolean success) {
        addRequestToGroups(request);
        removeInFlight(request.url);
        if (success) {
            markUrlCompleted(request.url);
            notifyCompletedGroups();
        } else {
            markUrlFailed(request.url);
            notifyFailedGroups();
        }
    }

    private synchronized void addGroup(FetchGroup group) {
        if (!this.groups.contains(group)) {
            this.groups.add(group);
        }
    }

    /**
     * completedUrls stops a URL that finishes twice from counting twice, so a group of three URLs
     * completes only after three distinct URLs succeed.
     */
    private synchronized void markUrlCompleted(String url) {
        for (int i = 0; i < this.groups.size(); i++) {
            FetchGroup group = this.groups.get(i);
            Set<UrlEntry> urls = group.urls;
            Set<String> completed = group.completedUrls;
            boolean found = false;
            Iterator<UrlEntry> it = urls.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (it.next().url.equals(url)) {
                    found = true;
                    break;
                }
            }
            if (found && !completed.contains(url)) {
                group.completedUrls.add(url);
                group.completedCount++;
            }
        }
    }

    /**
     * A group completes when completedCount equals its URL count; if its listener throws, the
     * group is not removed and can be notified again on a later success.
     */
    private synchronized void notifyCompletedGroups() {
        List<FetchGroup> finished = new ArrayList<>();
        for (int i = 0; i < this.groups.size(); i++) {
            FetchGroup group = this.groups.get(i);
            if (group.completedCount == group.urls.size()) {
                try {
                    GroupListener listener = group.getListener();
                    if (listener != null) {
                        listener.onGroupCompleted(group);
                    }
                    finished.add(group);
                } catch (Exception e) {
                    EventReporter.getInstance().report(new LogEvent(e));
                }
            }
        }
        removeGroups(finished);
    }

    /**
     * Unlike success, failures are not deduplicated by URL: failedCount rises each time a failure
     * of a listed URL is reported.
     */
    private synchronized void markUrlFailed(String url) {
        for (int i = 0; i < this.groups.size(); i++) {
            FetchGroup group = this.groups.get(i);
            boolean found = false;
            Iterator<UrlEntry> it = group.urls.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (it.next().url.equals(url)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                group.failedCount++;
            }
        }
    }

    /**
     * One failure is enough: the group gets onGroupFailed and is removed, so later successes of
     * its other URLs reach no listener.
     */
    private synchronized void notifyFailedGroups() {
        List<FetchGroup> finished = new ArrayList<>();
        for (int i = 0; i < this.groups.size(); i++) {
            FetchGroup group = this.groups.get(i);
            if (group.failedCount > 0) {
                try {
                    GroupListener listener = group.getListener();
                    if (listener != null) {
                        listener.onGroupFailed(group);
                    }
                    finished.add(group);
                } catch (Exception e) {
                    EventReporter.getInstance().report(new LogEvent(e));
                }
            }
        }
        removeGroups(finished);
    }

    /**
     * Returns false only when the URL is already in inFlight; otherwise it reports through
     * fetchCallback before returning true, leaving removal of the inFlight entry to that callback.
     */
    private boolean fetch(FetchRequest request, FetchCallback fetchCallback) {
        if (this.inFlight.putIfAbsent(request.url, request) == null) {
            DownloadRecorder recorder = new DownloadRecorder(fetchCallback);
            long maxSize = this.contentPolicy.getMaxAssetSize();
            List<String> allowedTypes = this.contentPolicy.getAllowedContentTypes();
            // Error codes set here: 8 when offline or on another I/O error, 3 for an empty or
            // invalid URL, 4 on timeout or missing file, 6 for a disallowed type, 7 for an
            // oversized body, 0 for any other exception.
            if (NetworkUtils.isNetworkAvailable()) {
                if (!request.url.equals("") && URLUtil.isValidUrl(request.url)) {
                    String[] types = allowedTypes.toArray(new String[allowedTypes.size()]);
                    HttpURLConnection connection = null;
                    BufferedOutputStream stream = null;
                    File file = null;
                    try {
                        long startTime = SystemClock.elapsedRealtime();
                        // Wrapped by the performance-monitoring library; connect and read each
                        // time out after 60 seconds.
                        connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(request.url).openConnection());
                        connection.setRequestMethod("GET");
                        connection.setConnectTimeout(60000);
                        connection.setReadTimeout(60000);
                        // The type check applies only to statuses below 400; for error statuses
                        // HttpURLConnection.getInputStream throws an IOException, so such
                        // responses end in one of the catch blocks below.
                        if (connection.getResponseCode() < 400) {
                            String contentType = connection.getContentType();
                            boolean matched = false;
                            for (String type : types) {
                                // Whole-string match ignoring case, so a Content-Type that carries
                                // parameters such as a charset matches only if the allowed list
                                // holds that exact string.
                                if (contentType != null && type.toLowerCase(Locale.ENGLISH).equals(contentType.toLowerCase(Locale.ENGLISH))) {
                                    matched = true;
                                    break;
                                }
                            }
                            if (!matched) {
                                request.errorCode = 6;
                                // Setting retryCount to 0 makes the failure final on both paths:
                                // the group callback deletes the record and the handler callback
                                // fails the groups.
                                request.retryCount = 0;
                                recorder.callback.onFailure(request);
                                return true;
                            }
                        }
                        // getContentLength gives -1 when the length is unknown, so the limit is
                        // then only enforced while streaming.
                        long contentLength = connection.getContentLength();
                        if (contentLength >= 0L && contentLength > maxSize) {
                            request.errorCode = 7;
                            request.retryCount = 0;
                            recorder.callback.onFailure(request);
                            return true;
                        }
                        connection.connect();
                        file = AssetUtils.getCacheFile(request.url);
                        if (file.exists()) {
                            file.delete();
                        }
                        InputStream inputStream = connection.getInputStream();
                        stream = new BufferedOutputStream(new FileOutputStream(file));
                        byte[] buffer = new byte[1024];
                        long total = 0L;
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read <= 0) {
                                stream.flush();
                                connection.disconnect();
                                NetworkUtils.closeQuietly(stream);
                                long endTime = SystemClock.elapsedRealtime();
                                DownloadRecorder.logDownload(startTime, total, endTime);
                                FetchResponse response = new FetchResponse();
                                response.headers = connection.getHeaderFields();
                                request.downloadInfo = DownloadRecorder.createDownloadInfo(request, file, startTime, endTime);
                                request.downloadTime = endTime - startTime;
                                recorder.callback.onSuccess(response, file.getAbsolutePath(), request);
                                return true;
                            }
                            total += read;
                            // The limit is checked before each write: with a 5000 byte limit and
                            // full 1024 byte reads, the fifth read brings total to 5120 and the
                            // download stops with 4096 bytes written.
                            if (total > maxSize) {
                                request.errorCode = 7;
                                request.retryCount = 0;
                                break;
                            }
                            stream.write(buffer, 0, read);
                        }
                        // The download grew past the size limit: drop the partial file
                        try {
                            if (file.exists()) {
                                file.delete();
                            }
                            connection.disconnect();
                            NetworkUtils.closeQuietly(stream);
                        } catch (Exception e) {
                            EventReporter.getInstance().report(new LogEvent(e));
                        }
                        DownloadRecorder.logDownload(startTime, total, SystemClock.elapsedRealtime());
                        recorder.callback.onFailure(request);
                        return true;
                    } catch (SocketTimeoutException | FileNotFoundException e) {
                        request.errorCode = 4;
                        discardDownload(connection, stream, file);
                    } catch (MalformedURLException e) {
                        request.errorCode = 3;
                        recorder.callback.onFailure(request);
                        return true;
                    } catch (IOException e) {
                        request.errorCode = 8;
                        discardDownload(connection, stream, file);
                        recorder.callback.onFailure(request);
                        return true;
                    } catch (Exception e) {
                        request.errorCode = 0;
                        recorder.callback.onFailure(request);
                        return true;
                    }
                } else {
                    request.errorCode = 3;
                }
            } else {
                request.errorCode = 8;
            }
            // Shared failure report for offline, invalid URL and timeout cases.
            recorder.callback.onFailure(request);
            return true;
        }
        // The URL is already downloading elsewhere; no callback is made for this call.
        return false;
    }

    /**
     * Closes a download that an I/O error cut off and drops its partial file, as the size limit does.
     */
    private static void discardDownload(HttpURLConnection connection, BufferedOutputStream stream, File file) {
        if (stream != null) {
            NetworkUtils.closeQuietly(stream);
        }
        if (connection != null) {
            connection.disconnect();
        }
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    private void removeInFlight(String url) {
        this.inFlight.remove(url);
    }

    /**
     * Groups are removed by equality, one call per listed group.
     */
    private synchronized void removeGroups(List<FetchGroup> list) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            this.groups.remove(list.get(i));
        }
    }

    public static AssetFetcher getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Renews a cached record without downloading: the new expiry is now plus the record's stored
     * lifetime, capped by the configured expiry, so a 10 minute lifetime with a 300 s setting
     * gives now plus 5 minutes.
     */
    private void reuseCachedAsset(FetchRequest request) {
        File file = new File(request.filePath);
        long expiry = Math.min(System.currentTimeMillis() + (request.expiryTime - request.timestamp),
                System.currentTimeMillis() + this.cacheConfig.getExpiry() * 1000L);
        FetchRequest.Builder builder = new FetchRequest.Builder();
        builder.url = request.url;
        builder.filePath = request.filePath;
        // The retry budget is reset to the configured maximum.
        builder.retryCount = this.cacheConfig.getMaxRetries();
        builder.expiryTime = expiry;
        builder.createdAt = request.createdAt;
        FetchRequest cached = builder.build();
        cached.timestamp = System.currentTimeMillis();
        AssetStore.update(cached);
        // Start and end times are both the old timestamp, so the download info shows a zero-length
        // download; fromCache marks the result for listeners.
        cached.downloadInfo = DownloadRecorder.createDownloadInfo(request, file, request.timestamp, request.timestamp);
        cached.fromCache = true;
        onRequestFinished(cached, true);
    }

    /**
     * A downloaded record is reused at once; otherwise a pending record is inserted only when none
     * exists, so an existing record keeps its retry count and timestamp before the download thread
     * takes the URL.
     */
    private void fetchUrl(String url) {
        FetchRequest request = AssetStore.get(url);
        if (request != null && request.isDownloaded()) {
            reuseCachedAsset(request);
            return;
        }
        FetchRequest.Builder builder = new FetchRequest.Builder();
        builder.forUrl(url, this.cacheConfig.getMaxRetries(), this.cacheConfig.getExpiry());
        FetchRequest pending = builder.build();
        if (AssetStore.get(url) == null) {
            this.assetStore.insert(pending);
        }
        this.downloadExecutor.execute(new AssetFetchTask(this, url));
    }

    private boolean isFetching(FetchRequest request) {
        return this.inFlight.containsKey(request.url);
    }

    /**
     * Used after each group download and on reconnect to bring the handler loop back unless
     * paused.
     */
    private void resumeIfIdle() {
        if (!this.isPaused.get()) {
            start();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void addConnectivityListeners() {
        ConnectivityMonitor.addListener(this.connectivityListener, "android.net.conn.CONNECTIVITY_CHANGE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityMonitor.addNetworkListener(this.connectivityListener);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void registerConnectivityReceivers() {
        ConnectivityMonitor.getInstance().registerReceiver("android.net.conn.CONNECTIVITY_CHANGE", this.connectivityListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityMonitor.getInstance().registerNetworkCallback(this.connectivityListener);
        }
    }

    /**
     * Quitting the looper drops pending schedule messages, and clearing inFlight lets those URLs
     * be fetched again; the handler and thread are nulled so start builds new ones, while the
     * connectivity listener stays registered.
     */
    private void stop() {
        synchronized (LOCK) {
            this.isRunning.set(false);
            this.inFlight.clear();
            if (this.handlerThread != null) {
                this.handlerThread.getLooper().quit();
                this.handlerThread.interrupt();
                this.handlerThread = null;
                this.handler = null;
            }
        }
    }

    /**
     * Offline, start only registers the connectivity listener and returns; that listener calls
     * start again when the network returns, and then the loop runs only if the store holds a
     * request.
     */
    public final void start() {
        this.isPaused.set(false);
        if (!NetworkUtils.isNetworkAvailable()) {
            addConnectivityListeners();
            registerConnectivityReceivers();
            return;
        }
        synchronized (LOCK) {
            if (this.isRunning.compareAndSet(false, true)) {
                if (this.handlerThread == null) {
                    this.handlerThread = new HandlerThread("assetFetcher");
                    this.handlerThread.start();
                }
                if (this.handler == null) {
                    this.handler = new FetchHandler(this.handlerThread.getLooper(), this);
                }
                if (AssetStore.getAll().isEmpty()) {
                    stop();
                } else {
                    addConnectivityListeners();
                    registerConnectivityReceivers();
                    this.handler.sendEmptyMessage(1);
                }
            }
        }
    }

    @Override
    public final void onServiceUpdated(ServiceEvent event) {
        AdsComponent component = (AdsComponent) event;
        this.cacheConfig = component.getCacheConfig();
        this.contentPolicy = component.getContentPolicy();
    }
}
