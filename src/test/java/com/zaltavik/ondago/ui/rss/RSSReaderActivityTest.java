package com.zaltavik.ondago.ui.rss;

import static com.zaltavik.ondago.application.JobSteps.clickText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.ContentServer;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.activity.tundra.TundraWebBrowserActivity;
import com.zaltavik.ondago.application.settings.AppSettingsActivity;
import com.zaltavik.shared.mobile.screen.ScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain web link opens the in-app browser on that page; a feed link (the home screen's "Trail news",
 * feed://) opens the feed reader, which fetches the feed over http and lists its items.
 */
@RunWith(RobolectricTestRunner.class)
public class RSSReaderActivityTest extends AppTest {

    @Test
    public void webLinkOpensTheBrowserAndFeedLinkListsTheFeed() {
        engine().navigationManager().navigateToURL(ContentServer.URL + "/news.html", false);
        TundraWebBrowserActivity browser = open(null, TundraWebBrowserActivity.class);
        WebView page = browser.findViewById(R.id.webView);
        // The WebView shadow records the URL given to loadUrl, so this checks which page the
        // browser loaded without rendering it.
        assertEquals(ContentServer.URL + "/news.html", shadowOf(page).getLastLoadedUrl());
        // clickMenuItem runs the share item's handler as a tap would. The share intent is then
        // taken from the application's started activities, and its EXTRA_TEXT is the URL with a
        // "Shared with Ondago: " prefix.
        shadowOf(browser).clickMenuItem(R.id.action_share);
        assertEquals("Shared with Ondago: " + ContentServer.URL + "/news.html",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The home screen is built from catalog/home.json on ContentServer, which holds the "Trail
        // news" entry tapped below.
        ScreenActivity home = openLink("ondago://customScreen?provider=" + ContentServer.URL + "/catalog/home.json", ScreenActivity.class);
        // texts(home) takes an activity; the private texts below takes a Dialog, so this call
        // resolves to another overload.
        waitUntil("the catalog page", () -> texts(home).contains("Trail news"), 10000);
        clickText(home.getWindow().getDecorView(), "Trail news"); // its link is feed://localhost:8089/feed.xml
        RSSReaderActivity reader = open(home, RSSReaderActivity.class);
        ListView feed = reader.findViewById(R.id.feedListView);
        // The adapter stays null until the reader has items to list, which the broken-feed test
        // also relies on.
        waitUntil("the feed listed", () -> feed.getAdapter() != null, 10000);
        assertEquals("Trail news", reader.getSupportActionBar().getTitle().toString());
        ListAdapter items = feed.getAdapter();
        // Exactly two items are listed in feed order: index 0 is the reopened loop and index 1 the
        // night ride.
        assertEquals(2, items.getCount());
        // getView with a null convertView builds a fresh row, so each row is read without
        // depending on what the ListView has laid out.
        View first = items.getView(0, null, feed);
        assertEquals("North loop reopened", ((TextView) first.findViewById(R.id.titleTextView)).getText().toString());
        // The summary is trimmed so that only its words are compared, not any leading or trailing
        // whitespace.
        assertEquals("The north loop is open again after the bridge repair.",
                ((TextView) first.findViewById(R.id.summaryTextView)).getText().toString().trim());
        assertEquals("Night ride on Saturday",
                ((TextView) items.getView(1, null, feed).findViewById(R.id.titleTextView)).getText().toString());
    }

    /** Turning the device rebuilds the browser with its one page, not a second page over the first. */
    @Test
    public void browserRebuiltAfterTurningShowsOnePage() {
        engine().navigationManager().navigateToURL(ContentServer.URL + "/news.html", false);
        TundraWebBrowserActivity browser = open(null, TundraWebBrowserActivity.class);
        // A second controller built from the first browser's intent and then recreated replays a
        // configuration change on a new instance; idle lets the rebuilt activity finish its setup
        // before the container is counted.
        ActivityController<TundraWebBrowserActivity> turned = Robolectric.buildActivity(TundraWebBrowserActivity.class, browser.getIntent()).setup().recreate();
        idle();
        ViewGroup container = turned.get().findViewById(R.id.container);
        // One child is the point of the test: a rebuild that added a second page over the restored
        // one would give two.
        assertEquals(1, container.getChildCount());
        assertEquals(ContentServer.URL + "/news.html", shadowOf((WebView) turned.get().findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /**
     * An ordinary RSS 2.0 feed whose items carry a description and no content lists both items with
     * their descriptions; a feed that does not parse tells the user so.
     */
    @Test
    public void feedWithoutContentListsItsItemsAndABrokenFeedSaysSo() throws Exception {
        // The first item's description is plain text and the second's is HTML-escaped (&lt;b&gt;20
        // cm&lt;/b&gt;). The checks below expect "20 cm of fresh snow." with the tags gone.
        ContentServer.route("/plain-feed.xml", exchange -> ContentServer.send(exchange, 200, "application/rss+xml", ("<?xml version=\"1.0\"?>"
                + "<rss version=\"2.0\"><channel><title>Park notices</title><link>http://localhost:8089/</link><description>Notices</description>"
                + "<item><title>Bridge closed</title><link>http://localhost:8089/bridge</link><description>The east bridge is closed.</description>"
                + "<pubDate>Wed, 16 Dec 2026 09:00:00 GMT</pubDate></item>"
                + "<item><title>Snow report</title><link>http://localhost:8089/snow</link><description>&lt;b&gt;20 cm&lt;/b&gt; of fresh snow.</description>"
                + "<pubDate>Thu, 17 Dec 2026 07:00:00 GMT</pubDate></item></channel></rss>").getBytes(StandardCharsets.UTF_8)));
        // The broken feed ends right after an opening item tag, so its XML never closes and cannot
        // be parsed.
        ContentServer.route("/broken-feed.xml", exchange -> ContentServer.send(exchange, 200, "application/rss+xml",
                "<rss version=\"2.0\"><channel><title>Park notices</title><item>".getBytes(StandardCharsets.UTF_8)));
        String host = ContentServer.URL.substring("http://".length());

        // The settings screen serves as the screen the reader is opened from.
        AppSettingsActivity screen = openLink("ondago://settings", AppSettingsActivity.class); // feeds open over a screen
        engine().navigationManager().navigateToURL("rss://" + host + "/plain-feed.xml", false);
        RSSReaderActivity reader = open(screen, RSSReaderActivity.class);
        ListView feed = reader.findViewById(R.id.feedListView);
        waitUntil("the feed listed", () -> feed.getAdapter() != null, 10000);
        // Two rows for the two items, in the order the feed lists them.
        assertEquals(2, feed.getAdapter().getCount());
        View second = feed.getAdapter().getView(1, null, feed);
        assertEquals("Snow report", ((TextView) second.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("20 cm of fresh snow.", ((TextView) second.findViewById(R.id.summaryTextView)).getText().toString().trim());
        assertEquals("The east bridge is closed.",
                ((TextView) feed.getAdapter().getView(0, null, feed).findViewById(R.id.summaryTextView)).getText().toString().trim());

        engine().navigationManager().navigateToURL("rss://" + host + "/broken-feed.xml", false);
        RSSReaderActivity broken = open(reader, RSSReaderActivity.class);
        // The expected error text is read from the string resource rather than written out, so the
        // check follows that resource.
        String unableToLoad = broken.getString(R.string.rss_feed_unable_to_load);
        // getLatestDialog is null before any dialog exists, hence the null check before isShowing
        // and the text match on message or title.
        waitUntil("the error shown", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog()).contains(unableToLoad), 10000);
        // After a failed parse the list has no adapter, so no rows show under the error.
        assertNull(((ListView) broken.findViewById(R.id.feedListView)).getAdapter());
    }

    /** A feed item without a publication date (optional in RSS) is listed with an empty date. */
    @Test
    public void feedItemWithoutDateIsListed() throws Exception {
        // The only item has no pubDate element, which RSS 2.0 allows.
        ContentServer.route("/undated-feed.xml", exchange -> ContentServer.send(exchange, 200, "application/rss+xml", ("<?xml version=\"1.0\"?>"
                + "<rss version=\"2.0\"><channel><title>Park notices</title><link>http://localhost:8089/</link><description>Notices</description>"
                + "<item><title>Trail map updated</title><link>http://localhost:8089/map</link><description>New trail map.</description></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8)));
        String host = ContentServer.URL.substring("http://".length());

        AppSettingsActivity screen = openLink("ondago://settings", AppSettingsActivity.class);
        engine().navigationManager().navigateToURL("rss://" + host + "/undated-feed.xml", false);
        RSSReaderActivity reader = open(screen, RSSReaderActivity.class);
        ListView feed = reader.findViewById(R.id.feedListView);
        waitUntil("the feed listed", () -> feed.getAdapter() != null, 10000);
        View item = feed.getAdapter().getView(0, null, feed);
        assertEquals("Trail map updated", ((TextView) item.findViewById(R.id.titleTextView)).getText().toString());
        // A missing date gives an empty date text rather than a placeholder or a failure while
        // listing.
        assertEquals("", ((TextView) item.findViewById(R.id.dateTextView)).getText().toString());
    }

    /**
     * Collects the message, then the title, skipping whichever view the dialog lacks; the list is
     * empty when the dialog has neither.
     */
    private static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        TextView message = dialog.findViewById(android.R.id.message);
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        for (TextView view : new TextView[] {message, title}) {
            if (view != null) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }
}
