/*
 * Holds a source and a target language as two plain strings, with no check on their form or on
 * whether they differ.
 */
package com.torvodor.reader.model;

public class LanguagePair {

	private String sourceLanguage;
	private String targetLanguage;

	public String getSourceLanguage() {
		return sourceLanguage;
	}

	public void setSourceLanguage(String sourceLanguage) {
		this.sourceLanguage = sourceLanguage;
	}

	public String getTargetLanguage() {
		return targetLanguage;
	}

	public void setTargetLanguage(String targetLanguage) {
		this.targetLanguage = targetLanguage;
	}
}
