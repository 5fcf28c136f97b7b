// Stand-in for android-rss (org.mcsoxford.rss), which no registry here serves: fetches a feed over HTTP(S)
// with HttpURLConnection and parses it.
package org.mcsoxford.rss;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RSSReader {

    private static final int TIMEOUT_MS = 30000;

    /**
     * @throws RSSReaderException when the server answers with a status other than 200
     * @throws RSSFault on an I/O error or a document that does not parse
     */
    public RSSFeed load(String uri) throws RSSReaderException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new RSSReaderException(status, "Invalid HTTP status code");
            }
            try (InputStream feedStream = connection.getInputStream()) {
                return new RSSParser().parse(feedStream);
            }
        } catch (IOException e) {
            throw new RSSFault(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
