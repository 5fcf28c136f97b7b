package com.zaltavik.ondago.ui.rss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.ContentServer;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.activity.tundra.TundraWebBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 40: a plain web link opens the in-app browser on that page; an rss:// link opens the feed
 * reader, which fetches the feed over http and lists its items.
 */
@RunWith(RobolectricTestRunner.class)
public class RSSReaderActivityTest extends AppTest {

    @Test
    public void webLinkOpensTheBrowserAndFeedLinkListsTheFeed() {
        engine().navigationManager().navigateToURL(ContentServer.URL + "/news.html", false);
        TundraWebBrowserActivity browser = open(null, TundraWebBrowserActivity.class);
        WebView page = browser.findViewById(R.id.webView);
        assertEquals(ContentServer.URL + "/news.html", shadowOf(page).getLastLoadedUrl());

        engine().navigationManager().navigateToURL("rss://" + ContentServer.URL.substring("http://".length()) + "/feed.xml", false);
        RSSReaderActivity reader = open(browser, RSSReaderActivity.class);
        ListView feed = reader.findViewById(R.id.feedListView);
        waitUntil("the feed listed", () -> feed.getAdapter() != null, 10000);
        assertEquals("Trail news", reader.getSupportActionBar().getTitle().toString());
        ListAdapter items = feed.getAdapter();
        assertEquals(2, items.getCount());
        View first = items.getView(0, null, feed);
        assertEquals("North loop reopened", ((TextView) first.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("The north loop is open again after the bridge repair.",
                ((TextView) first.findViewById(R.id.summaryTextView)).getText().toString().trim());
        assertEquals("Night ride on Saturday",
                ((TextView) items.getView(1, null, feed).findViewById(R.id.titleTextView)).getText().toString());
    }
}
