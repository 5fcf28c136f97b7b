/*
 * Holds an unresolved URL string plus a Target telling how it is to be opened, and resolves the
 * string on demand through the UrlResolver singleton. Equality and hashing use both fields, while
 * toString and the JSON form give only the raw string.
 */
package com.raldelio.ondagocommon.network;

import com.raldelio.ondagocommon.json.JSONable;

import java.io.Serializable;

/**
 * Fields :
 * - urlString: String object containing a url, resolved through {@code UrlResolver}.
 *   
 * - target: INTERNAL_BROWSER / EXTERNAL_BROWSER / STATIC_APP_UI 
 *   indicate how the url will be processed by the system.
 */
public class NetworkUrl implements Serializable, JSONable {
	private static final long serialVersionUID = 1L;

	public static enum Target {
		INTERNAL_BROWSER,
		EXTERNAL_BROWSER,
		STATIC_APP_UI
	}
	
	private String urlString;
	private Target target;
	
	public NetworkUrl(String urlString) {
		// Defaults the target to INTERNAL_BROWSER.
		this(urlString, Target.INTERNAL_BROWSER);
	}
	
	public NetworkUrl(String urlString, Target target) {
		super();
		this.urlString = urlString;
		this.target = target;
	}

	public String getUrlString() {
		return urlString;
	}

	public void setUrlString(String urlString) {
		this.urlString = urlString;
	}

	public Target getTarget() {
		return target;
	}

	public void setTarget(Target target) {
		this.target = target;
	}
	
	public String getResolvedUrl() {
		// Resolution runs on every call; it is skipped, and null is returned, when no string is
		// set.
		String value = null;
		if (urlString != null) {
			value = UrlResolver.getInstance().resolve(urlString);
		}
		return value;
	}

	/**
	 * The null check comes first so getResolvedUrl is never reached without a string.
	 */
	public boolean isUrlForMainRepository() {
		// resolved urls starting with s3:// point to the main repository
		return urlString != null && this.getResolvedUrl().startsWith("s3://");
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((target == null) ? 0 : target.hashCode());
		result = prime * result
				+ ((urlString == null) ? 0 : urlString.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		NetworkUrl other = (NetworkUrl) obj;
		// The same string with different targets is unequal, for example an INTERNAL_BROWSER and
		// an EXTERNAL_BROWSER url for one address.
		if (target != other.target) {
			return false;
		}
		if (urlString == null) {
			if (other.urlString != null) {
				return false;
			}
		} else if (!urlString.equals(other.urlString)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Gives the unresolved string, not getResolvedUrl, and can be null.
		return urlString;
	}
	
	@Override
	public Object toJSONCompatibleValue() {
		return urlString;
	}
}
