// Stand-in for android-rss (org.mcsoxford.rss), which no registry here serves:
// the unchecked error of an unrecoverable I/O or parse failure.
package org.mcsoxford.rss;

public class RSSFault extends RuntimeException {

    public RSSFault(String message) {
        super(message);
    }

    public RSSFault(Throwable cause) {
        super(cause);
    }
}
