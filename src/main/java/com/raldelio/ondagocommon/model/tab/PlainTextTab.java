/*
 * Tab variant with one MultiValue<String> text body, and the only tab type here not marked
 * deprecated.
 */
package com.raldelio.ondagocommon.model.tab;

import com.raldelio.ondagocommon.model.MultiValue;

public class PlainTextTab extends Tab
{
	private static final long serialVersionUID = 1L;
	private MultiValue<String> text;

	public MultiValue<String> getText()
	{
		return text;
	}

	public void setText(MultiValue<String> text)
	{
		this.text = text;
	}
}
