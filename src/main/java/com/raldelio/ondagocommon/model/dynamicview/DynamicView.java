package com.raldelio.ondagocommon.model.dynamicview;

import com.raldelio.ondagocommon.model.MultiValue;

/**
 * An element of a view described by data and built at run time. visible is a script expression
 * evaluated in the view's custom context (null for always visible).
 */
public abstract class DynamicView {
	private String id;
	private String visible;
	private String customContextId;
	private MultiValue<String> title;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVisible() {
		return visible;
	}

	public void setVisible(String visible) {
		this.visible = visible;
	}

	public String getCustomContextId() {
		return customContextId;
	}

	public void setCustomContextId(String customContextId) {
		this.customContextId = customContextId;
	}

	public MultiValue<String> getTitle() {
		return title;
	}

	public void setTitle(MultiValue<String> title) {
		this.title = title;
	}
}
