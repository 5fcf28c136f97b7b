/*
 * Routes HTTP-style requests either to an S3 client, to a local asset cache, or to a platform
 * network layer, and tracks a measured connection quality. send is the hub: the get, getImage,
 * post, download and getDownloadSize helpers build a NetworkRequest and pass it there. Responses
 * may be saved under their resolved URL through the asset manager, which is the same key the cache
 * lookups use. checkNetworkQuality times a ping, stores the result in lastNetworkConnectionQuality
 * and reuses it for ten seconds. Queued callers share that single ping, and quality listeners are
 * re-notified whenever the network layer reports a change. setup must be called after construction
 * and before any request is sent.
 */
package com.raldelio.ondagocommon.network;

import com.amazonaws.AWSMobileManager;
import com.amazonaws.AWSS3Client;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.utils.TimeoutTrigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Deprecated facade. One instance holds the ping cache, the waiting callbacks and the quality
 * listeners, so every caller of an instance sees the same measured quality.
 */
@Deprecated
public class NetworkManager {
    /**
     * Threshold in milliseconds that the network change listener passes to checkNetworkQuality. A
     * ping answered faster than this counts as GOOD, and a slower one counts as BAD.
     */
    public static final int TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY = 2000;
    /**
     * Window in milliseconds during which a stored quality is returned without pinging again. For
     * example, a check at t=1000 followed by one at t=9000 is 8000 apart, which is within 10000,
     * so the cached value is served.
     */
    private static final int NETWORK_CONNECTION_CHECK_DELAY = 10000;
    private final NetworkSystem networkSystem;
    private final AWSMobileManager awsMobileManager;
    private final JSONParser jsonParser;
    private ApplicationConfiguration appConfig;
    private AsyncManager asyncManager;
    private final AnalyticsManager analyticsManager;

    public enum NetworkConnectionType{
        NO_CONNECTION,
        WIFI,
        CELLULAR,
        UNKNOWN;
    }

    public enum NetworkConnectionQuality{
        GOOD,
        BAD,
        NONE,
        UNKNOWN;

        /**
         * True only for GOOD and BAD. NONE and UNKNOWN both count as having no usable connection.
         */
        public boolean hasNetworkConnection(){
            return this.equals(GOOD) || this.equals(BAD);
        }
    }

    public interface NetworkManagerCallback{
        void handleSuccess(NetworkResponse response);
        void handleProgress(long progress, long max);
        void handleFailure(OndagoError error, NetworkResponse response);
    }

    public interface NetworkManagerSizeCallback{
        void handleDownloadSize(long bytes);
        void handleFailure(OndagoError error);
    }

    public interface NetworkQualityCallback {
        void handleSuccess(NetworkConnectionQuality connectionQuality);
        void handleFailure(OndagoError error);
    }

    private AssetManager assetManager;
    private AuthenticationManager authenticationManager;

    /**
     * The asset and authentication managers are not taken here. They arrive through setup, so the
     * instance is not usable until setup has run.
     */
    public NetworkManager(NetworkSystem networkSystem, AWSMobileManager awsMobileManager, JSONParser jsonParser, ApplicationConfiguration appConfig, AsyncManager asyncManager, AnalyticsManager analyticsManager){
        this.networkSystem = networkSystem;
        this.awsMobileManager = awsMobileManager;
        this.jsonParser = jsonParser;
        this.appConfig = appConfig;
        this.asyncManager = asyncManager;
        this.analyticsManager = analyticsManager;
    }

    /**
     * send, the cache helpers and addAuthTokenToRequest all dereference these two fields. Calling
     * any of them before setup therefore fails on a null reference.
     */
    public void setup(AssetManager assetManager, AuthenticationManager authenticationManager){
        this.assetManager = assetManager;
        this.authenticationManager = authenticationManager;
    }

    /**
     * Stays null until the first quality check finishes. While it is null, the cache in
     * checkNetworkQuality and the immediate replay in addListenerForNetworkQuality are both
     * skipped.
     */
    private NetworkConnectionQuality lastNetworkConnectionQuality = null;

    /**
     * Checks whether a network connection is available and the last measured connection quality was good or bad.
     */
    @Deprecated
    public boolean isAnyNetworkConnectionAvailable(){
        boolean isNetworkConnectionAvailable = networkSystem.isNetworkConnectionAvailable();
        // Returns false before any quality check has run, because the stored quality is still null
        // then. It also returns false when the last measurement was NONE or UNKNOWN, even if the
        // system reports a connection.
        return isNetworkConnectionAvailable && (NetworkConnectionQuality.GOOD.equals(lastNetworkConnectionQuality) || NetworkConnectionQuality.BAD.equals(lastNetworkConnectionQuality));
    }

    /**
     * The check, the connection type and the IP address are all delegated to the network system
     * without adding any state here.
     */
    public boolean isTemporaryDownloadFileAvailableLocally(final String downloadUrl){ return networkSystem.isTemporaryDownloadFileAvailableLocally(downloadUrl);}
    public NetworkConnectionType getConnectionType(){
        return networkSystem.getConnectionType();
    }

    public String getIPAddress() {
        return networkSystem.getIPAddress();
    }

    /**
     * The result always arrives through handleSuccess, and a lack of connectivity is reported as
     * NONE rather than as a failure. Offline, NONE is returned at once and no ping is sent. A
     * recent result is served from the cache. Otherwise the callback is queued, and only the first
     * queued caller starts a ping that races a timeout trigger.
     */
    public void checkNetworkQuality(int goodConnectionTresholdDelay, final NetworkQualityCallback callback){
        if(networkSystem.isNetworkConnectionAvailable()){
            long currentTimestamp = System.currentTimeMillis();
            // The timestamp starts at 0, so on the first call this difference is huge. That case
            // is harmless, because the stored quality is still null and the cache branch cannot be
            // taken.
            long timeSinceLastCheck = currentTimestamp - lastNetworkConnectionCheckTimestamp;
            if(lastNetworkConnectionQuality != null && timeSinceLastCheck <= NETWORK_CONNECTION_CHECK_DELAY){
                System.out.println("NetworkManager: https://api.sample-app.example/ping.png hitting cache " + lastNetworkConnectionQuality);
                if(callback != null) {
                    callback.handleSuccess(lastNetworkConnectionQuality);
                }
                return;
            }

            // The timestamp is stamped before the ping finishes. A second caller within ten
            // seconds therefore joins the queue instead of starting its own ping, unless a stored
            // quality already exists to be served from the cache.
            lastNetworkConnectionCheckTimestamp = currentTimestamp;

            // A non-empty queue means a ping started earlier has not yet reported. It must be read
            // before adding this callback, or the caller would always see its own entry and never
            // send.
            boolean existingNetworkQualityQueryTaskRunning = waitingNetworkQualityCallbacks.size() > 0;

            // queue the callback; only the first waiting caller sends the ping
            if(callback != null) {
                waitingNetworkQualityCallbacks.add(callback);
            }

            // do a simple http ping just to assess how much delay it takes to get back a response.
            // if the network connection is working normally, it should return a response quite quickly, if the request times out
            // then the connection is not working properly
            if(!existingNetworkQualityQueryTaskRunning) {
                // Falls back to a built-in ping URL when the configuration gives none. The request
                // bypasses the local cache, so the measured delay reflects a real round trip.
                NetworkRequest request = NetworkRequest.create(appConfig.getNetworkPingUrl() != null ? appConfig.getNetworkPingUrl() : "https://api.sample-app.example/ping.png").withCachePolicy(NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE);

                // The start time is captured right before sending. finishCheckNetworkConnection
                // subtracts it from the completion time to classify the delay.
                final long startTime = System.currentTimeMillis();

                final TimeoutTrigger timeoutTrigger = new TimeoutTrigger(asyncManager);
                // If the ping has not answered within the threshold, the quality becomes BAD.
                // Every queued caller is then drained on the main thread.
                timeoutTrigger.start(goodConnectionTresholdDelay, new TimeoutTrigger.TimeoutTriggerCallback() {
                    @Override
                    public void handleTimedOut() {
                        lastNetworkConnectionQuality = NetworkConnectionQuality.BAD;
                        System.out.println("NetworkManager: https://api.sample-app.example/ping.png timed out " + lastNetworkConnectionQuality);

                        asyncManager.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Each waiting callback is taken from the head, notified and
                                // removed until the queue is empty. The copy-on-write list keeps
                                // this loop consistent if a callback adds or removes entries while
                                // it is being notified.
                                while(waitingNetworkQualityCallbacks.size() > 0) {
                                    NetworkQualityCallback f = waitingNetworkQualityCallbacks.get(0);
                                    f.handleSuccess(lastNetworkConnectionQuality);
                                    waitingNetworkQualityCallbacks.remove(f);
                                }
                                timeoutTrigger.stop();
                            }
                        });
                    }

                    @Override
                    public boolean isTriggerStillValid() {
                        return true;
                    }
                });

                send(request, new NetworkManagerCallback() {
                    @Override
                    public void handleSuccess(NetworkResponse response) {
                        // Stops the pending timeout when the ping wins the race.
                        // finishCheckNetworkConnection skips its work when hasTimedOut reports
                        // true, so a late reply cannot overwrite a BAD verdict.
                        if (!timeoutTrigger.hasTimedOut()) {
                            timeoutTrigger.stop();
                        }
                        finishCheckNetworkConnection(startTime, goodConnectionTresholdDelay, timeoutTrigger, null, callback);
                    }

                    @Override
                    public void handleProgress(long progress, long max) {
                    }

                    @Override
                    public void handleFailure(OndagoError error, NetworkResponse response) {
                        if (!timeoutTrigger.hasTimedOut()) {
                            timeoutTrigger.stop();

                            System.out.println("NetworkManager: https://api.sample-app.example/ping.png failed " + lastNetworkConnectionQuality);

                            // A failure that still carries a real HTTP status (not -1) means a
                            // server replied with an error, and it is routed through the common
                            // finisher. A failure without a status is handled inline. Both paths
                            // record NONE and empty the queue.
                            if(response != null && response.getStatusCode() != -1) {
                                finishCheckNetworkConnection(startTime, goodConnectionTresholdDelay, timeoutTrigger, NetworkConnectionQuality.NONE, callback);
                            }else{
                                lastNetworkConnectionQuality = NetworkConnectionQuality.NONE;

                                while(waitingNetworkQualityCallbacks.size() > 0){
                                    NetworkQualityCallback f = waitingNetworkQualityCallbacks.get(0);
                                    f.handleSuccess(lastNetworkConnectionQuality);
                                    waitingNetworkQualityCallbacks.remove(f);
                                    System.out.println("NetworkManager: sending removing from timeout " + waitingNetworkQualityCallbacks.size());
                                }
                            }
                        }
                    }
                });
            }
        }else{
            // With no callback, nothing is recorded and nothing is notified.
            if(callback != null) {
                lastNetworkConnectionQuality = NetworkConnectionQuality.NONE;
                System.out.println("NetworkManager: https://api.sample-app.example/ping.png " + lastNetworkConnectionQuality);
                callback.handleSuccess(NetworkConnectionQuality.NONE);
            }
        }
    }

    /**
     * Classifies the ping and drains the waiting callbacks, but only if the timeout has not fired
     * first. A non-null statusCodeMeansNoConnection overrides the timing. Otherwise, with a
     * threshold of 2000, a reply after 1500 ms gives GOOD and one after 2500 ms gives BAD.
     */
    private void finishCheckNetworkConnection(long startTime, long goodConnectionTresholdDelay, TimeoutTrigger timeoutTrigger, NetworkConnectionQuality statusCodeMeansNoConnection, NetworkQualityCallback callback) {
        if (!timeoutTrigger.hasTimedOut()) {
            timeoutTrigger.stop();
            if(statusCodeMeansNoConnection != null){
                lastNetworkConnectionQuality = statusCodeMeansNoConnection;
            }else{
                long endTime = System.currentTimeMillis();
                long requestDelay = endTime - startTime;

                if (requestDelay < goodConnectionTresholdDelay) {
                    lastNetworkConnectionQuality = NetworkConnectionQuality.GOOD;
                } else {
                    lastNetworkConnectionQuality = NetworkConnectionQuality.BAD;
                }

                System.out.println("NetworkManager: https://api.sample-app.example/ping.png " + requestDelay + " " + lastNetworkConnectionQuality);
            }

            // notify and remove every waiting callback
            while(waitingNetworkQualityCallbacks.size() > 0) {
                NetworkQualityCallback f = waitingNetworkQualityCallbacks.get(0);

                f.handleSuccess(lastNetworkConnectionQuality);

                waitingNetworkQualityCallbacks.remove(f);
            }
        }
    }

    /**
     * Time of the last ping start in milliseconds. The network change listener resets it to 0 so
     * the next check always pings again.
     */
    private long lastNetworkConnectionCheckTimestamp;
    /**
     * Callers waiting for the ping currently in flight. It is copy-on-write because it is drained
     * from response callbacks and from a main-thread runnable while other code may be adding to
     * it.
     */
    private final List<NetworkQualityCallback> waitingNetworkQualityCallbacks = new CopyOnWriteArrayList<NetworkQualityCallback>();
    /**
     * Long-lived listeners notified after each network change. Unlike the waiting list, they are
     * not removed after one notification.
     */
    private final List<NetworkQualityCallback> networkQualityListeners = new ArrayList<NetworkQualityCallback>();
    /**
     * Duplicate registrations are ignored. The first listener hooks this manager into the network
     * system's change events. If a quality is already known, the new listener receives it
     * immediately rather than waiting for the next change.
     */
    public void addListenerForNetworkQuality(NetworkQualityCallback callback){
        if(!networkQualityListeners.contains(callback)) {
            networkQualityListeners.add(callback);
        }

        if(networkQualityListeners.size() == 1){
            networkSystem.addListenerForNetworkConnectionChange(networkChangeListener);
        }

        if(lastNetworkConnectionQuality != null){
            callback.handleSuccess(lastNetworkConnectionQuality);
        }
    }

    /**
     * When the last listener leaves, the manager unhooks from change events, so no pings are
     * triggered by network changes until someone registers again.
     */
    public void removeListenerForNetworkQuality(NetworkQualityCallback callback){
        networkQualityListeners.remove(callback);

        if(networkQualityListeners.size() == 0){
            networkSystem.removeListenerForNetworkConnectionChange(networkChangeListener);
        }
    }

    /**
     * On each connectivity change, runs a quality check with the 2000 ms threshold and fans the
     * result out to every listener. A failure is reported to listeners as UNKNOWN.
     */
    private final NetworkSystem.NetworkChangeListener networkChangeListener = new NetworkSystem.NetworkChangeListener(){
        @Override
        public void handleNetworkChanged(){
            checkNetworkQuality(TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkQualityCallback() {
                @Override
                public void handleSuccess(NetworkConnectionQuality connectionQuality) {
                    // Clearing the timestamp makes the next checkNetworkQuality call ping again
                    // instead of serving this result from its ten-second cache.
                    lastNetworkConnectionCheckTimestamp = 0;
                    // Iterates over a snapshot of the listener list, so listeners may remove
                    // themselves during notification without disturbing the loop.
                    for (NetworkQualityCallback callback : new ArrayList<>(networkQualityListeners)) {
                        callback.handleSuccess(connectionQuality);
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    lastNetworkConnectionCheckTimestamp = 0;
                    for(NetworkQualityCallback callback : new ArrayList<>(networkQualityListeners)){
                        callback.handleSuccess(NetworkConnectionQuality.UNKNOWN);
                    }
                }
            });
        }
    };

    /**
     * Routing rules: offline, a request is answered only from the local cache, or with a
     * noNetworkConnection error. Online, main-repository requests go to S3, and cache-first
     * policies with a stored copy are answered locally. Everything else gets auth headers and goes
     * to the network system. Each success may be saved for offline use, and each failure may be
     * retried once.
     */
    public void send(final NetworkRequest request, final NetworkManagerCallback callback){
        // hack make sure that if there is no internet connection to only return cached data
        if(!networkSystem.isNetworkConnectionAvailable()){
            // This mutates the caller's request object. The policy stays changed if the same
            // request is sent again later.
            request.setCachePolicy(NetworkRequest.CachePolicy.RETURN_CACHE_DATA_AND_NEVER_DOWNLOAD);
        }

        if(networkSystem.isNetworkConnectionAvailable()){
            // override so that this call never hits our network system if we are trying to download something from our S3 main repository
            if(request.isForMainRepository()){
                // build a response so that the data bytes can be returned as part of it
                awsMobileManager.getS3Client().download(request, new AWSS3Client.DownloadListener() {
                    @Override
                    public void handleSuccess(final String filePath, final byte[] data) {
                        NetworkResponse response = new NetworkResponse(jsonParser) {
                            @Override
                            public Map<String, String> getHeaders() {
                                return new HashMap<>();
                            }

                            @Override
                            public String getFilePath() {
                                return filePath;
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
                            public void setFilePath(String filePath) {

                            }
                        };

                        saveResponseLocallyIfNecessary(request, response);
                        callback.handleSuccess(response);
                    }

                    @Override
                    public void handleProgress(String key, boolean isDownload, long bytesCurrent, long bytesTotal) {
                        callback.handleProgress(bytesCurrent, bytesTotal);
                    }

                    @Override
                    public void handleError(OndagoError error) {
                        analyticsManager.logInternalError("networkManager", error);
                        handleSendFailure(request, error, null, callback);
                    }
                });
            }else{
                // A stored copy answers only these two cache-first policies. If no copy is stored,
                // the request falls through to the network even under the never-download policy.
                if(NetworkRequest.CachePolicy.RETURN_CACHE_DATA_AND_NEVER_DOWNLOAD.equals(request.getCachePolicy()) && isResponseCachedLocally(request)){

                    callback.handleSuccess(loadResponseFromLocalCache(request));

                }else if(NetworkRequest.CachePolicy.RETURN_CACHE_DATA_IF_AVAILABLE_ELSE_LOAD.equals(request.getCachePolicy()) && isResponseCachedLocally(request)){

                    callback.handleSuccess(loadResponseFromLocalCache(request));

                }else {

                    // add authenticated tokens to the request's headers if any
                    adjustRequestHeadersIfNecessary(request);

                    System.out.println("NetworkManager: sending " + request.getUrl().getResolvedUrl());

                    networkSystem.send(request, new NetworkSystem.NetworkSystemCallback() {
                        @Override
                        public void handleSuccess(NetworkResponse response) {
                            System.out.println("NetworkManager: sending " + request.getUrl().getResolvedUrl() + " succeeded.");
                            saveResponseLocallyIfNecessary(request, response);
                            callback.handleSuccess(response);
                        }

                        @Override
                        public void handleProgress(int bytesSent, int totalBytes) {
                            callback.handleProgress(bytesSent, totalBytes);
                        }

                        @Override
                        public void handleFailure(OndagoError error, NetworkResponse response) {
                            System.out.println("NetworkManager: sending " + request.getUrl().getResolvedUrl() + " failed.");
                            analyticsManager.logInternalError("networkManager", error);
                            handleSendFailure(request, error, response, callback);
                        }
                    });
                }
            }
        }else{
            // Any stored copy is returned regardless of the request's cache policy.
            if(isResponseCachedLocally(request)){
                callback.handleSuccess(loadResponseFromLocalCache(request));
            }else {
                callback.handleFailure(OndagoErrors.noNetworkConnection(), null);
            }
        }
    }

    /**
     * A failed request is retried at most once, and only when it asked for retry and used
     * USE_CACHE_NORMALLY. The retry copy reloads while ignoring the cache and has its retry flag
     * cleared, so it cannot trigger a second retry.
     */
    private void handleSendFailure(NetworkRequest request, OndagoError error, NetworkResponse response, NetworkManagerCallback callback) {
        // if we were using cached data, retry fetching new content ignoring the local cache
        if (request.isRetryOnFailOverwritingCache() && request.getCachePolicy() == NetworkRequest.CachePolicy.USE_CACHE_NORMALLY) {
            NetworkRequest newRequest = NetworkRequest.createFrom(request);
            newRequest.setCachePolicy(NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE);
            newRequest.setRetryOnFailOverwritingCache(false);
            send(newRequest, callback);
        } else {
            callback.handleFailure(error, response);
        }
    }

    /**
     * Saves only when the request asks for offline use and the response carries bytes. The key is
     * the resolved URL, which is what isResponseCachedLocally and loadResponseFromLocalCache look
     * up.
     */
    private void saveResponseLocallyIfNecessary(NetworkRequest request, NetworkResponse response){
        if(request != null && response != null && response.getData() != null) {
            if (request.isSaveResponseForOfflineUse()) {
                assetManager.saveLocalAsset(request.getUrl().getResolvedUrl(), response.getData());
            }
        }
    }

    private boolean isResponseCachedLocally(NetworkRequest request){
        return assetManager.isLocalAssetExists(request.getUrl().getResolvedUrl());
    }

    /**
     * Builds a response from the stored bytes. It has no headers, no file path and no file info,
     * and setFilePath does nothing, so callers must rely on getData alone.
     */
    private NetworkResponse loadResponseFromLocalCache(NetworkRequest request){
        final byte[] data = assetManager.loadLocalAsset(request.getUrl().getResolvedUrl());

        return new NetworkResponse(jsonParser){
            @Override
            public Map<String, String> getHeaders() {
                return new HashMap<>();
            }

            @Override
            public String getFilePath() {
                return null;
            }

            @Override
            public void setFilePath(String filePath) {

            }

            @Override
            public byte[] getData() {
                return data;
            }

            @Override
            public Object getFileInfo() {
                return null;
            }
        };
    }

    public void get(String url, final NetworkManagerCallback callback) {
        NetworkRequest request = NetworkRequest.create(url).withMethod(NetworkRequest.Method.GET);
        send(request, callback);
    }

    public void getImage(NetworkUrl url, final NetworkManagerCallback callback) {
        NetworkRequest request = NetworkRequest.create(url).withMethod(NetworkRequest.Method.GET_IMAGE);
        send(request, callback);
    }

    /**
     * Defaults to RELOAD_IGNORING_LOCAL_CACHE policy
     * @param url
     * @param headers
     * @param parameters
     * @param callback
     */
    public void post(String url, Map<String, String> headers, Map<String, String> parameters, final NetworkManagerCallback callback){
        NetworkRequest request = NetworkRequest.create(url).withMethod(NetworkRequest.Method.POST);
        request.setHeaders(headers);
        request.setParameters(parameters);

        // make sure the cache is reloaded every time
        request.setCachePolicy(NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE);

        send(request, callback);
    }

    /**
     * Reports the size taken from a HEAD request's Content-Length header. A missing or unparsable
     * header gives 0, so "1048576" yields 1048576 while "abc" yields 0. Offline also gives 0,
     * while main-repository URLs fail as unsupported because the S3 path has no HEAD equivalent.
     */
    public void getDownloadSize(String url, final NetworkManagerSizeCallback callback) {
        NetworkRequest request = NetworkRequest.create(url);

        boolean connectionAvailable = networkSystem.isNetworkConnectionAvailable();
        if(connectionAvailable){
            if(request.isForMainRepository()){
                callback.handleFailure(new OndagoError("unsupported", "unsupported operation"));
            }else {
                request.setMethod(NetworkRequest.Method.HEAD);
                // Reloading ignores the local cache, so the HEAD call always reaches the server
                // and its headers are real rather than the empty map of a cached response.
                request.setCachePolicy(NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE);
                send(request, new NetworkManagerCallback() {
                    @Override
                    public void handleSuccess(NetworkResponse response) {
                        final String downloadSizeStr = response.getHeaders().get("Content-Length");
                        if (downloadSizeStr != null) {
                            try {
                                long downloadSize = Long.parseLong(downloadSizeStr);
                                callback.handleDownloadSize(downloadSize);
                            } catch (NumberFormatException e) {
                                callback.handleDownloadSize(0);
                            }
                        } else {
                            callback.handleDownloadSize(0);
                        }
                    }

                    @Override
                    public void handleProgress(long progress, long max) {

                    }

                    @Override
                    public void handleFailure(OndagoError error, NetworkResponse response) {
                        if (callback != null) {
                            callback.handleFailure(error);
                        }
                    }
                });
            }
        }else{
            if(callback != null) {
                callback.handleDownloadSize(0);
            }
        }
    }

    public void download(String downloadUrl, String displayName, boolean persistInCache, final NetworkManagerCallback callback){
        // persistInCache is passed as the request's load-data-in-response flag.
        NetworkRequest request = NetworkRequest.create(downloadUrl).withDisplayName(displayName).withMethod(NetworkRequest.Method.DOWNLOAD).withLoadDataInResponse(persistInCache);
        send(request, callback);
    }

    public void cancelDownload(String downloadUrl){
        // Identifies the download to cancel with a fresh request built from the same URL and the
        // DOWNLOAD method.
        NetworkRequest request = NetworkRequest.create(downloadUrl).withMethod(NetworkRequest.Method.DOWNLOAD);
        networkSystem.cancel(request);
    }

    public boolean isDownloadInProgress(String downloadUrl){
        return networkSystem.isDownloadInProgress(downloadUrl);
    }

    private void adjustRequestHeadersIfNecessary(NetworkRequest request){
        // add auth tokens if necessary
        if(request != null && (appConfig.isAuthenticateToEvoualaAtStartup() || appConfig.isAuthenticateToCustomAuthAtStartup())){
            addAuthTokenToRequest(request);
        }
    }

    private void addAuthTokenToRequest(NetworkRequest request) {
        AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
        if(authenticatedUser != null) {
            String evoualaServerName = authenticatedUser.getEvoualaServerName();
            if(evoualaServerName != null && request.getUrl().getResolvedUrl().startsWith("https://" + evoualaServerName + "/")){
                String jwtToken = authenticatedUser.getEvoualaJWTToken();
                if(jwtToken != null){
                    request.withHeader("token", jwtToken);
                }else{
                    // fall back to the auth token cookie when there is no JWT token
                    String authCredential = authenticatedUser.getEvoualaAuthToken();
                    if(authCredential != null){
                        request.withHeader("Cookie", authCredential);
                    }
                }
            }else{
                // if there is a token, and the request url origin matches the security domains, add the token
                String customAuthToken = authenticatedUser.getCustomAuthAccessToken();
                if(customAuthToken != null){
                    List<String> securityDomains = new ArrayList<>();

                    // the audience is used as a security domain as well
                    String customAauthAudience = authenticatedUser.getCustomAuthAudience();
                    if(customAauthAudience != null){
                        securityDomains.add(customAauthAudience);
                    }

                    // collect all secured domains and add them to the security domain list
                    List<String> customAuthSecuredDomains = authenticatedUser.getCustomAuthSecuredDomains();
                    if(customAuthSecuredDomains != null){
                        securityDomains.addAll(customAuthSecuredDomains);
                    }

                    // The audience comes first, then the secured domains. URLs are matched by
                    // prefix ending at a /, ?, # or : boundary, and the first match adds the Bearer header. If no
                    // domain matches, no Authorization header is added.
                    if(securityDomains.size() > 0){
                        NetworkUrl url = request.getUrl();
                        if(url != null) {
                            String surl = url.getResolvedUrl();
                            for (String s : securityDomains) {
                                if (surl != null && surl.startsWith(s)
                                        && (s.endsWith("/") || surl.length() == s.length() || "/?#:".indexOf(surl.charAt(s.length())) >= 0)) {
                                    request.getHeaders().put("Authorization", "Bearer " + customAuthToken);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
