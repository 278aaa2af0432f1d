package com.torvodor.reader.lib.nlp;

/**
 * Reduces a word to its stem, e.g. "running" to "run", before a dictionary search.
 */
public interface Stemmer {
    CharSequence stem(CharSequence word);
}
