package com.torvodor.reader.lib.nlp;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A word list read from a text file, one entry a line ('#' starts a comment), each entry matched
 * as a case-insensitive regular expression on whole words. In an entry, "..." stands for up to five
 * words between two parts ("not only ... but also") and "one's" for any possessive
 * ("on one's own" matches "on his own"). Each part is a capturing group, so DefaultDocParser can
 * tag the parts and keep the words between them. Dictionaries are registered by name, e.g.
 * "idiomsen", and found by language and type ("en", "idioms").
 */
public class RegexDictionary {

    private static final String WORD_START = "(?<![\\w-])";
    private static final String WORD_END = "(?![\\w'\u2019-])";
    private static final String GAP = "\\s+(?:\\S+\\s+){0,5}?";
    private static final String POSSESSIVE = "(?:my|your|his|her|its|our|their|one's|\\w+'s)";

    private static final Map<String, RegexDictionary> sDictionaries = new HashMap<String, RegexDictionary>();

    // Longest entries first, so a longer idiom is tagged before a shorter one inside it.
    private final Map<String, Pattern> mPatterns = new LinkedHashMap<String, Pattern>();

    private RegexDictionary(List<String> entries) {
        Collections.sort(entries, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return b.length() - a.length();
            }
        });
        for (String entry : entries) {
            mPatterns.put(entry, compile(entry));
        }
    }

    public static void init(String name, String filePath) throws IOException {
        List<String> entries = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    entries.add(line);
                }
            }
        } finally {
            reader.close();
        }
        RegexDictionary dictionary = new RegexDictionary(entries);
        synchronized (sDictionaries) {
            sDictionaries.put(name, dictionary);
        }
    }

    /**
     * The dictionary that init registered as type + lang, or null if there is none.
     */
    public static RegexDictionary getInstance(String lang, String type) {
        synchronized (sDictionaries) {
            return sDictionaries.get(type + lang);
        }
    }

    /**
     * How often each entry occurs in the text; entries that don't occur are left out, so an empty
     * map means none does.
     */
    public Map<String, Integer> getCounts(String text) {
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (Map.Entry<String, Pattern> entry : mPatterns.entrySet()) {
            Matcher matcher = entry.getValue().matcher(text);
            int count = 0;
            while (matcher.find()) {
                count++;
            }
            if (count > 0) {
                counts.put(entry.getKey(), count);
            }
        }
        return counts;
    }

    /**
     * The entries found in the input, each with its pattern, longest entry first.
     */
    public Map<String, Pattern> matchPatterns(String input) {
        Map<String, Pattern> matched = new LinkedHashMap<String, Pattern>();
        for (Map.Entry<String, Pattern> entry : mPatterns.entrySet()) {
            if (entry.getValue().matcher(input).find()) {
                matched.put(entry.getKey(), entry.getValue());
            }
        }
        return matched;
    }

    private static Pattern compile(String entry) {
        StringBuilder regex = new StringBuilder();
        for (String part : entry.split("\\s*\\.\\.\\.\\s*")) {
            if (regex.length() > 0) {
                regex.append(GAP);
            }
            StringBuilder words = new StringBuilder();
            for (String word : part.trim().split("\\s+")) {
                if (words.length() > 0) {
                    words.append("\\s+");
                }
                words.append(word.equalsIgnoreCase("one's") ? POSSESSIVE : Pattern.quote(word));
            }
            regex.append(WORD_START).append('(').append(words).append(')').append(WORD_END);
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }
}
