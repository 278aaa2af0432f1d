/*
 * Mutable dictionary entry: an id, the word, a type string, a pronunciation map and lists of
 * definitions grouped under string keys.
 */
package com.torvodor.reader.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A dictionary entry; definitions are keyed by part of speech, in the server's order.
 */
public class WordEntry {

	private String id;
	private String word;
	private String type;
	private Map<String, String> pronunciation;
	/**
	 * Declared as LinkedHashMap, not Map, so iteration follows insertion order: groups added as
	 * "noun" then "verb" come back in that order from getDefinitions.
	 */
	private LinkedHashMap<String, List<WordDefinition>> definitions;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map<String, String> getPronunciation() {
		return pronunciation;
	}

	public void setPronunciation(Map<String, String> pronunciation) {
		this.pronunciation = pronunciation;
	}

	public LinkedHashMap<String, List<WordDefinition>> getDefinitions() {
		return definitions;
	}
}
