// Stand-in for android-rss (org.mcsoxford.rss), which no registry here serves:
// an RSS 2.0 channel: its title and its items in document order.
package org.mcsoxford.rss;

import java.util.ArrayList;
import java.util.List;

public class RSSFeed {

    private String title;
    private final List<RSSItem> items = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public List<RSSItem> getItems() {
        return items;
    }

    void addItem(RSSItem item) {
        items.add(item);
    }
}
