package com.raldelio.ondagocommon.model;

import java.util.List;

/**
 * The background audio of a map: its files (one multi-language file name each) and how they are
 * played.
 */
public class AudioPlaylist {

	private List<MultiValue<String>> fileNames;
	private boolean autoplay;
	private boolean random;
	private boolean loop;

	public AudioPlaylist() {}

	public List<MultiValue<String>> getFileNames() {
		return fileNames;
	}

	public void setFileNames(List<MultiValue<String>> fileNames) {
		this.fileNames = fileNames;
	}

	public boolean isAutoplay() {
		return autoplay;
	}

	public void setAutoplay(boolean autoplay) {
		this.autoplay = autoplay;
	}

	public boolean isRandom() {
		return random;
	}

	public void setRandom(boolean random) {
		this.random = random;
	}

	public boolean isLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	/**
	 * True when there is no file to play.
	 */
	public boolean isEmpty() {
		return fileNames == null || fileNames.isEmpty();
	}

}
