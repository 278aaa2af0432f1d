package com.torvodor.reader.lib.nlp.en;

import com.torvodor.reader.lib.nlp.Stemmer;

/**
 * The suffix-stripping algorithm of M.F. Porter (1980), steps 1a to 5b. A word is read as
 * [C](VC)^m[V]; m, the measure of the part left after a suffix, decides whether the suffix goes.
 * In each of steps 2 to 4 only the longest matching suffix is considered. Expects lower case;
 * words of one or two letters are returned as they are.
 */
public class PorterStemmer implements Stemmer {

    private static final String[][] STEP2 = {
            {"ational", "ate"}, {"tional", "tion"}, {"enci", "ence"}, {"anci", "ance"},
            {"izer", "ize"}, {"abli", "able"}, {"alli", "al"}, {"entli", "ent"}, {"eli", "e"},
            {"ousli", "ous"}, {"ization", "ize"}, {"ation", "ate"}, {"ator", "ate"},
            {"alism", "al"}, {"iveness", "ive"}, {"fulness", "ful"}, {"ousness", "ous"},
            {"aliti", "al"}, {"iviti", "ive"}, {"biliti", "ble"}};

    private static final String[][] STEP3 = {
            {"icate", "ic"}, {"ative", ""}, {"alize", "al"}, {"iciti", "ic"}, {"ical", "ic"},
            {"ful", ""}, {"ness", ""}};

    private static final String[][] STEP4 = {
            {"al", ""}, {"ance", ""}, {"ence", ""}, {"er", ""}, {"ic", ""}, {"able", ""},
            {"ible", ""}, {"ant", ""}, {"ement", ""}, {"ment", ""}, {"ent", ""}, {"ion", ""},
            {"ou", ""}, {"ism", ""}, {"ate", ""}, {"iti", ""}, {"ous", ""}, {"ive", ""},
            {"ize", ""}};

    @Override
    public CharSequence stem(CharSequence word) {
        String w = word.toString();
        if (w.length() <= 2) {
            return w;
        }
        w = step1a(w);
        w = step1b(w);
        w = step1c(w);
        w = replaceLongestSuffix(w, STEP2, 0);
        w = replaceLongestSuffix(w, STEP3, 0);
        w = replaceLongestSuffix(w, STEP4, 1);
        return step5(w);
    }

    private static String step1a(String w) {
        if (w.endsWith("sses") || w.endsWith("ies")) {
            return w.substring(0, w.length() - 2);
        } else if (!w.endsWith("ss") && w.endsWith("s")) {
            return w.substring(0, w.length() - 1);
        }
        return w;
    }

    private static String step1b(String w) {
        int len = w.length();
        if (w.endsWith("eed")) {
            return measure(w, len - 3) > 0 ? w.substring(0, len - 1) : w;
        }
        String stem = null;
        if (w.endsWith("ed") && hasVowel(w, len - 2)) {
            stem = w.substring(0, len - 2);
        } else if (w.endsWith("ing") && hasVowel(w, len - 3)) {
            stem = w.substring(0, len - 3);
        }
        if (stem == null) {
            return w;
        }
        int end = stem.length();
        if (stem.endsWith("at") || stem.endsWith("bl") || stem.endsWith("iz")) {
            return stem + "e";
        }
        if (endsWithDoubleConsonant(stem, end)) {
            char last = stem.charAt(end - 1);
            return (last == 'l' || last == 's' || last == 'z') ? stem : stem.substring(0, end - 1);
        }
        if (measure(stem, end) == 1 && endsWithCvc(stem, end)) {
            return stem + "e";
        }
        return stem;
    }

    private static String step1c(String w) {
        int len = w.length();
        if (w.endsWith("y") && hasVowel(w, len - 1)) {
            return w.substring(0, len - 1) + "i";
        }
        return w;
    }

    /**
     * Replaces the longest suffix of the table that the word ends with, when the measure of the
     * rest is above minMeasure. In step 4, "ion" also needs the rest to end in "s" or "t".
     */
    private static String replaceLongestSuffix(String w, String[][] rules, int minMeasure) {
        String[] match = null;
        for (String[] rule : rules) {
            if (w.endsWith(rule[0]) && (match == null || rule[0].length() > match[0].length())) {
                match = rule;
            }
        }
        if (match == null) {
            return w;
        }
        int end = w.length() - match[0].length();
        if (measure(w, end) <= minMeasure) {
            return w;
        }
        if (match[0].equals("ion") && rules == STEP4
                && (end == 0 || (w.charAt(end - 1) != 's' && w.charAt(end - 1) != 't'))) {
            return w;
        }
        return w.substring(0, end) + match[1];
    }

    private static String step5(String w) {
        int len = w.length();
        if (w.endsWith("e")) {
            int m = measure(w, len - 1);
            if (m > 1 || (m == 1 && !endsWithCvc(w, len - 1))) {
                w = w.substring(0, len - 1);
                len--;
            }
        }
        if (w.endsWith("ll") && measure(w, len) > 1) {
            w = w.substring(0, len - 1);
        }
        return w;
    }

    /** A vowel is a, e, i, o, u, or a y that follows a consonant. */
    private static boolean isConsonant(String w, int i) {
        switch (w.charAt(i)) {
            case 'a':
            case 'e':
            case 'i':
            case 'o':
            case 'u':
                return false;
            case 'y':
                return i == 0 || !isConsonant(w, i - 1);
            default:
                return true;
        }
    }

    /** The number of vowel-consonant sequences in w[0, end). */
    private static int measure(String w, int end) {
        int i = 0;
        while (i < end && isConsonant(w, i)) {
            i++;
        }
        int m = 0;
        while (i < end) {
            while (i < end && !isConsonant(w, i)) {
                i++;
            }
            if (i == end) {
                break;
            }
            while (i < end && isConsonant(w, i)) {
                i++;
            }
            m++;
        }
        return m;
    }

    private static boolean hasVowel(String w, int end) {
        for (int i = 0; i < end; i++) {
            if (!isConsonant(w, i)) {
                return true;
            }
        }
        return false;
    }

    private static boolean endsWithDoubleConsonant(String w, int end) {
        return end >= 2 && w.charAt(end - 1) == w.charAt(end - 2) && isConsonant(w, end - 1);
    }

    /** Consonant-vowel-consonant at the end, the last consonant not w, x or y. */
    private static boolean endsWithCvc(String w, int end) {
        if (end < 3 || !isConsonant(w, end - 3) || isConsonant(w, end - 2) || !isConsonant(w, end - 1)) {
            return false;
        }
        char c = w.charAt(end - 1);
        return c != 'w' && c != 'x' && c != 'y';
    }
}
