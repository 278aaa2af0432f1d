/*
 * Holds one page's HTML in three string forms (full page, content part, tagged content) plus a
 * flag for whether parsing finished. Every field starts null or false and changes only through its
 * setter.
 */
package com.torvodor.reader.model;

public class SmartDocument {

	private String html;
	private String contentHtml;
	private String taggedContentHtml;
	/**
	 * Primitive, so it reads false until a caller sets it. Nothing here ties it to the HTML
	 * fields.
	 */
	private boolean parseCompleted;

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public void setContentHtml(String contentHtml) {
		this.contentHtml = contentHtml;
	}

	public String getTaggedContentHtml() {
		return taggedContentHtml;
	}

	public void setTaggedContentHtml(String taggedContentHtml) {
		this.taggedContentHtml = taggedContentHtml;
	}

	public boolean isParseCompleted() {
		return parseCompleted;
	}

	public void setParseCompleted(boolean parseCompleted) {
		this.parseCompleted = parseCompleted;
	}
}
