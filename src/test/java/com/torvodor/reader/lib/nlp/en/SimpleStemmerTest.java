/*
 * Checks the plural rules SimpleStemmer's results follow: "ies" becomes "y" except after e or a,
 * "es" loses only its s, a final s goes except after u or s, and other words stay as they are.
 */
package com.torvodor.reader.lib.nlp.en;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SimpleStemmerTest {

    @Test
    public void onlyTheFirstPluralRuleThatAppliesIsUsed() {
        SimpleStemmer stemmer = new SimpleStemmer();
        String[] wordThenStem = {
                "ponies", "pony", "eies", "eie", "aies", "aie",
                "horses", "horse", "toes", "toe", "trees", "tree",
                "cats", "cat", "bus", "bus", "glass", "glass", "word", "word"};
        // Pairs alternate between word and stem, and the word is the failure message.
        for (int i = 0; i < wordThenStem.length; i += 2) {
            assertEquals(wordThenStem[i], wordThenStem[i + 1], stemmer.stem(wordThenStem[i]).toString());
        }
    }
}
