/*
 * Checks PorterStemmer.stem against word and stem pairs grouped by the Porter algorithm's steps:
 * plural and -ed/-ing removal, longer suffix rules that apply only when the remaining stem is long
 * enough, and the final-e and double-l rules.
 */
package com.torvodor.reader.lib.nlp.en;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PorterStemmerTest {

    private final PorterStemmer stemmer = new PorterStemmer();

    /**
     * Arguments alternate between word and expected stem, and the word doubles as the failure
     * message, so a failing pair names its word.
     */
    private void assertStems(String... wordThenStem) {
        for (int i = 0; i < wordThenStem.length; i += 2) {
            assertEquals(wordThenStem[i], wordThenStem[i + 1], stemmer.stem(wordThenStem[i]).toString());
        }
    }

    @Test
    public void step1RemovesPluralsAndEdIngAndRepairsTheStem() {
        // After -ed or -ing is removed the stem is repaired: "hopping" loses a doubled letter and
        // becomes "hop", and "filing" gets an e back and becomes "file".
        assertStems("caresses", "caress", "ponies", "poni", "caress", "caress", "cats", "cat",
                "feed", "feed", "agreed", "agre", "plastered", "plaster", "bled", "bled",
                "motoring", "motor", "sing", "sing", "conflated", "conflat", "troubled", "troubl",
                "hopping", "hop", "falling", "fall", "hissing", "hiss", "filing", "file",
                "failing", "fail", "running", "run", "happy", "happi", "sky", "sky");
    }

    @Test
    public void steps2To4TakeTheLongestSuffixWhenTheStemIsLongEnough() {
        assertStems("relational", "relat", "conditional", "condit", "rational", "ration",
                "generalizations", "gener", "oscillators", "oscil", "hopeful", "hope",
                "goodness", "good", "triplicate", "triplic", "replacement", "replac",
                "adoption", "adopt", "communism", "commun", "dependent", "depend");
    }

    @Test
    public void step5DropsFinalEAndDoubleL() {
        // "probate" loses its final e but "rate" keeps it, and "controll" drops one l while "roll"
        // keeps both, because the stem before the ending differs in length.
        assertStems("probate", "probat", "rate", "rate", "cease", "ceas", "controll", "control",
                "roll", "roll", "is", "is");
    }
}
