/*
 * Tab variant that holds a final list of audio file path strings; callers fill it in place through
 * the getter.
 */
package com.raldelio.ondagocommon.model.tab;

import java.util.ArrayList;

@Deprecated
public class AudioTab extends Tab
{
	private static final long serialVersionUID = 1L;
	private final ArrayList<String> audioFilePaths = new ArrayList<String>();

	public ArrayList<String> getAudioFilePaths()
	{
		return audioFilePaths;
	}
}
