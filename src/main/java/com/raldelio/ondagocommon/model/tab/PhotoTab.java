/*
 * Tab variant that owns a final list of Photo entries, which callers add to through the getter.
 */
package com.raldelio.ondagocommon.model.tab;

import java.util.ArrayList;

@Deprecated
public class PhotoTab extends Tab
{
	private static final long serialVersionUID = 1L;
	private final ArrayList<Photo> photos = new ArrayList<Photo>();

	public ArrayList<Photo> getPhotos()
	{
		return photos;
	}
}
