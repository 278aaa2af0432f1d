package com.torvodor.reader.lib.nlp.en;

import com.torvodor.reader.lib.nlp.Stemmer;

/**
 * Plural-only "S" stemmer (Harman, 1991). Only the first rule that applies is used:
 * "ies" -> "y" unless the word ends in "eies" or "aies"; "es" -> "e" unless it ends in "aes", "ees"
 * or "oes"; a final "s" is dropped unless the word ends in "us" or "ss". Expects lower case.
 */
public class SimpleStemmer implements Stemmer {

    @Override
    public CharSequence stem(CharSequence word) {
        String w = word.toString();
        if (w.endsWith("ies") && !w.endsWith("eies") && !w.endsWith("aies")) {
            return w.substring(0, w.length() - 3) + "y";
        } else if (w.endsWith("es") && !w.endsWith("aes") && !w.endsWith("ees") && !w.endsWith("oes")) {
            return w.substring(0, w.length() - 1);
        } else if (w.endsWith("s") && !w.endsWith("us") && !w.endsWith("ss")) {
            return w.substring(0, w.length() - 1);
        }
        return w;
    }
}
