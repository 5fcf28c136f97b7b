/*
 * Tab variant storing its url as a MultiValue<String>, which stays null until setUrl is called.
 */
package com.raldelio.ondagocommon.model.tab;

import com.raldelio.ondagocommon.model.MultiValue;

@Deprecated
public class RSSTab extends Tab
{
	private static final long serialVersionUID = 1L;
	private MultiValue<String> url;

	public MultiValue<String> getUrl()
	{
		return url;
	}

	public void setUrl(MultiValue<String> url)
	{
		this.url = url;
	}
}
