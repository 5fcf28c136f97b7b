package com.raldelio.ondagocommon.model;

import java.io.Serializable;

/**
 * The pictogram (an image url) shown for the items that match a predicate.
 */
public class PictogramsMapping implements Serializable {

	private static final long serialVersionUID = 1L;

	private Predicate predicate;
	private String url;

	public PictogramsMapping() {}

	public Predicate getPredicate() {
		return predicate;
	}

	public void setPredicate(Predicate predicate) {
		this.predicate = predicate;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
