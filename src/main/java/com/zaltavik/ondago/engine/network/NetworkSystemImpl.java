/*
 * Runs the engine's network work on Android. GET, HEAD, POST and DELETE go through Volley request
 * queues obtained from the application object, image loads are wrapped GETs, and downloads go
 * through the platform DownloadManager. send() picks the path from the request's method, and
 * results come back through the caller's NetworkSystemCallback. Downloads are tracked in two maps,
 * one keyed by URL and one by DownloadManager id. A chain of one-shot AsyncTasks polls progress
 * while the id stays in the task map, and a per-download broadcast receiver reads or copies the
 * finished file, reports the result, then clears both maps and the DownloadManager record.
 * Registered listeners are told of every default-network gain or loss.
 */
package com.zaltavik.ondago.engine.network;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.network.NetworkRequestAttachment;
import com.raldelio.ondagocommon.network.NetworkResponse;
import com.raldelio.ondagocommon.network.NetworkSystem;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.engine.utils.AsyncUtils;
import com.zaltavik.ondago.utils.NetworkUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkSystemImpl implements NetworkSystem {
    private final Context context;
    private JSONParser jsonParser;
    /**
     * Maps each download URL to the id returned by DownloadManager.enqueue. An entry exists from
     * enqueue until the download succeeds, fails or is stopped, and isDownloadInProgress and
     * getActiveDownloadsCount read only this map. Enqueuing the same URL twice keeps only the
     * newer id.
     */
    private HashMap<String, Long> referencesByUrl;
    /**
     * Maps a download id to its current polling task. The presence of the key, not the stored
     * task, keeps the poll chain alive. Removing the key, either in the receiver or after a failed
     * or missing row, ends polling after the current pass.
     */
    private HashMap<Long, DownloadManagerProgressTask> downloadProgressTasksByReference;
    /**
     * Copy-on-write, so the network callback can iterate while listeners are added or removed
     * without a ConcurrentModificationException.
     */
    private List<NetworkChangeListener> listeners = new CopyOnWriteArrayList<NetworkChangeListener>();

    /**
     * Registers one default-network callback per instance. Listeners receive no argument, so they
     * must call isNetworkConnectionAvailable or getConnectionType themselves to learn the new
     * state.
     */
    public NetworkSystemImpl(Context context, JSONParser jsonParser) {
        this.context = context;
        this.jsonParser = jsonParser;
        this.referencesByUrl = new HashMap<>();
        this.downloadProgressTasksByReference = new HashMap<>();

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // onAvailable and onLost send the same no-argument notification to every listener, in
        // registration order.
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);

                for (NetworkChangeListener listener : listeners) {
                    listener.handleNetworkChanged();
                }
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                for (NetworkChangeListener listener : listeners) {
                    listener.handleNetworkChanged();
                }
            }
        });
    }

    @Override
    public boolean isNetworkConnectionAvailable() {
        return NetworkUtils.isNetworkConnectionAvailable();
    }

    /**
     * Connected Wi-Fi gives WIFI and connected mobile gives CELLULAR. Any other connected type,
     * such as Ethernet, gives UNKNOWN. A present but disconnected network gives NO_CONNECTION, and
     * a missing NetworkInfo also gives UNKNOWN.
     */
    @Override
    public NetworkManager.NetworkConnectionType getConnectionType() {
        NetworkInfo networkInfo = NetworkUtils.getNetworkInfo();
        if (null != networkInfo) {

            if (networkInfo.isConnected()) {
                if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                    return NetworkManager.NetworkConnectionType.WIFI;
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return NetworkManager.NetworkConnectionType.CELLULAR;
                } else {
                    return NetworkManager.NetworkConnectionType.UNKNOWN;
                }
            } else {
                return NetworkManager.NetworkConnectionType.NO_CONNECTION;
            }
        } else {

            return NetworkManager.NetworkConnectionType.UNKNOWN; //Should return no connection instead?
        }
    }

    @Override
    public String getIPAddress() {
        return NetworkUtils.getDeviceIPAddress();
    }

    /**
     * Passes each handler only the request fields it uses: GET and HEAD get policy, priority,
     * headers and parameters; POST adds content type, attachments and JSON; DELETE takes content
     * type but no priority; GET_IMAGE takes just the URL. A method outside these six matches no
     * branch, so the callback is never called.
     */
    @Override
    public void send(NetworkRequest request, final NetworkSystemCallback callback) {

        if (null != request && null != request.getUrl()) {
            if (NetworkRequest.Method.GET.equals(request.getMethod())) {
                get(request.getUrl().getResolvedUrl(), request.getCachePolicy(), request.getPriority(), request.getHeaders(), request.getParameters(), callback);
            } else if (NetworkRequest.Method.GET_IMAGE.equals(request.getMethod())) {
                getImage(request.getUrl().getResolvedUrl(), callback);
            } else if (NetworkRequest.Method.POST.equals(request.getMethod())) {
                post(request.getUrl().getResolvedUrl(), request.getCachePolicy(), request.getContentType(), request.getHeaders(), request.getParameters(), request.getAttachments(), request.getJSONContent(), callback);
            } else if (NetworkRequest.Method.DOWNLOAD.equals(request.getMethod())) {
                // Only RELOAD_IGNORING_LOCAL_CACHE makes reloadIgnoringCache true. Every other
                // policy lets download reuse a file already saved at the URL's derived path.
                download(request.getUrl().getResolvedUrl(), request.getDisplayName(), request.isLoadDataInResponse(), NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE.equals(request.getCachePolicy()), callback);
            } else if (NetworkRequest.Method.HEAD.equals(request.getMethod())) {
                head(request.getUrl().getResolvedUrl(), request.getCachePolicy(), request.getPriority(), request.getHeaders(), request.getParameters(), callback);
            } else if (NetworkRequest.Method.DELETE.equals(request.getMethod())) {
                delete(request.getUrl().getResolvedUrl(), request.getCachePolicy(), request.getContentType(), request.getHeaders(), request.getParameters(), callback);
            }
        } else {

            // A null request or URL fails at once with a null response, whereas most failures in
            // this class carry an empty NetworkResponse built by newNetworkResponse.
            callback.handleFailure(OndagoErrors.invalidUrl(null != request && null != request.getUrl() ? request.getUrl().getResolvedUrl() : null), null);
        }
    }

    /**
     * Ends one of four ways: a saved local copy returned at once, an offline failure, an
     * invalid-URI failure, or an enqueued DownloadManager job. For an enqueued job, the outcome
     * and progress reach the callback after this method returns, from DownloadBroadcastReceiver
     * and DownloadManagerProgressTask.
     */
    private void download(final String url, final String displayName, final boolean loadDataInResponse, final boolean reloadIgnoringCache, final NetworkSystemCallback callback) {
        if (null == url) {
            callback.handleFailure(OndagoErrors.invalidUri(), newNetworkResponse(null, jsonParser));
            return;
        }

        // The shortcut applies only when the caller wants a File back. With loadDataInResponse
        // set, the URL is fetched again even if a saved copy exists, since the shortcut response
        // carries no bytes.
        if (!reloadIgnoringCache) {
            final String filePath = forgeDownloadFilePathFromUrl(url);

            FileManager fileManager = OndagoApplication.sharedInstance().getEngine().fileManager();

            if (!loadDataInResponse && fileManager.isFileExists(filePath)) {
                final File downloadedFile = new File(filePath);

                // The saved File is exposed through getFileInfo, with empty headers, no bytes and
                // no file path. This is the same shape handleDownloadSucceeded returns for a
                // copied file.
                callback.handleSuccess(new NetworkResponse(this.jsonParser) {

                    @Override
                    public Object getFileInfo() {
                        return downloadedFile;
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        return new HashMap<String, String>();
                    }

                    @Override
                    public byte[] getData() {
                        return null;
                    }

                    @Override
                    public String getFilePath() {
                        return null;
                    }

                    @Override
                    public void setFilePath(String filePath) {
                    }
                });

                return;
            }
        }

        // Uri.parse does not validate its input. A scheme DownloadManager rejects surfaces later
        // as the IllegalArgumentException caught below.
        final Uri uri = Uri.parse(url);

        Log.i("NetworkSystemImpl", "DOWNLOAD: " + url);

        // The connectivity check comes after the local-file shortcut, so a saved copy is still
        // returned while offline.
        if (!isNetworkConnectionAvailable()) {
            callback.handleFailure(OndagoErrors.unableToConnect(url), newNetworkResponse(null, jsonParser));
            return;
        }

        final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        try {
            DownloadManager.Request request = new DownloadManager.Request(uri);

            // A non-empty display name becomes the notification title and the download is shown to
            // the user. A null or empty name hides the notification.
            if (null != displayName && !displayName.isEmpty()) {
                request.setTitle(displayName);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            } else {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            }

            // The id is recorded under the URL before the receiver and poller start, so
            // isDownloadInProgress already returns true when download returns.
            long reference = downloadManager.enqueue(request);

            referencesByUrl.put(url, reference);

            // Each download registers its own receiver for the system-wide completion broadcast.
            // The receiver ignores ids other than its own and unregisters only after handling its
            // own.
            BroadcastReceiver downloadBroadcastReceiver = new DownloadBroadcastReceiver(downloadManager, reference, url, loadDataInResponse, callback);

            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            context.registerReceiver(downloadBroadcastReceiver, filter);

            // Starts the polling chain at zero progress. The chain stops once the id leaves
            // downloadProgressTasksByReference.
            startDownloadProgressTask(downloadManager, reference, callback, 0f);
        } catch (IllegalArgumentException e) {
            // DownloadManager.Request throws this for URIs that are not HTTP or HTTPS. When it
            // comes from that constructor, nothing has been enqueued or recorded, so there is
            // nothing to undo.
            callback.handleFailure(OndagoErrors.invalidUri(), null);
        }
    }

    /**
     * A new task is created for every poll because an AsyncTask can execute only once. Putting it
     * in the map before execution is what lets onPostExecute decide whether to chain the next
     * poll.
     */
    private void startDownloadProgressTask(DownloadManager downloadManager, long reference, NetworkSystemCallback callback, float lastProgress) {
        DownloadManagerProgressTask task = new DownloadManagerProgressTask(downloadManager, reference, callback, lastProgress);

        this.downloadProgressTasksByReference.put(reference, task);

        // SERIAL_EXECUTOR is shared by the whole process, so polls for several downloads run one
        // after another rather than in parallel. Two polls for the same id never overlap.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Reads the status and reason of the single row for this id and closes the cursor on every
     * path. A null result means DownloadManager has no row for the id, which handleDownloadFailed
     * reports as a cancellation.
     */
    private DownloadStatus getDownloadStatus(DownloadManager downloadManager, long downloadReference) {
        DownloadManager.Query query = new DownloadManager.Query();

        query.setFilterById(downloadReference);

        Cursor cursor = downloadManager.query(query);

        if (null != cursor && cursor.moveToFirst()) {
            final int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            final int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

            cursor.close();
            return new DownloadStatus(status, reason);
        }

        if (null != cursor) {
            cursor.close();
        }

        return null;
    }

    /**
     * Runs the same query as getDownloadStatus and also reads byte counts, as ints. A missing
     * column gives 0 bytes downloaded and 1 byte total. DownloadManager reports -1 for the total
     * until the size is known, and that value passes through unchanged.
     */
    private DownloadProgress getDownloadProgress(DownloadManager downloadManager, long downloadReference) {
        DownloadManager.Query query = new DownloadManager.Query();

        query.setFilterById(downloadReference);

        Cursor cursor = downloadManager.query(query);

        if (null != cursor && cursor.moveToFirst()) {
            final int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            final int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
            final int bytesDownloadedColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            final int totalBytesColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            final int bytesDownloadedSoFar = (bytesDownloadedColumnIndex >= 0 ? cursor.getInt(bytesDownloadedColumnIndex) : 0);
            final int totalBytes = (totalBytesColumnIndex >= 0 ? cursor.getInt(totalBytesColumnIndex) : 1);

            cursor.close();

            return new DownloadProgress(status, reason, bytesDownloadedSoFar, totalBytes);
        }

        if (null != cursor) {
            cursor.close();
        }

        return null;
    }

    /**
     * Flattens a URL into a file name by replacing every occurrence anywhere in the string, not
     * only in the host, of the scheme prefixes, slashes, question marks, ampersands and several
     * fixed substrings. For example, the text //h/a?x=1&y=2 left after dropping http: becomes
     * __h_a_x=1_y=2. The question mark is written [?] because replaceAll takes a regex and a bare
     * ? is a quantifier.
     */
    private String forgeDownloadFileNameFromUrl(String url) {
        String forgedUrl = url.replaceAll("http:", "");
        forgedUrl = forgedUrl.replaceAll("https:", "");
        forgedUrl = forgedUrl.replaceAll("/", "_");
        forgedUrl = forgedUrl.replaceAll("[?]", "_");
        forgedUrl = forgedUrl.replaceAll("&", "_");
        forgedUrl = forgedUrl.replaceAll("s3", "_");
        forgedUrl = forgedUrl.replaceAll("amazon", "_");
        forgedUrl = forgedUrl.replaceAll("aws", "_");
        forgedUrl = forgedUrl.replaceAll("acmestudio", "_");
        forgedUrl = forgedUrl.replaceAll("ondago", "_");
        return forgedUrl;
    }

    /**
     * The same URL always maps to the same path under the file locator's root. download,
     * handleDownloadSucceeded and isTemporaryDownloadFileAvailableLocally rely on this to find the
     * saved copy.
     */
    private String forgeDownloadFilePathFromUrl(String url) {
        String filename = this.forgeDownloadFileNameFromUrl(url);
        return OndagoApplication.sharedInstance().getEngine().fileLocator().rootFilePath() + "/"+ filename;
    }

    /**
     * With loadDataInResponse, the whole file is read into memory and returned as bytes. Otherwise
     * it is streamed to the URL's derived path and returned as a File. The descriptor must be
     * consumed here, because right after this returns the receiver removes the DownloadManager
     * record, and DownloadManager.remove deletes the downloaded file with it.
     */
    private void handleDownloadSucceeded(final String url, ParcelFileDescriptor pfd, final boolean loadDataInResponse, NetworkSystemCallback callback) {
        // The URL stops counting as in progress before any callback runs, so a callback that
        // checks isDownloadInProgress sees false.
        referencesByUrl.remove(url);

        if (loadDataInResponse) {
            // The buffer is sized from the descriptor's stat size. readFully either fills it
            // exactly or throws EOFException, an IOException, so a short file ends in the
            // unableToReadFile failure.
            final byte[] data = new byte[(int) pfd.getStatSize()];
            try (InputStream is = new ParcelFileDescriptor.AutoCloseInputStream(pfd)) {
                new DataInputStream(is).readFully(data);

                callback.handleSuccess(new NetworkResponse(this.jsonParser) {

                    @Override
                    public Map<String, String> getHeaders() {
                        return new HashMap<String, String>();
                    }

                    @Override
                    public byte[] getData() {
                        return data;
                    }

                    @Override
                    public Object getFileInfo() {
                        return null;
                    }

                    @Override
                    public String getFilePath() {
                        return null;
                    }

                    @Override
                    public void setFilePath(String filePath) {
                    }

                });
            } catch (IOException e) {
                e.printStackTrace();
                callback.handleFailure(OndagoErrors.unableToReadFile(url), newNetworkResponse(null, jsonParser));
            }
        } else {

            final FileManager fileManager = OndagoApplication.sharedInstance().getEngine().fileManager();

            final String filePath = forgeDownloadFilePathFromUrl(url);

            // An earlier copy saved for the same URL is deleted before the new bytes are written.
            if (fileManager.isFileExists(filePath)) {
                fileManager.deleteFile(filePath);
            }

            try {
                final File downloadedFile = new File(filePath);
                OutputStream output = new FileOutputStream(downloadedFile);
                // Copies in 30 KiB chunks (30 * 1024 = 30720 bytes). The loop stops when read
                // returns 0 or -1, and the finally block closes the output even if a write throws.
                byte[] data = new byte[30 * 1024];
                int count;

                InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(pfd);

                try {
                    while ((count = input.read(data)) > 0) {
                        output.write(data, 0, count);
                    }
                } finally {
                    output.close();
                }

                input.close();

                callback.handleSuccess(new NetworkResponse(this.jsonParser) {

                    @Override
                    public Map<String, String> getHeaders() {
                        return new HashMap<String, String>();
                    }

                    @Override
                    public Object getFileInfo() {
                        return downloadedFile;
                    }

                    @Override
                    public byte[] getData() {
                        return null;
                    }

                    @Override
                    public String getFilePath() {
                        return null;
                    }

                    @Override
                    public void setFilePath(String filePath) {
                    }

                });
            } catch (IOException e) {
                // On an I/O error the partial file is removed and success is still reported. In
                // that case getFileInfo returns the ParcelFileDescriptor instead of a File, so
                // callers cannot assume the type of the file info.
                if (fileManager.isFileExists(filePath)) {
                    fileManager.deleteFile(filePath);
                }
                callback.handleSuccess(new NetworkResponse(this.jsonParser) {

                    @Override
                    public Map<String, String> getHeaders() {
                        return new HashMap<String, String>();
                    }

                    @Override
                    public Object getFileInfo() {
                        return pfd;
                    }

                    @Override
                    public byte[] getData() {
                        return null;
                    }

                    @Override
                    public String getFilePath() {
                        return null;
                    }

                    @Override
                    public void setFilePath(String filePath) {
                    }
                });
            }
        }
    }

    /**
     * Builds the error from the status row read after the receiver's open-and-handle step threw.
     * No row gives downloadCancelled. STATUS_FAILED is split by reason. Any other status, such as
     * a completed or paused row whose file could not be opened, gives unknownNetworkError.
     */
    private void handleDownloadFailed(String url, DownloadStatus status, NetworkSystemCallback callback) {
        referencesByUrl.remove(url);

        OndagoError error = null;

        if (null == status) {
            error = OndagoErrors.downloadCancelled(url);
        } else if (status.getStatus() == DownloadManager.STATUS_FAILED) {
            // File, HTTP, redirect, device, resume and existing-file reasons all count as an
            // unreachable URL. Only insufficient space has its own error, and unlisted reasons
            // such as ERROR_UNKNOWN fall to the default.
            switch (status.getReason()) {
                case DownloadManager.ERROR_FILE_ERROR:
                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                case DownloadManager.ERROR_HTTP_DATA_ERROR:
                case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                case DownloadManager.ERROR_CANNOT_RESUME:
                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                    error = OndagoErrors.unreachableUrl(url);
                    break;

                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                    error = OndagoErrors.insufficientSpaceOnDevice();
                    break;

                default:
                    error = OndagoErrors.unknownNetworkError(url);
                    break;
            }
        } else {

            error = OndagoErrors.unknownNetworkError(url);
        }

        callback.handleFailure(error, newNetworkResponse(null, jsonParser));
    }

    /**
     * DownloadManager.remove returns how many downloads it removed, so success means exactly one.
     * The URL entry is dropped only on success. A URL with no recorded id returns false without
     * touching DownloadManager.
     */
    private boolean stopDownload(String url) {
        Long ref = referencesByUrl.get(url);
        boolean success = false;

        if (null != ref) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // After a successful remove, the next poll finds no row for the id and its chain ends
            // through the missing-row branch of doInBackground.
            success = (downloadManager.remove(ref) == 1);
            if (success) {
                referencesByUrl.remove(url);
            }
        }

        return success;
    }

    /**
     * Counts URLs, not ids, because the map is keyed by URL.
     */
    private long getActiveDownloadsCount() {
        return referencesByUrl.size();
    }

    /**
     * Always sends through the NORMAL-priority queue; the priority argument is used only when a
     * 302 is followed. Offline, it fails at once with a null response and never consults the
     * cache. With RETURN_CACHE_DATA_AND_NEVER_DOWNLOAD, the request is built but never queued.
     */
    private void head(final String url, final NetworkRequest.CachePolicy cachePolicy, NetworkRequest.Priority priority, final Map<String, String> headers, final Map<String, String> parameters, final NetworkSystemCallback callback) {
        if (this.isNetworkConnectionAvailable()) {

            NetworkSystemRequest request = new NetworkSystemRequest(Request.Method.HEAD, url, cachePolicy, null, null, this.isNetworkConnectionAvailable(), new Response.Listener<Map<String, Object>>() {
                @Override
                public void onResponse(Map<String, Object> stringObjectMap) {
                    callback.handleSuccess(newNetworkResponse(stringObjectMap, jsonParser));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("NetworkSystemImpl", "ERROR: "+ error.getMessage());
                    error.printStackTrace();

                    // A 302 carrying a Location header is followed by calling get with the same
                    // policy, priority, headers, parameters and callback. Every other error
                    // becomes unknownNetworkError for the original URL.
                    if (null != error && error.networkResponse != null && error.networkResponse.statusCode == 302 && error.networkResponse.headers.get("Location") != null) {

                        get(error.networkResponse.headers.get("Location"), cachePolicy, priority, headers, parameters, callback);
                    } else {

                        callback.handleFailure(OndagoErrors.unknownNetworkError(url), newNetworkResponse(null, jsonParser));
                    }
                }
            });

            if (null != parameters) {
                request.setParams(parameters);
            }

            if (NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE.equals(cachePolicy)) {
                // Marks the entry cached under this request's key as fully expired, so the queued request
                // cannot be answered from it.
                Cache requestCache = OndagoApplication.sharedInstance().getRequestQueue(NetworkRequest.Priority.NORMAL).getCache();
                requestCache.invalidate(request.getCacheKey(), true);
            }

            // Copies the caller's map, so adding Cache-Control never alters it. Example: null
            // headers with RELOAD_IGNORING_LOCAL_CACHE give a map holding only Cache-Control:
            // no-store, while null headers with any other policy set no headers at all.
            Map<String, String> forgedHeaders = null == headers ? new HashMap<String, String>() : new HashMap<String, String>(headers);

            if (NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE.equals(cachePolicy)) {
                forgedHeaders.put("Cache-Control", "no-store");
            }

            // forgedHeaders is applied when the caller passed headers or when the no-store
            // Cache-Control was added.
            if (null != headers || NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE.equals(cachePolicy)) {
                request.setHeaders(forgedHeaders);
            }

            // Volley's DefaultRetryPolicy(5000, 1, 1) means a 5000 ms first attempt, then one
            // retry whose timeout grows by the multiplier: 5000 + 5000 * 1 = 10000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));

            if (NetworkRequest.CachePolicy.RETURN_CACHE_DATA_AND_NEVER_DOWNLOAD.equals(cachePolicy)) {
                Cache requestCache = OndagoApplication.sharedInstance().getRequestQueue(NetworkRequest.Priority.NORMAL).getCache();
                // The entry is looked up by the raw URL string. On a hit, only the cached body is
                // returned, with empty headers.
                final Cache.Entry cacheEntry = requestCache.get(url);

                if (null != callback && null == cacheEntry) {
                    callback.handleFailure(OndagoErrors.unknownNetworkError(url), newNetworkResponse(null, jsonParser));
                } else if (null != callback) {
                    callback.handleSuccess(new NetworkResponse(jsonParser) {
                        @Override
                        public Map<String, String> getHeaders() {
                            return new HashMap<String, String>();
                        }

                        @Override
                        public byte[] getData() {
                            return cacheEntry.data;
                        }

                        @Override
                        public Object getFileInfo() {
                            return null;
                        }

                        @Override
                        public String getFilePath() {
                            return null;
                        }

                        @Override
                        public void setFilePath(String filePath) {

                        }
                    });
                }
            } else {
                RequestQueue requestQueue = OndagoApplication.sharedInstance().getRequestQueue(NetworkRequest.Priority.NORMAL);
                requestQueue.add(request);
            }
        } else {
            if (null != callback) {
                callback.handleFailure(OndagoErrors.unknownNetworkError(url), null);
            }
        }
    }

    /**
     * When online, sends through the Volley queue for the given priority. When offline, ignores
     * the cache policy and answers from that queue's cache under the same cache key, or fails with
     * unableToConnect. Each 302 hop issues one new GET from the error listener.
     */
    private void get(final String url, final NetworkRequest.CachePolicy cachePolicy, NetworkRequest.Priority priority, final Map<String, String> headers, final Map<String, String> parameters, final NetworkSystemCallback callback) {
        Log.i("NetworkSystemImpl", "GET " + url);

        if (this.isNetworkConnectionAvailable()) {

            NetworkSystemRequest request = new NetworkSystemRequest(Request.Method.GET, url, cachePolicy, null, null, this.isNetworkConnectionAvailable(), new Response.Listener<Map<String, Object>>() {
                @Override
                public void onResponse(Map<String, Object> stringObjectMap) {

                    callback.handleSuccess(newNetworkResponse(stringObjectMap, jsonParser));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("NetworkSystemImpl", "ERROR: "+ error.getMessage());
                    error.printStackTrace();

                    if (null != error && error.networkResponse != null && error.networkResponse.statusCode == 302 && error.networkResponse.headers.get("Location") != null) {

                        get(error.networkResponse.headers.get("Location"), cachePolicy, priority, headers, parameters, callback);
                    } else if (null != error && error.networkResponse != null && error.networkResponse.data != null) {
                        // When the server sent an error body, that body decoded as UTF-8 is passed
                        // to unknownNetworkError in place of the URL. For example, a 404 whose
                        // body is the bytes of Not found passes the string Not found.
                        OndagoError ondagoError = OndagoErrors.unknownNetworkError(new String(error.networkResponse.data, StandardCharsets.UTF_8));

                        callback.handleFailure(ondagoError, newNetworkResponse(null, jsonParser));
                    } else {

                        callback.handleFailure(OndagoErrors.unknownNetworkError(url), newNetworkResponse(null, jsonParser));
                    }
                }
            });

            // The params go into the URL's query string, so they are set before the cache key is read.
            if (null != parameters) {
                request.setParams(parameters);
            }

            // Invalidation always uses the NORMAL queue's cache, while the cache-only lookup and
            // the sending queue below follow the given priority.
            if (NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE.equals(cachePolicy)) {
                Cache requestCache = OndagoApplication.sharedInstance().getRequestQueue(NetworkRequest.Priority.NORMAL).getCache();
                requestCache.invalidate(request.getCacheKey(), true);
            }

            if (null != headers) {
                request.setHeaders(headers);
            }

            if (NetworkRequest.Priority.LOW.equals(priority)) {
                // LOW priority gets a 2500 ms first timeout and up to three retries, the timeout
                // doubling with multiplier 1: 2500, 5000, 10000 and 20000 ms over four attempts.
                // Other priorities get a 50000 ms attempt and one retry at 100000 ms.
                request.setRetryPolicy(new DefaultRetryPolicy(2500, 3, 1));
            } else {
                request.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1));
            }

            if (NetworkRequest.CachePolicy.RETURN_CACHE_DATA_AND_NEVER_DOWNLOAD.equals(cachePolicy)) {
                // The lookup uses request.getCacheKey(), so the parameters set above are part of
                // the key.
                Cache requestCache = OndagoApplication.sharedInstance().getRequestQueue(priority).getCache();
                final Cache.Entry cacheEntry = requestCache.get(request.getCacheKey());

                if (null != callback && null == cacheEntry) {
                    callback.handleFailure(OndagoErrors.unknownNetworkError(url), newNetworkResponse(null, jsonParser));
                } else if (null != callback) {
                    callback.handleSuccess(new NetworkResponse(this.jsonParser) {

                        @Override
                        public Map<String, String> getHeaders() {
                            return new HashMap<String, String>();
                        }

                        @Override
                        public byte[] getData() {
                            return cacheEntry.data;
                        }

                        @Override
                        public Object getFileInfo() {
                            return null;
                        }

                        @Override
                        public String getFilePath() {
                            return null;
                        }

                        @Override
                        public void setFilePath(String filePath) {

                        }
                    });
                }
            } else {
                RequestQueue requestQueue = OndagoApplication.sharedInstance().getRequestQueue(priority);
                requestQueue.add(request);
            }
        } else {
            // This request is never queued. It exists only to produce the cache key an online GET
            // with these parameters would use, so it needs no listeners.
            NetworkSystemRequest request = new NetworkSystemRequest(Request.Method.GET, url, cachePolicy, null, null, null, null);
            if (null != parameters) {
                request.setParams(parameters);
            }

            Cache requestCache = OndagoApplication.sharedInstance().getRequestQueue(priority).getCache();
            final Cache.Entry cacheEntry = requestCache.get(request.getCacheKey());

            // A hit is passed on as a map holding only the cached bytes under data. No status code
            // or headers are carried along.
            if (null != cacheEntry) {
                Map<String, Object> response = new HashMap<String, Object>();
                response.put("data", cacheEntry.data);

                callback.handleSuccess(newNetworkResponse(response, jsonParser));
            } else {
                callback.handleFailure(OndagoErrors.unableToConnect(url), newNetworkResponse(null, jsonParser));
            }
        }
    }

    /**
     * Hands a Runnable and this context to AsyncUtils.runOnMainThread; the Runnable issues a
     * NORMAL-priority GET with USE_CACHE_NORMALLY. On success it copies status code, headers and
     * data into a fresh map and rebuilds the response through newNetworkResponse. Any failure,
     * whatever its cause, becomes unableToLoadMapBundleIcon for the URL. Progress is dropped, and
     * a null callback is tolerated.
     */
    private void getImage(final String url, final NetworkSystemCallback callback) {
        AsyncUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                get(url, NetworkRequest.CachePolicy.USE_CACHE_NORMALLY, NetworkRequest.Priority.NORMAL, null, null, new NetworkSystemCallback() {
                    @Override
                    public void handleSuccess(NetworkResponse networkResponse) {

                        if (null != callback) {
                            Map<String, Object> response = new HashMap<String, Object>();
                            response.put("statusCode", networkResponse.getStatusCode());
                            response.put("headers", networkResponse.getHeaders());
                            response.put("data", networkResponse.getData());

                            callback.handleSuccess(newNetworkResponse(response, jsonParser));
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError error, NetworkResponse networkResponse) {

                        if (null != callback) {
                            callback.handleFailure(OndagoErrors.unableToLoadMapBundleIcon(url), newNetworkResponse(null, jsonParser));
                        }
                    }

                    @Override
                    public void handleProgress(int bytesDownloadedSoFar, int totalBytes) {

                    }
                });
            }
        }, this.context);
    }

    /**
     * VolleyRequestFactory receives the callback directly and builds the request, which always
     * goes to the NORMAL queue. Offline, the cache key comes from a POST request built from the
     * URL and JSON content alone; headers, parameters and attachments play no part in that key.
     */
    private void post(String url, NetworkRequest.CachePolicy cachePolicy, NetworkRequest.ContentType contentType, Map<String, String> headers, Map<String, String> parameters, Map<String, NetworkRequestAttachment> attachments, JSON jsonContent, NetworkSystemCallback callback) {
        Log.i("NetworkSystemImpl", "POST " + url);

        if (isNetworkConnectionAvailable()) {

            com.android.volley.Request request = VolleyRequestFactory.newRequest(url, cachePolicy, contentType, headers, parameters, attachments, jsonContent, this.isNetworkConnectionAvailable(), this.jsonParser, callback);
            RequestQueue requestQueue = OndagoApplication.sharedInstance().getRequestQueue(NetworkRequest.Priority.NORMAL);
            requestQueue.add(request);
        } else {
            NetworkSystemRequest request = new NetworkSystemRequest(Request.Method.POST, url, cachePolicy, null, jsonContent, null, null);

            Cache requestCache = OndagoApplication.sharedInstance().getRequestQueue(NetworkRequest.Priority.NORMAL).getCache();
            final Cache.Entry cacheEntry = requestCache.get(request.getCacheKey());

            if (null != cacheEntry) {
                Map<String, Object> response = new HashMap<String, Object>();
                response.put("data", cacheEntry.data);

                callback.handleSuccess(newNetworkResponse(response, jsonParser));
            } else {
                callback.handleFailure(OndagoErrors.unableToConnect(url), newNetworkResponse(null, jsonParser));
            }
        }
    }

    /**
     * Any Volley error, including a redirect or one with a response body, becomes
     * unknownNetworkError for the URL. Being offline fails at once with unableToConnect and no
     * cache lookup.
     */
    private void delete(String url, NetworkRequest.CachePolicy cachePolicy, NetworkRequest.ContentType contentType, Map<String, String> headers, Map<String, String> parameters, NetworkSystemCallback callback) {
        Log.i("NetworkSystemImpl", "DELETE " + url);

        if (isNetworkConnectionAvailable()) {
            // The callback receives the response or a failure.
            NetworkSystemRequest request = new NetworkSystemRequest(Request.Method.DELETE, url, cachePolicy, null, null, this.isNetworkConnectionAvailable(), new Response.Listener<Map<String, Object>>() {
                @Override
                public void onResponse(Map<String, Object> stringObjectMap) {
                    callback.handleSuccess(newNetworkResponse(stringObjectMap, jsonParser));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.handleFailure(OndagoErrors.unknownNetworkError(url), newNetworkResponse(null, jsonParser));
                }
            });

            if (null != headers) {
                request.setHeaders(headers);
            }

            if (null != parameters) {
                request.setParams(parameters);
            }

            // Add the request to the RequestQueue.
            RequestQueue requestQueue = OndagoApplication.sharedInstance().getRequestQueue(NetworkRequest.Priority.NORMAL);
            requestQueue.add(request);
        } else {
            callback.handleFailure(OndagoErrors.unableToConnect(url), newNetworkResponse(null, jsonParser));
        }
    }

    /**
     * Every response here goes through VolleyRequestFactory.newNetworkResponse, including the null
     * map used for failures, so that factory decides what an empty response contains.
     */
    private NetworkResponse newNetworkResponse(Map<String, Object> response, JSONParser jsonParser) {
        return VolleyRequestFactory.newNetworkResponse(response, jsonParser);
    }

    /**
     * Acts only on downloads: it looks up the request's resolved URL in referencesByUrl and stops
     * that DownloadManager job, if any. The callback gets no call from this method.
     */
    @Override
    public void cancel(NetworkRequest request) {
        stopDownload(request.getUrl().getResolvedUrl());
    }

    /**
     * True when a copy saved by an earlier download of this URL exists at its derived path. It
     * says nothing about whether a download is running.
     */
    @Override
    public boolean isTemporaryDownloadFileAvailableLocally(String url) {
        FileManager fileManager = OndagoApplication.sharedInstance().getEngine().fileManager();
        return fileManager.isFileExists(this.forgeDownloadFilePathFromUrl(url));
    }

    /**
     * True from enqueue until that URL's download succeeds, fails or is successfully stopped.
     */
    @Override
    public boolean isDownloadInProgress(String url) {
        return referencesByUrl.get(url) != null;
    }

    /**
     * Null is ignored. The list does not reject duplicates, so a listener added twice is notified
     * twice per change.
     */
    @Override
    public void addListenerForNetworkConnectionChange(NetworkChangeListener listener) {

        if (listener != null) {
            this.listeners.add(listener);

            // Notify immediately
            listener.handleNetworkChanged();
        }
    }

    @Override
    public void removeListenerForNetworkConnectionChange(NetworkChangeListener listener) {
        // Removes one occurrence, so a listener added twice must be removed twice.
        if (listener != null) {
            this.listeners.remove(listener);
        }
    }

    /**
     * One poll of a download's row. doInBackground queries DownloadManager off the main thread and
     * calls handleProgress from that background thread. onPostExecute, on the main thread, either
     * ends the chain or schedules the next task with the progress carried forward. Polls have no
     * delay between them; the next starts as soon as the serial executor reaches it.
     */
    private final class DownloadManagerProgressTask extends AsyncTask<Void, Void, Void> {

        private final DownloadManager downloadManager;
        private final long reference;
        private final NetworkSystem.NetworkSystemCallback callback;
        /**
         * Bytes downloaded divided by total from the latest pass, handed on to the next task in
         * the chain.
         */
        private float lastProgress;
        /**
         * Set by doInBackground when the row is missing or failed, and read only in onPostExecute
         * after the task finishes.
         */
        private boolean downloadRemoved;

        /**
         * Starts from zero progress. startDownloadProgressTask always uses the four-argument form.
         */
        public DownloadManagerProgressTask(DownloadManager downloadManager, long reference, NetworkSystemCallback callback) {
            this(downloadManager, reference, callback, 0f);
        }

        public DownloadManagerProgressTask(DownloadManager downloadManager, long reference, NetworkSystemCallback callback, float lastProgress) {
            this.downloadManager = downloadManager;
            this.reference = reference;
            this.callback = callback;
            this.lastProgress = lastProgress;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Null when DownloadManager has no row for the id, as after stopDownload or after the
            // receiver's cleanup.
            DownloadProgress downloadProgress = getDownloadProgress(downloadManager, reference);
            if (null != downloadProgress) {

                // A failed status ends the polling after this pass. The failure is reported once,
                // by the completion broadcast that the download manager also sends for it.
                if (downloadProgress.getStatus() == DownloadManager.STATUS_FAILED) {
                    downloadRemoved = true;
                } else {
                    int totalBytes = downloadProgress.getTotalBytes();
                    // Example: 512 of 2048 bytes gives 0.25. The callback receives the raw counts,
                    // not this fraction.
                    float progress = ((float) downloadProgress.getBytesDownloaded()) / ((float) totalBytes);

                    callback.handleProgress(downloadProgress.getBytesDownloaded(), totalBytes);
                    lastProgress = progress;
                }
            } else {
                Log.d("NetworkSystemImpl", "null DownloadProgress");
                // No row for this id means the download has been removed, so the entry is dropped
                // on the main thread and the loop ends after this pass.
                downloadRemoved = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // This runs on the main thread. Polling continues until the reference is removed,
            // either by the completion receiver or here after the missing-row or failed branch in
            // doInBackground.
            if (downloadRemoved) {
                downloadProgressTasksByReference.remove(reference);
            }

            // The key may also have been removed by the receiver while this pass ran. In that case
            // no new task is started after completion.
            if (null != downloadProgressTasksByReference.get(reference)) {
                startDownloadProgressTask(downloadManager, reference, callback, lastProgress);
            }
        }
    }

    // BroadcastReceiver for Android DownloadManager
    private final class DownloadBroadcastReceiver extends BroadcastReceiver {

        private final DownloadManager downloadManager;
        /**
         * Fixed at construction for one enqueued download. onReceive compares each broadcast's
         * EXTRA_DOWNLOAD_ID against this id.
         */
        private final long downloadReference;
        private final String url;
        private final boolean loadDataInResponse;
        private final NetworkSystem.NetworkSystemCallback callback;

        public DownloadBroadcastReceiver(DownloadManager downloadManager, long downloadReference, String url, boolean loadDataInResponse, NetworkSystemCallback callback) {
            this.downloadManager = downloadManager;
            this.downloadReference = downloadReference;
            this.url = url;
            this.loadDataInResponse = loadDataInResponse;
            this.callback = callback;
        }

        /**
         * A receiver registered without a handler runs on the main thread, the same thread as
         * onPostExecute, which also touches downloadProgressTasksByReference.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            //check if the broadcast message is for our enqueued download
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            if (this.downloadReference == referenceId) {
                try {
                    // The catch below also covers handleDownloadSucceeded and the callback it
                    // calls, so any exception from opening the file or handling it leads to the
                    // status query and handleDownloadFailed.
                    ParcelFileDescriptor pfd = this.downloadManager.openDownloadedFile(this.downloadReference);

                    handleDownloadSucceeded(this.url, pfd, this.loadDataInResponse, this.callback);
                } catch (Exception e) {
                    // Query the download manager for the failure status
                    DownloadStatus status = getDownloadStatus(downloadManager, this.downloadReference);

                    handleDownloadFailed(this.url, status, this.callback);
                }

                // Cleanup runs after the callback in either outcome. The receiver unregisters
                // itself, the poll chain loses its key and stops after its current pass, and
                // DownloadManager removes its record and file. This is why the file had to be read
                // or copied first.
                context.unregisterReceiver(this);

                downloadProgressTasksByReference.remove(referenceId);
                this.downloadManager.remove(referenceId);
            }
        }
    }

    /**
     * Status and reason columns from one DownloadManager row, consumed by handleDownloadFailed.
     */
    private final class DownloadStatus {
        private final int status;
        private final int reason;

        public DownloadStatus(int status, int reason) {
            this.status = status;
            this.reason = reason;
        }

        public int getStatus() {
            return status;
        }

        public int getReason() {
            return reason;
        }
    }

    /**
     * Snapshot of one DownloadManager row for the poller. totalBytes is 1 when the column is
     * missing and -1 while DownloadManager does not yet know the size.
     */
    private final class DownloadProgress {

        private final int status;
        private final int reason;
        private final int bytesDownloaded;
        private final int totalBytes;

        public DownloadProgress(int status, int reason, int bytesDownloaded, int totalBytes) {
            this.status = status;
            this.reason = reason;
            this.bytesDownloaded = bytesDownloaded;
            this.totalBytes = totalBytes;
        }

        public int getStatus() {
            return status;
        }

        public int getReason() {
            return reason;
        }

        public int getBytesDownloaded() {
            return bytesDownloaded;
        }

        public int getTotalBytes() {
            return totalBytes;
        }
    }
}
