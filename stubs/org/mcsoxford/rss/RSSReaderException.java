// Stand-in for android-rss (org.mcsoxford.rss), which no registry here serves:
// the checked error of a feed that could not be fetched (HTTP status other than 200).
package org.mcsoxford.rss;

public class RSSReaderException extends Exception {

    private final int status;

    public RSSReaderException(int status, String message) {
        super(message);
        this.status = status;
    }

    /** The HTTP status code of the failed request. */
    public int getStatus() {
        return status;
    }
}
