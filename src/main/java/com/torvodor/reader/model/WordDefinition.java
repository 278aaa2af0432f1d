/*
 * Read-only holder for one definition text and its examples, each example pairing a sentence with
 * its translation. examples has no initializer, so it is null unless assigned.
 */
package com.torvodor.reader.model;

import java.util.List;

public class WordDefinition {

	private String definition;

	private List<Example> examples;

	public String getDefinition() {
		return definition;
	}

	public List<Example> getExamples() {
		return examples;
	}

	public static class Example {

		private String example;

		private String translation;

		public String getExample() {
			return example;
		}

		public String getTranslation() {
			return translation;
		}
	}
}
