package com.raldelio.ondagocommon.model;

/**
 * A language the app can show content in: its code (e.g. "en") and its name.
 */
public class Language {

	private String id;
	private MultiValue<String> label;

	public Language(String id, MultiValue<String> label) {
		this.id = id;
		this.label = label;
	}

	public String getId() {
		return id;
	}

	public MultiValue<String> getLabel() {
		return label;
	}

}
