/*
 * Lets a MultiDynamicValue of image URLs be edited as a list of bitmaps by copying its values into
 * a list and delegating to UrlStringListGenericBitmapValueTransformer. On the way back only the
 * first URL produced is kept, wrapped in a new DynamicValue and MultiDynamicValue. A model with
 * several entries therefore collapses to one.
 */
package com.raldelio.ondagocommon.controller.form.transformer;

import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.controller.form.FormValueTransformer;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.model.DynamicValue;
import com.raldelio.ondagocommon.model.MultiDynamicValue;

import java.util.ArrayList;
import java.util.List;

public class UrlMultiDynamicValueGenericBitmapValueTransformer implements FormValueTransformer<MultiDynamicValue, List<GenericBitmap>> {
	private final UrlStringListGenericBitmapValueTransformer internalTransformer;

	public UrlMultiDynamicValueGenericBitmapValueTransformer(GenericBitmapFactory bitmapFactory, AssetManager assetManager) {
		this.internalTransformer = new UrlStringListGenericBitmapValueTransformer(bitmapFactory, assetManager);
	}
	
	@Override
	public List<GenericBitmap> toUIValue(MultiDynamicValue input, String name) {
		List<GenericBitmap> values;
		if (input != null) {
			// The values are copied into a raw ArrayList, so they reach the list transformer's
			// List<String> methods without a type check.
			values = this.internalTransformer.toUIValue(new ArrayList(input.values()), name);
		} else {
			values = null;
		}
		return values;
	}

	@Override
	public MultiDynamicValue toModelValue(MultiDynamicValue input, List<GenericBitmap> bitmaps, String name) {
		MultiDynamicValue value;
		if (bitmaps != null) {
			// The list transformer builds URLs only from the bitmaps and saves any bitmap that has
			// no URL. It does not use the old values passed here.
			List<String> values = this.internalTransformer.toModelValue(input != null ? new ArrayList(input.values()) : null, bitmaps, name);
			if (values != null && values.size() > 0) {
				DynamicValue dynamicValue = new DynamicValue(values.get(0));
				value = new MultiDynamicValue(dynamicValue);
			} else {
				value = null;
			}
		} else {
			value = null;
		}
		return value;
	}

	@Override
	public String toStringValue(MultiDynamicValue input, String name) {
		String output;
		if (input != null) {
			output = this.internalTransformer.toStringValue(new ArrayList(input.values()), name);
		} else {
			output = null;
		}
		return output;
	}
}
