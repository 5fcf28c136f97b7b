/*
 * Shows an RSS feed whose URL arrives as the PARAM_RSS_URL intent extra. onCreate wires list taps
 * and starts loadTask, which reads the feed off the main thread and then, back on it, titles the
 * action bar and fills the list, or shows an alert when nothing loaded. Tapping a post opens its
 * link through the navigation manager; Up closes the activity.
 */
package com.zaltavik.ondago.ui.rss;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.activity.OndagoActivity;

import org.mcsoxford.rss.RSSFault;
import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;
import org.mcsoxford.rss.RSSReader;
import org.mcsoxford.rss.RSSReaderException;

public class RSSReaderActivity extends OndagoActivity {

	public static final String PARAM_RSS_URL = "rssUrl";

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rssreader);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// listen to user tap
		((ListView)findViewById(R.id.feedListView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list's adapter holds RSSItem objects, so this cast matches what
				// onPostExecute installs.
				RSSItem item = (RSSItem)parent.getItemAtPosition(position);
				// launch URL if possible
				final Uri link = item.getLink();
				if (link != null) {
					ondagoEngine().navigationManager().navigateToURL(link.toString(), false);
				}
			}
		});
		// fetch URL
		String url = getIntent().getStringExtra(PARAM_RSS_URL);
		if (url != null) {
			// An AsyncTask can run only once; this field is created per activity instance, so each
			// instance loads once. Without the extra nothing loads and no alert appears.
			loadTask.execute(url);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			// The call still falls through to super, whose return value the framework receives.
			this.finish();
		}

		return super.onOptionsItemSelected(item);
	}

	/** async task that loads array adapter data */
	private AsyncTask<String, Void, RSSFeed> loadTask = new AsyncTask<String, Void, RSSFeed>() {
		@Override
		protected RSSFeed doInBackground(String... params) {
			// do we have a URL?
			String url = params[0];
			RSSFeed feed = null;
			if (url != null) {
				try {
					RSSReader reader = new RSSReader();
					feed = reader.load(url);
				} catch (RSSReaderException | RSSFault e) {
					// Load failures are only logged; feed stays null and onPostExecute turns that
					// into the alert.
					e.printStackTrace();
				}
			}
			return feed;
		}

		@Override
		protected void onPostExecute(RSSFeed rssFeed) {
			super.onPostExecute(rssFeed);
			if (rssFeed != null) {
				// onPostExecute runs on the main thread, so the action bar and list view can be
				// touched here.
				getSupportActionBar().setTitle(rssFeed.getTitle());
				// set adapter again
				ListView feedListView = (ListView)findViewById(R.id.feedListView);
				RSSReaderArrayAdapter adapter = new RSSReaderArrayAdapter(RSSReaderActivity.this, R.layout.list_item_rss_post, rssFeed.getItems());
				feedListView.setAdapter(adapter);
			} else {
				ondagoEngine().alertManager().showAlertWithOKButton(null, getString(R.string.rss_feed_unable_to_load), null);
			}
		}
	};
}
