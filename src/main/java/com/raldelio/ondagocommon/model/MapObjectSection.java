/*
 * Serializable holder for one section of a map object's detail. The section has an id, a type,
 * flags for its expanded state and for showing its title, a MultiValue title, a list of content
 * pieces and a MultiValue html text. Setters store values with no checks.
 */
package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.utils.EnumUtils;

import java.io.Serializable;
import java.util.List;

/**
 * A section of a map object's detail: a title, then text or a table (cells in label, value
 * order), or an html text.
 */
public class MapObjectSection implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The section's layout. fromString turns a raw string into a constant through
	 * EnumUtils.getEnumFromString.
	 */
	public enum Type {
		TEXT, TABLE;

		public static Type fromString(String rawValue) {
			return EnumUtils.getEnumFromString(Type.class, rawValue);
		}
	}

	private String id;
	private Type type;
	/**
	 * False until set, like showTitle.
	 */
	private boolean expanded;
	private boolean showTitle;
	private MultiValue<String> title;
	/**
	 * For TABLE, cells alternate label and value. For example, four entries make two rows: label,
	 * value, label, value.
	 */
	private List<MapObjectSectionContent> content;
	private MultiValue<String> htmlText;

	public MapObjectSection() {}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	public MultiValue<String> getTitle() {
		return title;
	}

	public void setTitle(MultiValue<String> title) {
		this.title = title;
	}

	public List<MapObjectSectionContent> getContent() {
		return content;
	}

	public void setContent(List<MapObjectSectionContent> content) {
		this.content = content;
	}

	public MultiValue<String> getHtmlText() {
		return htmlText;
	}

	public void setHtmlText(MultiValue<String> htmlText) {
		this.htmlText = htmlText;
	}

}
