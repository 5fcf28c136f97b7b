/*
 * Wraps an S3 content manager so the app's AWSS3Client contract can fetch a file's bytes by path
 * and look up a file's size. The constructor starts building the content manager asynchronously.
 * Until the builder callback supplies it, download and size requests are queued in two lists and
 * replayed once it is ready. Download listeners are grouped by file path in a shared map. The
 * first success or error callback for a path notifies every listener registered under it and
 * removes the entry. Size lookups page through the bucket listing until the path matches or the
 * pages run out.
 */
package com.amazonaws;

import android.content.Context;
import android.util.Log;

import com.amazonaws.mobile.AWSConfiguration;
import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobile.content.ContentDownloadPolicy;
import com.amazonaws.mobile.content.ContentItem;
import com.amazonaws.mobile.content.ContentListHandler;
import com.amazonaws.mobile.content.ContentManager;
import com.amazonaws.mobile.content.ContentProgressListener;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.file.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Every public request checks contentManager first, so callers may use an instance right after
 * construction, before the asynchronous build has finished.
 */
public class AWSS3ClientImpl extends AWSS3Client {

    private static final String TAG = "AWSS3ClientImpl";

    private final Context applicationContext;
    /**
     * Name of the S3 bucket the content manager is built against in initializeContentManager.
     */
    private final String bucketName;
    /**
     * Returned unchanged by getUrlPrefix for the base class.
     */
    private final String urlPrefix;

    /**
     * Null until the builder callback assigns it; each request method branches on it to decide
     * between calling the manager now and queueing the request.
     */
    private ContentManager contentManager;

    /**
     * Downloads requested before contentManager was set; the list is created on the first queued
     * request and cleared after it is replayed.
     */
    private List<PendingDownload> pendingDownloads;
    /**
     * Size lookups requested before contentManager was set, created lazily and replayed when the
     * manager becomes ready.
     */
    private List<PendingGetDownloadSize> pendingGetDownloadSizes;

    // Listeners waiting for each file path that is currently being downloaded.
    private HashMap<String, List<DownloadListener>> downloadsInProgress = new HashMap<>();


    /**
     * The content manager build is started here but completes later, so requests may arrive before
     * it is ready and are queued.
     */
    public AWSS3ClientImpl(Context applicationContext,
                           FileManager fileManager,
                           String bucketName,
                           String urlPrefix) {
        super(fileManager);
        this.applicationContext = applicationContext;
        this.bucketName = bucketName;
        this.urlPrefix = urlPrefix;
        initializeContentManager();
    }


    @Override
    protected String getUrlPrefix() {
        return urlPrefix;
    }


    /**
     * Finds the size by scanning the bucket listing for an item whose path equals filePath, rather
     * than querying the file directly.
     */
    @Override
    public void getDownloadSize(final String filePath, final DownloadSizeListener listener) {
        if (contentManager != null) {
            // Returning true from onContentReceived continues the listing with the next batch;
            // returning false ends it.
            contentManager.listAvailableContent(new ContentListHandler() {
                @Override
                public boolean onContentReceived(int availableContentCount, List<ContentItem> availableContent, boolean moreResultsAvailable) {
                    // Reports the size of the item matching filePath, or 0 when it is not listed.
                    if (availableContent != null) {
                        for (ContentItem contentItem : availableContent) {
                            // A null filePath never matches, so it ends with a reported size of 0
                            // once all batches are seen.
                            if (filePath != null && filePath.equals(contentItem.getFilePath())) {
                                if (listener != null) {
                                    listener.handleSize(contentItem.getSize());
                                }
                                return false;
                            }
                        }
                    }
                    // Example: if the item is on the third batch, the first two calls return true
                    // here and the third call reports its size and returns false.
                    if (moreResultsAvailable) {
                        return true;
                    }
                    // Reached only on the last batch with no match, so a file that is not listed
                    // and an empty file both report 0.
                    if (listener != null) {
                        listener.handleSize(0L);
                    }
                    return false;
                }

                @Override
                public void onError(Exception ex) {
                    if (listener != null) {
                        // Listing failures are reported with the code "-1" and the exception's
                        // message.
                        listener.handleError(new OndagoError("-1", ex.getMessage()));
                    }
                }
            });
        } else {
            // The request is kept with its listener and re-issued by the builder callback.
            if (pendingGetDownloadSizes == null) {
                pendingGetDownloadSizes = new ArrayList<>();
            }
            PendingGetDownloadSize pendingGetDownloadSize = new PendingGetDownloadSize(filePath, listener);
            pendingGetDownloadSizes.add(pendingGetDownloadSize);
        }
    }


    @Override
    public void download(final String filePath,
                         final DownloadPolicy downloadPolicy,
                         final boolean pinResponseIntoCache,
                         final DownloadListener downloadListener) {

        if (contentManager != null) {
            ContentDownloadPolicy awsDownloadPolicy;
            // Each app policy maps to the library policy of the same name; any other value falls
            // back to DOWNLOAD_IF_NOT_CACHED.
            switch (downloadPolicy) {
                case DOWNLOAD_IF_NEWER_EXIST:
                    awsDownloadPolicy = ContentDownloadPolicy.DOWNLOAD_IF_NEWER_EXIST;
                    break;
                case DOWNLOAD_ALWAYS:
                    awsDownloadPolicy = ContentDownloadPolicy.DOWNLOAD_ALWAYS;
                    break;
                case DOWNLOAD_NEVER:
                    awsDownloadPolicy = ContentDownloadPolicy.DOWNLOAD_NEVER;
                    break;
                case DOWNLOAD_IF_NOT_CACHED:
                    awsDownloadPolicy = ContentDownloadPolicy.DOWNLOAD_IF_NOT_CACHED;
                    break;
                default:
                    awsDownloadPolicy = ContentDownloadPolicy.DOWNLOAD_IF_NOT_CACHED;
            }

            Log.d(TAG, "Getting object " + filePath + " download policy: " + awsDownloadPolicy);

            // The listener is registered before getContent because the callbacks look listeners up
            // by path; a listener already waiting on this path is not added a second time.
            addToDownloadsInProgress(filePath, downloadListener);
            contentManager.getContent(filePath,
                    0,
                    awsDownloadPolicy,
                    pinResponseIntoCache,
                    new ContentProgressListener() {
                        @Override
                        public void onSuccess(ContentItem contentItem) {
                            Log.d(TAG, "Getting object " + contentItem.getFilePath() + " succeeded.");

                            // The whole file is read into memory, with the array sized from the
                            // file length cast to int.
                            File file = contentItem.getFile();
                            byte[] bytes = new byte[(int) file.length()];
                            try {
                                FileInputStream inputStream = new FileInputStream(file);
                                try {
                                    inputStream.read(bytes);
                                } finally {
                                    inputStream.close();
                                }
                                // Listeners are detached only after the read succeeds, so each
                                // receives both the absolute path and the bytes.
                                List<DownloadListener> localDownloadListeners = removeFromDownloadsInProgress(filePath);
                                if (localDownloadListeners != null) {
                                    for (DownloadListener listener : localDownloadListeners) {
                                        listener.handleSuccess(file.getAbsolutePath(), bytes);
                                    }
                                }
                            } catch (IOException e) {
                                // The listeners are detached first; before the retried call
                                // below they are registered again, so the retry notifies all
                                // of them.
                                List<DownloadListener> localDownloadListeners = removeFromDownloadsInProgress(filePath);
                                // Example: with DOWNLOAD_IF_NOT_CACHED, a failed cache read
                                // re-registers the listeners and retries with DOWNLOAD_ALWAYS. If
                                // that read also fails, the policy is now DOWNLOAD_ALWAYS, so the
                                // listeners get an error and no further retry is made.
                                if (DownloadPolicy.DOWNLOAD_ALWAYS != downloadPolicy) {
                                    Log.e(TAG, "Failed to load file from cache. Forcing load from server.");
                                    if (localDownloadListeners != null) {
                                        for (DownloadListener listener : localDownloadListeners) {
                                            addToDownloadsInProgress(filePath, listener);
                                        }
                                    }
                                    // The retry passes the original downloadListener, which
                                    // download registers again; the contains check in
                                    // addToDownloadsInProgress keeps it from being listed twice.
                                    download(filePath, DownloadPolicy.DOWNLOAD_ALWAYS, pinResponseIntoCache, downloadListener);
                                } else if (localDownloadListeners != null) {
                                    for (DownloadListener listener : localDownloadListeners) {
                                        listener.handleError(OndagoErrors.awsS3ErrorWhileDownloading(e.getMessage()));
                                    }
                                }
                            }
                        }

                        @Override
                        public void onProgressUpdate(String filePath, boolean isWaiting, long bytesCurrent, long bytesTotal) {
                            Log.d(TAG, "Getting object " + filePath + " progress: " + bytesCurrent + " out of " + bytesTotal);
                            // Progress goes only to the listener passed to this call, not to the
                            // other listeners waiting on the same path.
                            downloadListener.handleProgress(filePath, isWaiting, bytesCurrent, bytesTotal);
                        }

                        @Override
                        public void onError(String filePath, Exception ex) {
                            Log.d(TAG, "Getting object " + filePath + " failed: " + ex.getLocalizedMessage());
                            // Every listener waiting on this path is detached and told, as on success.
                            List<DownloadListener> localDownloadListeners = removeFromDownloadsInProgress(filePath);
                            if (localDownloadListeners != null) {
                                for (DownloadListener listener : localDownloadListeners) {
                                    listener.handleError(OndagoErrors.awsS3ErrorWhileDownloading(ex.getMessage()));
                                }
                            }
                        }
                    }
            );
        } else {
            if (pendingDownloads == null) {
                pendingDownloads = new ArrayList<>();
            }
            PendingDownload pendingDownload = new PendingDownload(filePath, downloadPolicy, pinResponseIntoCache, downloadListener);
            pendingDownloads.add(pendingDownload);
        }
    }


    /**
     * Creates the list for a path on its first listener; duplicates are detected with the
     * listeners' equals through contains.
     */
    private void addToDownloadsInProgress(String filePath, DownloadListener listener) {
        List<DownloadListener> downloadListeners = downloadsInProgress.get(filePath);
        if (downloadListeners == null) {
            downloadListeners = new ArrayList<>();
            downloadsInProgress.put(filePath, downloadListeners);
        }
        if (!downloadListeners.contains(listener)) {
            downloadListeners.add(listener);
        }
    }


    /**
     * Removes the whole entry for the path and returns null when no listener is waiting, which
     * every caller checks before notifying.
     */
    private List<DownloadListener> removeFromDownloadsInProgress(String filePath) {
        List<DownloadListener> downloadListeners = downloadsInProgress.remove(filePath);
        return downloadListeners;
    }


    /**
     * Builds the content manager with the mobile client's identity manager, the configured bucket
     * and the user agent from AWSConfiguration. The result arrives asynchronously in onComplete.
     */
    private void initializeContentManager() {
        AWSMobileClient awsMobileClient = AWSMobileClient.defaultMobileClient();
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setUserAgent(AWSConfiguration.AWS_MOBILEHUB_USER_AGENT);
        new ContentManager.Builder()
                .withContext(applicationContext)
                .withIdentityManager(awsMobileClient.getIdentityManager())
                .withS3Bucket(bucketName)
                .withLocalBasePath(applicationContext.getFilesDir().getAbsolutePath())
                .withClientConfiguration(clientConfiguration)
                .build(new ContentManager.BuilderResultHandler() {
                    @Override
                    public void onComplete(ContentManager contentManager) {
                        // Assigned even when null; in that case nothing is replayed and later
                        // requests keep being queued.
                        AWSS3ClientImpl.this.contentManager = contentManager;
                        if (contentManager != null) {
                            Log.d(TAG, "AWS S3 Content manager ready.");

                            // Each replayed call now sees a non-null contentManager, so it goes
                            // straight to the manager instead of being queued again.
                            if (pendingDownloads != null && !pendingDownloads.isEmpty()) {
                                for (PendingDownload pendingDownload : pendingDownloads) {
                                    download(pendingDownload.getFilePath(), pendingDownload.getDownloadPolicy(), pendingDownload.isPinResponseIntoCache(), pendingDownload.getDownloadListener());
                                }
                                // Cleared after the loop so the same requests are not issued
                                // again.
                                pendingDownloads.clear();
                            }

                            if (pendingGetDownloadSizes != null && !pendingGetDownloadSizes.isEmpty()) {
                                for (PendingGetDownloadSize pendingGetDownloadSize : pendingGetDownloadSizes) {
                                    getDownloadSize(pendingGetDownloadSize.getFilePath(), pendingGetDownloadSize.getDownloadSizeListener());
                                }
                            }
                        }
                    }
                });
    }


    /**
     * Holds the arguments of one download request unchanged until the content manager is ready.
     */
    private static class PendingDownload {

        private final String filePath;
        private final DownloadPolicy downloadPolicy;
        private final boolean pinResponseIntoCache;
        private final DownloadListener downloadListener;

        public PendingDownload(String filePath, DownloadPolicy downloadPolicy, boolean pinResponseIntoCache, DownloadListener downloadListener) {
            this.filePath = filePath;
            this.downloadPolicy = downloadPolicy;
            this.pinResponseIntoCache = pinResponseIntoCache;
            this.downloadListener = downloadListener;
        }

        public String getFilePath() {
            return filePath;
        }

        public DownloadPolicy getDownloadPolicy() {
            return downloadPolicy;
        }

        public boolean isPinResponseIntoCache() {
            return pinResponseIntoCache;
        }

        public DownloadListener getDownloadListener() {
            return downloadListener;
        }
    }


    /**
     * Holds the path and listener of one size lookup until the content manager is ready.
     */
    private static class PendingGetDownloadSize {
        private final String filePath;
        private final DownloadSizeListener downloadSizeListener;

        public PendingGetDownloadSize(String filePath, DownloadSizeListener downloadSizeListener) {
            this.filePath = filePath;
            this.downloadSizeListener = downloadSizeListener;
        }

        public String getFilePath() {
            return filePath;
        }

        public DownloadSizeListener getDownloadSizeListener() {
            return downloadSizeListener;
        }
    }
}
