/*
 * Holds one text per language code plus an optional string replacement group id, and picks a text
 * for a language with fallbacks. ResourceManager reads the text with get and the group id for its
 * replacements, and toMultiValue copies the texts into a MultiValue.
 */
package com.raldelio.ondagocommon.resource;

import com.raldelio.ondagocommon.model.MultiValue;

import java.io.Serializable;
import java.util.HashMap;

@Deprecated
public class TextResource implements Serializable {

	private static final long serialVersionUID = 1L;

	private HashMap<String, String> valueByLocales = new HashMap<>();

	/*
	 * With an odd number of values, the first one is the string replacement
	 * group id; the rest are locale and text pairs
	 */
	public TextResource(String... params) {

		int index = 0;

		if (params.length % 2 != 0) {
			String stringReplacementGroupId = params[index];
			this.stringReplacementGroupId = stringReplacementGroupId;
			index++;
		}

		for (int i = index; i < params.length; i += 2) {
			this.valueByLocales.put(params[i], params[i + 1]);
		}

	}

	public TextResource(MultiValue<String> value) {

		if (value != null) {
			for (String locale : value.keySet()) {
				this.valueByLocales.put(locale, value.get(locale));
			}
		}

	}

	private String stringReplacementGroupId;

	public String getStringReplacementGroupId() {
		return stringReplacementGroupId;
	}

	public String get(String languageCode) {

		String resourceText = this.valueByLocales.get(languageCode);

		if (resourceText == null) {
			resourceText = this.valueByLocales.get("en");

			if (resourceText == null) {
				resourceText = this.valueByLocales.get("default");

				if (resourceText == null) {
					if (this.valueByLocales.keySet().iterator().hasNext()) {
						resourceText = this.valueByLocales.get(this.valueByLocales.keySet().iterator().next());
					}
				}
			}
		}

		return resourceText;

	}

	/**
	 * Copies every language and text pair; the group id is not copied.
	 */
	public MultiValue<String> toMultiValue() {
		MultiValue<String> multiValue = new MultiValue<String>();
		if (valueByLocales != null) {
			for (String language : valueByLocales.keySet()) {
				multiValue.set(language, valueByLocales.get(language));
			}
		}
		return multiValue;
	}

}
