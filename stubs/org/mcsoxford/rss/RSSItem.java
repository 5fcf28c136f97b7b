// Stand-in for android-rss (org.mcsoxford.rss), which no registry here serves:
// one item of a feed: title, link, description, publication date and content (content:encoded).
package org.mcsoxford.rss;

import android.net.Uri;

import java.util.Date;

public class RSSItem {

    private String title;
    private Uri link;
    private String description;
    private Date pubDate;
    private String content;

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public Uri getLink() {
        return link;
    }

    void setLink(Uri link) {
        this.link = link;
    }

    /** The item's description text, or null when the item has none. */
    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    public Date getPubDate() {
        return pubDate;
    }

    void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    /** The item's content:encoded text, or null when the item has none. */
    public String getContent() {
        return content;
    }

    void setContent(String content) {
        this.content = content;
    }
}
