// Stand-in for com.amazonaws.mobile.content.ContentManager of the AWS Mobile Hub helper code (never
// published to a registry): lists and downloads the files of a bucket for real, from a plain HTTP
// content store on this machine instead of Amazon S3.
// - Store URL: the system property "aws.content.url", else "aws": {"contentUrl": ...} of the seed file
//   (see com.google.firebase.local.LocalFirebase), else http://localhost:8089 ; a bucket's files are
//   served at <store URL>/<bucket>/<file path>.
// - Listing: <store URL>/<bucket>/index.json, a JSON array of
//   {"filePath": "maps/area.zip", "size": 1234, "lastModified": <epoch ms, optional>}.
// - Downloads go with HttpURLConnection (timeouts and user agent from the ClientConfiguration) to
//   <local base path>/<bucket>/<file path>, honouring the ContentDownloadPolicy
//   (DOWNLOAD_IF_NEWER_EXIST sends If-Modified-Since and keeps the local copy on 304). The local copy is
//   never evicted, so pinning changes nothing. Listeners are called on the main thread.
package com.amazonaws.mobile.content;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobile.user.IdentityManager;
import com.google.firebase.local.LocalFirebase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ContentManager {

    public static final String CONTENT_URL_PROPERTY = "aws.content.url";
    public static final String DEFAULT_CONTENT_URL = "http://localhost:8089";

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ContentManager");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final String bucketUrl;
    private final File localDirectory;
    private final ClientConfiguration clientConfiguration;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface BuilderResultHandler {
        void onComplete(ContentManager contentManager);
    }

    public static class Builder {

        private Context context;
        private String bucket;
        private String localBasePath;
        private ClientConfiguration clientConfiguration;

        public Builder withContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder withIdentityManager(IdentityManager identityManager) {
            // The identity manager is ignored in this stub, which reads the store without
            // credentials; the library's ContentManager takes from it the AWS credentials it uses
            // for its S3 requests.
            return this;
        }

        public Builder withS3Bucket(String bucket) {
            this.bucket = bucket;
            return this;
        }

        public Builder withLocalBasePath(String localBasePath) {
            this.localBasePath = localBasePath;
            return this;
        }

        public Builder withClientConfiguration(ClientConfiguration clientConfiguration) {
            this.clientConfiguration = clientConfiguration;
            return this;
        }

        /** Hands the manager (null when no bucket or no local path was given) to the handler on the main thread. */
        public void build(final BuilderResultHandler resultHandler) {
            String basePath = localBasePath != null ? localBasePath
                    : context != null ? context.getFilesDir().getAbsolutePath() : null;
            final ContentManager manager = bucket == null || basePath == null ? null
                    : new ContentManager(contentUrl(), bucket, new File(basePath),
                    clientConfiguration != null ? clientConfiguration : new ClientConfiguration());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    resultHandler.onComplete(manager);
                }
            });
        }
    }

    private ContentManager(String contentUrl, String bucket, File localBasePath, ClientConfiguration clientConfiguration) {
        this.bucketUrl = (contentUrl.endsWith("/") ? contentUrl : contentUrl + "/") + bucket + "/";
        this.localDirectory = new File(localBasePath, bucket);
        this.clientConfiguration = clientConfiguration;
    }

    private static String contentUrl() {
        String url = System.getProperty(CONTENT_URL_PROPERTY);
        if (url != null && !url.isEmpty()) {
            return url;
        }
        try {
            Object seeded = LocalFirebase.seedSection("aws").get("contentUrl");
            if (seeded instanceof String && !((String) seeded).isEmpty()) {
                return (String) seeded;
            }
        } catch (IllegalStateException e) {
            // no application context to read the seed file with
        }
        return DEFAULT_CONTENT_URL;
    }

    /** Lists the bucket's files from its index.json. */
    public void listAvailableContent(final ContentListHandler handler) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<ContentItem> items = readIndex();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onContentReceived(0, items, false);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onError(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Gets the file at the path (relative to the bucket) as the policy says; fileSize is the expected
     * size when known (0 when not) and is only used for progress until the server gives the length.
     */
    public void getContent(final String filePath, final long fileSize, final ContentDownloadPolicy policy,
                           final boolean pinOnCompletion, final ContentProgressListener listener) {
        final File local = localFile(filePath);
        if (policy == ContentDownloadPolicy.DOWNLOAD_NEVER
                || (policy == ContentDownloadPolicy.DOWNLOAD_IF_NOT_CACHED && local.isFile())) {
            if (local.isFile()) {
                succeed(filePath, local, listener);
            } else {
                fail(filePath, new FileNotFoundException("Not in the local content: " + filePath), listener);
            }
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean conditional = policy == ContentDownloadPolicy.DOWNLOAD_IF_NEWER_EXIST && local.isFile();
                    download(filePath, fileSize, local, conditional, listener);
                    succeed(filePath, local, listener);
                } catch (Exception e) {
                    fail(filePath, e, listener);
                }
            }
        });
    }

    private File localFile(String filePath) {
        File file = localDirectory;
        for (String segment : LocalFirebase.segments(filePath)) {
            if (!segment.equals(".") && !segment.equals("..")) {
                file = new File(file, segment);
            }
        }
        return file;
    }

    private HttpURLConnection open(String filePath) throws IOException {
        StringBuilder url = new StringBuilder(bucketUrl);
        List<String> segments = LocalFirebase.segments(filePath);
        for (int i = 0; i < segments.size(); i++) {
            if (i > 0) {
                url.append('/');
            }
            url.append(encode(segments.get(i)));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        connection.setConnectTimeout(clientConfiguration.getConnectionTimeout());
        connection.setReadTimeout(clientConfiguration.getSocketTimeout());
        if (clientConfiguration.getUserAgent() != null) {
            connection.setRequestProperty("User-Agent", clientConfiguration.getUserAgent());
        }
        return connection;
    }

    private static String encode(String segment) throws UnsupportedEncodingException {
        return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
    }

    private List<ContentItem> readIndex() throws Exception {
        HttpURLConnection connection = open("index.json");
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + connection.getURL());
            }
            Object index = LocalFirebase.parse(new String(LocalFirebase.readFully(connection.getInputStream()), "UTF-8"));
            if (!(index instanceof List)) {
                throw new IOException("index.json is not a JSON array: " + connection.getURL());
            }
            List<ContentItem> items = new ArrayList<>();
            for (Object entry : (List<?>) index) {
                if (entry instanceof Map && ((Map<?, ?>) entry).get("filePath") instanceof String) {
                    String path = (String) ((Map<?, ?>) entry).get("filePath");
                    Object size = ((Map<?, ?>) entry).get("size");
                    items.add(new ContentItem(path, size instanceof Number ? ((Number) size).longValue() : 0L, localFile(path)));
                }
            }
            return items;
        } finally {
            connection.disconnect();
        }
    }

    private void download(final String filePath, long expectedSize, File local, boolean conditional,
                          final ContentProgressListener listener) throws IOException {
        HttpURLConnection connection = open(filePath);
        try {
            if (conditional) {
                connection.setIfModifiedSince(local.lastModified());
            }
            int code = connection.getResponseCode();
            if (conditional && code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + connection.getURL());
            }
            long length = connection.getContentLengthLong();
            final long total = length >= 0 ? length : expectedSize;
            local.getParentFile().mkdirs();
            File tmp = new File(local.getPath() + ".download");
            InputStream in = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[64 * 1024];
                long current = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    current += read;
                    final long progress = current;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgressUpdate(filePath, false, progress, total);
                        }
                    });
                }
            } finally {
                out.close();
                in.close();
            }
            if (local.exists() && !local.delete() || !tmp.renameTo(local)) {
                tmp.delete();
                throw new IOException("Cannot write " + local);
            }
            if (connection.getLastModified() > 0) {
                local.setLastModified(connection.getLastModified());
            }
        } finally {
            connection.disconnect();
        }
    }

    private void succeed(final String filePath, final File local, final ContentProgressListener listener) {
        final ContentItem item = new ContentItem(filePath, local.length(), local);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(item);
            }
        });
    }

    private void fail(final String filePath, final Exception e, final ContentProgressListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(filePath, e);
            }
        });
    }
}
