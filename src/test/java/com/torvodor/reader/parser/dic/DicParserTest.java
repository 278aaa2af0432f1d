/*
 * Runs each dictionary family's parser, which DicParserFactory picks by dictionary id, over a
 * small hand-written page and checks what the parsed Vocabulary holds: its headword or word, its
 * pronunciation and its definition text. Every test goes through parse, which sets the looked-up
 * word and wraps the fragment in html and body tags before parsing. The pronunciation is kept as a
 * JSON object of region to symbol, so the tests turn it back into a Map with pronunciation and
 * compare it with one built by pron, and key order does not matter.
 */
package com.torvodor.reader.parser.dic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.torvodor.reader.model.Vocabulary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * Each dictionary family's parser, chosen by the dictionary site's id, on a small page in the
 * shape of that site's result page.
 */
@RunWith(RobolectricTestRunner.class)
public class DicParserTest {

    @Test
    public void naverJapaneseKoreanReadsTheEntryAndKeepsTheReadingApartFromTheSenses() throws Exception {
        // The headword and the JA pronunciation come from the entry line, while the romanized
        // reading "ringo" opens the definition ahead of the numbered senses, without the text of
        // the blind label.
        Vocabulary v = parse("ja-ko-naver", "りんご", "<div class=\"srch_box\"><div class=\"srch_top\"><p class=\"entry\">"
                + "<span class=\"sw\">[りんご]</span><a><span class=\"jp\">林檎</span></a></p></div>"
                + "<span class=\"pin\"><span class=\"blind\">발음</span>ringo</span>"
                + "<ol class=\"lst\"><li class=\"inner_lst\">사과</li><li class=\"inner_lst\">사과나무</li></ol></div>");

        assertEquals("りんご", v.getHeadword());
        assertEquals(pron("JA", "林檎"), pronunciation(v));
        assertEquals("ringo 1. 사과 2. 사과나무", v.getDefinition());
    }

    @Test
    public void weblioReadsHeadwordBothPronunciationsAndThePartOfSpeech() throws Exception {
        // The looked-up word is "Apple", but the headword comes from the page's title in lower
        // case. The symbol pair "/ǽpl｜ǽpəl/" splits at the full-width bar, first part US and
        // second UK, without the slashes, and 【名詞】 becomes the bracketed prefix [名詞].
        Vocabulary v = parse("en-ja-weblio", "Apple", "<div id=\"content\"><div class=\"division2\"><div class=\"subDivision\">"
                + "<h3 class=\"ttl1\">apple</h3><div class=\"Kejje\"><b class=\"KejjeHt\">/ǽpl｜ǽpəl/</b><dt><h4 class=\"ttl2\">"
                + "<span class=\"txtBox1\">【名詞】</span></h4>りんご</dt></div></div></div></div>");

        assertEquals("apple", v.getHeadword());
        assertEquals(pron("US", "ǽpl", "UK", "ǽpəl"), pronunciation(v));
        assertEquals("[名詞]りんご", v.getDefinition());
    }

    @Test
    public void icibaReadsTheMarkedPronunciationsAndTheTranslationTable() throws Exception {
        // The page has no headword element, so the headword stays null. The labels 英 and 美 and the
        // square brackets are dropped, and the English span gives UK while the American span gives
        // US.
        Vocabulary v = parse("en-zh-CN-iciba", "Apple", "<div class=\"word-voice\"><span class=\"English\">英 [ˈæpl]</span>"
                + "<span class=\"American\">美 [ˈæpəl]</span></div>"
                + "<table class=\"word-translate\"><tr><td>n. 苹果</td></tr></table>");

        assertNull(v.getHeadword());
        assertEquals(pron("UK", "ˈæpl", "US", "ˈæpəl"), pronunciation(v));
        assertEquals("n. 苹果", v.getDefinition());
    }

    @Test
    public void cambridgeNumbersTheSensesAndKeepsThemAsAPlainMap() throws Exception {
        // Two pron spans give UK first and US second. The page's title "apple" replaces the word
        // "Apple" that was set before parsing.
        Vocabulary v = parse("en-zh-TW-cambridge", "Apple", "<h2 class=\"di-title\">apple</h2>"
                + "<span class=\"pron\">/ˈæp.əl/</span><span class=\"pron\">/ˈæp.l/</span>"
                + "<div class=\"sense-block\"><span class=\"sense-body\"><div class=\"def-block\"><span class=\"def-body\">"
                + "<span class=\"trans\">蘋果</span></span></div><div class=\"def-block\"><span class=\"def-body\">"
                + "<span class=\"trans\">蘋果樹</span></span></div></span></div>");

        assertEquals("apple", v.getWord());
        assertEquals(pron("UK", "ˈæp.əl", "US", "ˈæp.l"), pronunciation(v));
        assertEquals("1. 蘋果 2. 蘋果樹", v.getDefinition());
        // The definitions attribute is a plain Map whose entry under the empty key holds the same
        // numbered text as getDefinition once trimmed.
        assertEquals("1. 蘋果 2. 蘋果樹", ((Map<?, ?>) v.getAttribute("definitions")).get("").toString().trim());
    }

    @Test
    public void wordreferenceReadsHeadwordPronunciationAndNumberedSensesByPartOfSpeech() throws Exception {
        // One pron span gives only a UK entry, and the part of speech "n" goes in brackets ahead
        // of the numbered senses.
        Vocabulary v = parse("en-en-wordreference", "Apple", "<div id=\"centercolumn\"><div id=\"article\"><div class=\"superentry\">"
                + "<div class=\"entry\"><span class=\"hwblk\"><strong class=\"hw\">apple</strong><span class=\"prongrp\">"
                + "<span class=\"pron\">/ˈæpəl/</span></span></span><span class=\"gramcat\"><span class=\"subjarea\">n</span>"
                + "<ol class=\"senses\"><li class=\"sense\"><span class=\"definition\">a round fruit</span></li>"
                + "<li class=\"sense\"><span class=\"definition\">the tree</span></li></ol></span></div></div></div></div>");

        assertEquals("apple", v.getHeadword());
        assertEquals(pron("UK", "ˈæpəl"), pronunciation(v));
        assertEquals("[n]1. a round fruit 2. the tree", v.getDefinition());
    }

    @Test
    public void googleTranslateGivesTheTranslationThenTheTermsOfEachPartOfSpeech() throws Exception {
        // The headword comes from the source textarea and the transliteration is filed under
        // "US-UK". The part-of-speech label is just "noun", without its terms' text, and its terms
        // follow it joined by commas.
        Vocabulary v = parse("google-translate", "Apple", "<div class=\"page\"><div class=\"source-input\"><div id=\"input-wrap\">"
                + "<textarea>apple</textarea></div><div class=\"transliteration-source\">ˈapəl</div></div>"
                + "<div class=\"cllist\"><div class=\"result-dict-wrapper\"><div class=\"result\"><div class=\"text-wrap\">"
                + "<div class=\"translation\">사과</div></div></div><div class=\"dictionary\"><div class=\"pos\">noun"
                + "<div class=\"term\">사과</div><div class=\"term\">능금</div></div></div></div></div></div>");

        assertEquals("apple", v.getHeadword());
        assertEquals(pron("US-UK", "ˈapəl"), pronunciation(v));
        assertEquals("사과 [noun]사과, 능금", v.getDefinition());
    }

    private static Vocabulary parse(String dictionaryId, String word, String html) throws Exception {
        Vocabulary vocabulary = new Vocabulary();
        vocabulary.setWord(word);
        return DicParserFactory.getParser(dictionaryId).parse(vocabulary, "<html><body>" + html + "</body></html>");
    }

    private static Map<?, ?> pronunciation(Vocabulary vocabulary) {
        // Gson turns the JSON object into a Map, and Map equality compares entries, so
        // {"UK":…,"US":…} equals a HashMap that holds the same pairs.
        return new Gson().fromJson(vocabulary.getPronunciation(), Map.class);
    }

    /**
     * Takes pairs of region then symbol, so pron("US", "ǽpl", "UK", "ǽpəl") gives {US=ǽpl,
     * UK=ǽpəl}. An odd count throws ArrayIndexOutOfBoundsException at i + 1.
     */
    private static Map<String, String> pron(String... regionsAndSymbols) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < regionsAndSymbols.length; i += 2) {
            map.put(regionsAndSymbols[i], regionsAndSymbols[i + 1]);
        }
        return map;
    }
}
