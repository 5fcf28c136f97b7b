/*
 * Tab variant that holds a final list of video file path strings, filled in place through its
 * getter.
 */
package com.raldelio.ondagocommon.model.tab;

import java.util.ArrayList;

@Deprecated
public class VideoTab extends Tab
{
	private static final long serialVersionUID = 1L;
	private final ArrayList<String> videoFilePaths = new ArrayList<String>();

	public ArrayList<String> getVideoFilePaths()
	{
		return videoFilePaths;
	}
}
