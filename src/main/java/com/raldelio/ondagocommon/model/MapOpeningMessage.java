/*
 * Holds a message shown when a map opens. It has an id, a MultiValue title and text, a Frequency,
 * start and end times, and a published flag. Setters store values with no checks.
 */
package com.raldelio.ondagocommon.model;

/**
 * A message shown when a map opens, between a start and an end time (-1 when not set), as
 * often as its frequency says.
 */
public class MapOpeningMessage {

	private String id;
	private MultiValue<String> title;
	private MultiValue<String> message;
	private Frequency frequency;
	/**
	 * Zero until set; the class itself does not check the order of the start and end times.
	 */
	private long startTime;
	private long endTime;
	/**
	 * False until set, so a newly built message is not published.
	 */
	private boolean published;

	public MapOpeningMessage() {}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public MultiValue<String> getTitle() {
		return title;
	}

	public void setTitle(MultiValue<String> title) {
		this.title = title;
	}

	public MultiValue<String> getMessage() {
		return message;
	}

	public void setMessage(MultiValue<String> message) {
		this.message = message;
	}

	public Frequency getFrequency() {
		return frequency;
	}

	public void setFrequency(Frequency frequency) {
		this.frequency = frequency;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public boolean isPublished() {
		return published;
	}

	public void setPublished(boolean published) {
		this.published = published;
	}

}
