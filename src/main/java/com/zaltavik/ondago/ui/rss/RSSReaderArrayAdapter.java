package com.zaltavik.ondago.ui.rss;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaltavik.ondago.R;

import java.text.DateFormat;
import java.util.List;

import org.mcsoxford.rss.RSSItem;

/**
 * Custom adapter that places every RSS item in a list view
 */
public class RSSReaderArrayAdapter extends ArrayAdapter<RSSItem> {

	/**
	 * Constructor
	 */
	public RSSReaderArrayAdapter(Context context, int resource, List<RSSItem> objects) {
		// The resource goes to super, but getView always inflates list_item_rss_post.
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		// do we have any views to reuse?
		if (vi == null) {
			// With a null parent, the root's layout params from the XML are not applied.
			vi = LayoutInflater.from(getContext()).inflate(R.layout.list_item_rss_post, null);
			holder = new ViewHolder();
			// find sub views
			holder.dateTextView = (TextView) vi.findViewById(R.id.dateTextView);
			holder.hoursTextView = (TextView) vi.findViewById(R.id.hoursTextView);
			holder.titleTextView = (TextView) vi.findViewById(R.id.titleTextView);
			holder.summaryTextView = (TextView) vi.findViewById(R.id.summaryTextView);
			vi.setTag(holder);
		}
		// use holder
		else {
			holder = (ViewHolder) vi.getTag();
		}
		// get appropriate feed item
		RSSItem item = getItem(position);
		// New formats on each call, in the default locale; date and time both come from the same
		// pub date.
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		holder.dateTextView.setText(item.getPubDate() != null ? dateFormat.format(item.getPubDate()) : "");
		DateFormat hoursFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		holder.hoursTextView.setText(item.getPubDate() != null ? hoursFormat.format(item.getPubDate()) : "");
		// Title and content (or, without content, the description) are parsed as HTML so that markup shows as styled text.
		holder.titleTextView.setText(Html.fromHtml(item.getTitle()));
		holder.summaryTextView.setText(Html.fromHtml(item.getContent() != null ? item.getContent() : item.getDescription() != null ? item.getDescription() : ""));
		// return filled view
		return vi;
	}

	/**
	 * The view holder patterns speeds up the list view
	 */
	private static class ViewHolder {
		TextView dateTextView;
		TextView hoursTextView;
		TextView titleTextView;
		TextView summaryTextView;
	}
}
