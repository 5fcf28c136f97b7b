/*
 * Treats a single image URL string as a one-element list so that
 * UrlStringListGenericBitmapValueTransformer does the bitmap work. toUIValue loads one bitmap from
 * the URL, and toModelValue takes the first URL the list transformer returns. toStringValue
 * returns the URL text through the list join.
 */
package com.raldelio.ondagocommon.controller.form.transformer;

import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.controller.form.FormValueTransformer;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.utils.ArrayUtils;

import java.util.List;

public class UrlStringGenericBitmapValueTransformer implements FormValueTransformer<String, List<GenericBitmap>> {
	private final UrlStringListGenericBitmapValueTransformer internalTransformer;
	
	public UrlStringGenericBitmapValueTransformer(GenericBitmapFactory bitmapFactory, AssetManager assetManager) {
		this.internalTransformer = new UrlStringListGenericBitmapValueTransformer(bitmapFactory, assetManager);
	}

	@Override
	public List<GenericBitmap> toUIValue(String input, String name) {
		List<GenericBitmap> values;
		// An empty string is treated like null here and gives no bitmaps. toStringValue passes it
		// through instead and gets back an empty string.
		if (input != null && !input.isEmpty()) {
			values = this.internalTransformer.toUIValue(ArrayUtils.newList(new String[]{input}), name);
		} else {
			values = null;
		}
		return values;
	}

	@Override
	public String toModelValue(String input, List<GenericBitmap> bitmaps, String name) {
		String value;
		if (bitmaps != null) {
			List<String> values = this.internalTransformer.toModelValue(input != null ? ArrayUtils.<String>newList(new String[]{input}) : null, bitmaps, name);
			if (values != null && values.size() > 0) {
				// With several bitmaps only the first one's URL is kept, though the list
				// transformer still saves every bitmap that lacks a URL.
				value = values.get(0);
			} else {
				value = null;
			}
		} else {
			value = null;
		}
		return value;
	}

	@Override
	public String toStringValue(String input, String name) {
		String output;
		if (input != null) {
			output = this.internalTransformer.toStringValue(ArrayUtils.<String>newList(new String[]{input}), name);
		} else {
			output = null;
		}
		return output;
	}
}
