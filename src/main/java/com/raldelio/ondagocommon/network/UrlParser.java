/*
 * Declares parsing of a URL string into its scheme, host, port, path, query and fragment as
 * strings.
 */
package com.raldelio.ondagocommon.network;

public interface UrlParser {

	public abstract UrlComponent parse(String url);

	public interface UrlComponent {
		public abstract String scheme();
		public abstract String host();
		public abstract String port();
		public abstract String path();
		public abstract String query();
		public abstract String fragment();
	}
	
}
