/*
 * Edits only the stroke color of the MapStyle stored under the "en" key of a MultiValue. toUIValue
 * reads that color and toStringValue renders it as RGBA text. toModelValue writes a color back,
 * creating the MultiValue or the "en" MapStyle when either is missing.
 */
package com.raldelio.ondagocommon.controller.form.transformer;

import com.raldelio.ondagocommon.controller.form.FormValueTransformer;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiValue;

public class MapStyleStrokeColorValueTransformer implements FormValueTransformer<MultiValue<MapStyle>, Color> {
	@Override
	public Color toUIValue(MultiValue<MapStyle> input, String name) {
		Color color;
		if (input != null) {
			MapStyle mapStyle = input.get("en");
			if (mapStyle != null) {
				color = mapStyle.getStrokeColor();
			} else {
				color = null;
			}
		} else {
			color = null;
		}
		return color;
	}

	@Override
	public MultiValue<MapStyle> toModelValue(MultiValue<MapStyle> input, Color value, String name) {
		MultiValue<MapStyle> multiValue;
		// A null color yields a null model value, dropping the whole MultiValue rather than only
		// the color.
		if (value != null) {
			// The given MultiValue is changed in place and returned, so the other fields of its
			// "en" MapStyle are kept.
			if (input != null) {
				MapStyle mapStyle = input.get("en");
				if (mapStyle == null) {
					mapStyle = new MapStyle();
					input.set("en", mapStyle);
				}
				
				mapStyle.setStrokeColor(value);
				multiValue = input;
			} else {
				multiValue = new MultiValue<MapStyle>();

				MapStyle mapStyle = new MapStyle();
				mapStyle.setStrokeColor(value);

				multiValue.set("en", mapStyle);
			}
		} else {
			multiValue = null;
		}
		
		return multiValue;
	}

	@Override
	public String toStringValue(MultiValue<MapStyle> input, String name) {
		Color value = this.toUIValue(input, name);
		String text;
		if (value != null) {
			text = value.toRGBAString();
		} else {
			text = null;
		}
		return text;
	}
}
