/*
 * Base S3 client that turns app network requests into S3 object paths and download policies. It
 * accepts only requests aimed at the main repository, and it strips the subclass-supplied URL
 * prefix to get the object path. It maps the request's cache setting to a DownloadPolicy,
 * consulting the cache policy in the normal case. It then calls the subclass download with a
 * wrapping listener that records a fresh expiry on success before forwarding each callback.
 */
package com.amazonaws;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.network.NetworkRequest;

public abstract class AWSS3Client {

    private AWSS3CachePolicy cachePolicy;

    public AWSS3Client(FileManager fileManager) {
        this(new AWSS3CachePolicy(fileManager));
    }

    public AWSS3Client(AWSS3CachePolicy cachePolicy) {
        this.cachePolicy = cachePolicy;
    }

    /**
     * Requests outside the main repository report size 0 rather than an error.
     */
    public void getDownloadSize(NetworkRequest request, final DownloadSizeListener listener) {
        if (request.isForMainRepository()) {
            String filePath = prepareFilePath(request);

            getDownloadSize(filePath, listener);
        } else {
            if (listener != null) {
                listener.handleSize(0);
            }
        }
    }

    public void download(final NetworkRequest request, final DownloadListener listener) {
        if (request.isForMainRepository()) {
            final String filePath = prepareFilePath(request);

            DownloadPolicy policy;
            switch (request.getCachePolicy()) {
                case USE_CACHE_NORMALLY:
                    // Expired or unknown entries force a fresh download; otherwise cached data may
                    // be used.
                    if (cachePolicy.isExpired(filePath)) {
                        policy = DownloadPolicy.DOWNLOAD_ALWAYS;
                    } else {
                        policy = DownloadPolicy.DOWNLOAD_IF_NOT_CACHED;
                    }
                    break;
                case RELOAD_IGNORING_LOCAL_CACHE:
                    policy = DownloadPolicy.DOWNLOAD_ALWAYS;
                    break;
                case RETURN_CACHE_DATA_AND_NEVER_DOWNLOAD:
                    policy = DownloadPolicy.DOWNLOAD_NEVER;
                    break;
                case RETURN_CACHE_DATA_IF_AVAILABLE_ELSE_LOAD:
                    policy = DownloadPolicy.DOWNLOAD_IF_NOT_CACHED;
                    break;
                case RELOAD_IF_NEWER_EXIST:
                    policy = DownloadPolicy.DOWNLOAD_IF_NEWER_EXIST;
                    break;
                // Any other cache setting falls back to using the cache when present.
                default:
                    policy = DownloadPolicy.DOWNLOAD_IF_NOT_CACHED;
                    break;
            }
            download(filePath, policy, request.isPinResponseIntoCache(), new DownloadListener() {

                @Override
                public void handleSuccess(String resultFilePath, byte[] body) {
                    // Only success renews the expiry, and this happens before the caller's
                    // listener runs. The request gives the delay in seconds, so 60 becomes 60000
                    // ms.
                    cachePolicy.setExpiration(filePath, request.getIfMissingInResponseCacheExpirationDelayInSeconds() * 1000);

                    if (listener != null) {
                        listener.handleSuccess(resultFilePath, body);
                    }
                }

                @Override
                public void handleProgress(String resultFilePath, boolean isCacheData, long transferedData, long totalData) {
                    if (listener != null) {
                        listener.handleProgress(resultFilePath, isCacheData, transferedData, totalData);
                    }
                }

                @Override
                public void handleError(OndagoError error) {
                    if (listener != null) {
                        listener.handleError(error);
                    }
                }
                
            });
        } else {
            if (listener != null) {
                // Reports through the listener instead of throwing; with a null listener the
                // request is silently ignored.
                listener.handleError(OndagoErrors.awsS3TryingToCallS3WithInvalidUrl(request.getUrl().getUrlString()));
            }
        }
    }
    private String prepareFilePath(NetworkRequest request) {
        String resolvedUrl = request.getUrl().getResolvedUrl();

        String filePath = resolvedUrl.replace(getUrlPrefix(), "");

        // Strip the leading "/" left after removing the URL prefix.
        if (filePath.startsWith("/")) {
            filePath = filePath.substring(1);
        }
        return filePath;
    }

    protected abstract String getUrlPrefix();

    /**
     * The base version always throws, so main-repository size queries work only when a subclass
     * overrides it.
     */
    public void getDownloadSize(String filePath, final DownloadSizeListener listener) {
        throw new UnsupportedOperationException();
    }

    /**
     * cacheIt carries the request's pin-into-cache flag.
     */
    public abstract void download(String filePath, DownloadPolicy policy, final boolean cacheIt, final DownloadListener listener);







    public interface DownloadSizeListener {

        void handleSize(long size);

        void handleError(OndagoError error);

    }

    public interface DownloadListener {

        void handleSuccess(String filePath, byte[] body);

        void handleProgress(String filePath, boolean isCachedData, long transferedData, long totalData);

        void handleError(OndagoError error);
    }

    /**
     * Produced by the cache-setting mapping in download; how each value is carried out is up to
     * the subclass.
     */
    public enum DownloadPolicy {
        DOWNLOAD_IF_NEWER_EXIST,
        DOWNLOAD_IF_NOT_CACHED,
        DOWNLOAD_ALWAYS,
        DOWNLOAD_NEVER;
    }
}
