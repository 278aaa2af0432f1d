/*
 * Mutable bean for one timed text entry: a sequence number, start and end times, the text and an
 * optional translation.
 */
package com.torvodor.reader.model;

/**
 * One subtitle line; times are SRT times (HH:mm:ss,SSS).
 */
public class TimedText {

	private int seq;
	/**
	 * Kept as the raw string given. Nothing here parses it or checks it against endTime, so any
	 * ordering or arithmetic must parse both first.
	 */
	private String startTime;
	private String endTime;
	private String text;
	private String translation;

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTranslation() {
		return translation;
	}

	public void setTranslation(String translation) {
		this.translation = translation;
	}
}
