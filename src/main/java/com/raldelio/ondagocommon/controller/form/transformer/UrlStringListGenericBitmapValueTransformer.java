/*
 * Converts between a list of image URLs in the model and a list of GenericBitmap objects in the
 * form. toUIValue creates one bitmap per URL through the GenericBitmapFactory. toModelValue turns
 * each bitmap back into a URL, first saving any bitmap that has none through the AssetManager.
 * toStringValue joins the URLs with commas.
 */
package com.raldelio.ondagocommon.controller.form.transformer;

import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.controller.form.FormValueTransformer;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.reactive.ObservableList;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UrlStringListGenericBitmapValueTransformer implements FormValueTransformer<List<String>, List<GenericBitmap>> {
	private GenericBitmapFactory bitmapFactory;
	private AssetManager assetManager;
	
	public UrlStringListGenericBitmapValueTransformer(GenericBitmapFactory bitmapFactory, AssetManager assetManager) {
		this.bitmapFactory = bitmapFactory;
		this.assetManager = assetManager;
	}
	
	@Override
	public List<String> toModelValue(List<String> input, List<GenericBitmap> output, String name) {
		List<String> values;
		// A null or empty bitmap list gives null rather than an empty list, and the input URLs are
		// not consulted.
		if (output != null && output.size() > 0) {
			values = new ArrayList<String>();

			for (GenericBitmap genericBitmap: output) {
				final String url = genericBitmap.getUrl();
				if (url != null) {
					values.add(url);
				} else {
					final String savedUrl = "bitmap://" + UUID.randomUUID().toString();
					assetManager.saveBitmapToLocalAsset(savedUrl, genericBitmap);
					values.add(savedUrl);
				}
			}
		} else {
			values = null;
		}
		return values;
	}

	@Override
	public List<GenericBitmap> toUIValue(List<String> input, String name) {
		List<GenericBitmap> values;
		// An empty URL list gives an empty list, not null.
		if (input != null) {
			values = new ObservableList<GenericBitmap>();

			for (String bitmapUrl: input) {
				final GenericBitmap bitmap = bitmapFactory.createFromUrl(bitmapUrl, 0, 0, false, true, null);
				values.add(bitmap);
			}
		} else {
			values = null;
		}
		return values;
	}

	@Override
	public String toStringValue(List<String> input, String name) {
		String output;
		if (input != null && input.size() > 0) {
			StringBuilder buff = new StringBuilder();
			// Commas go only between entries: ["a","b"] gives "a,b", and a single URL is returned
			// unchanged.
			for (int i = 0; i < input.size(); i++) {
				buff.append(input.get(i));
				if (i < input.size() - 1) {
					buff.append(",");
				}
			}
			output = buff.toString();
		} else {
			output = null;
		}
		return output;
	}
}
