/*
 * Checks how the English document parser turns article text into links that look words and idioms
 * up through searchDictionary. Dictionaries load once per class, then tag runs tagContent on one
 * full-art div, while parseKeepsTheArticleTagged goes through parse on a whole page. The expected
 * markup comes from word and idiom, each giving the term looked up and the text shown, and it is
 * searched for in the tagged output after the escaped quotes are undone.
 */
package com.torvodor.reader.parser.doc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvodor.reader.lib.nlp.RegexDictionary;
import com.torvodor.reader.model.SmartDocument;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.BeforeClass;
import org.junit.Test;

public class DefaultDocParserTest {

    /**
     * The later getInstance("en", "idioms") and getInstance("en", "stopwords") calls use these
     * dictionaries, so they must be loaded before any test runs.
     */
    @BeforeClass
    public static void loadDictionaries() throws Exception {
        RegexDictionary.init("idiomsen", "src/main/res/raw/idiomsen.dic");
        RegexDictionary.init("stopwordsen", "src/main/res/raw/stopwordsen.dic");
    }

    private static String tag(String articleHtml) throws Exception {
        DefaultDocParser parser = (DefaultDocParser) DocParserFactory.getParser("en",
                RegexDictionary.getInstance("en", "idioms"), RegexDictionary.getInstance("en", "stopwords"));
        // The fragment goes inside a full-art div, and only that element reaches tagContent.
        Element content = Jsoup.parse("<div class=\"full-art\">" + articleHtml + "</div>")
                .getElementsByClass("full-art").first();
        // tagContent escapes every single quote of its result for a JavaScript string.
        return parser.tagContent(content).replace("\\'", "'");
    }

    /**
     * Expected markup for a plain word: the href searches the looked-up form, and the link shows
     * the text as written in the article.
     */
    private static String word(String word, String text) {
        return "<a href=\"javascript:searchDictionary('" + word + "');\" class='tag-word'>" + text + "</a>";
    }

    private static String idiom(String idiom, String text) {
        return "<a href=\"javascript:searchDictionary('" + idiom + "');\" class='tag-idiom'>" + text + "</a>";
    }

    @Test
    public void parseKeepsTheArticleTagged() throws Exception {
        SmartDocument doc = new SmartDocument();
        // The "Menu" paragraph lies outside the full-art div, so it must not show up in the tagged
        // content.
        doc.setHtml("<html><body><p>Menu</p><div class=\"full-art\">The ferry left at least an hour late.</div></body></html>");

        DocParserFactory.getParser("en", RegexDictionary.getInstance("en", "idioms"),
                RegexDictionary.getInstance("en", "stopwords")).parse(doc);

        assertTrue(doc.isParseCompleted());
        String tagged = doc.getTaggedContentHtml().replace("\\'", "'");
        assertTrue(tagged, tagged.contains(idiom("at least", "at least")));
        assertTrue(tagged, tagged.contains(word("ferry", "ferry")));
        assertFalse(tagged, tagged.contains("searchDictionary('The')"));
        assertFalse(tagged, tagged.contains("Menu"));
    }

    @Test
    public void articleIdiomsAndWordsAreTaggedAndItsStopwordsAreNot() throws Exception {
        // Idioms are looked up in lower case ("In front of") and by pattern ("on his own" matches
        // "on one's own"). Trailing punctuation stays inside a word's link text, as "house,", but
        // not in its lookup. Stopwords such as "the" get no link.
        String tagged = tag("The cat sat In front of the house, on his own.");

        assertTrue(tagged, tagged.contains(idiom("in front of", "In front of")));
        assertTrue(tagged, tagged.contains(idiom("on one's own", "on his own")));
        assertTrue(tagged, tagged.contains(word("cat", "cat")));
        assertTrue(tagged, tagged.contains(word("house", "house,")));
        assertFalse(tagged, tagged.contains("searchDictionary('the')"));
        assertFalse(tagged, tagged.contains("searchDictionary('The')"));
        assertFalse(tagged, tagged.contains("'his'"));
    }

    @Test
    public void theTwoPartsOfASplitIdiomAreTaggedAndTheWordsBetweenKept() throws Exception {
        // Each half of a split idiom gets its own link to the whole idiom, and a word between them
        // is still tagged as a word.
        String tagged = tag("It was not only cheap but also good.");

        assertTrue(tagged, tagged.contains(idiom("not only ... but also", "not only") + " "
                + word("cheap", "cheap") + " " + idiom("not only ... but also", "but also")));
        assertTrue(tagged, tagged.contains(word("good", "good.")));

        // "$5" lies between the two halves yet stays plain text between spaces.
        String priced = tag("It was not only $5 but also good.");
        assertTrue(priced, priced.contains(idiom("not only ... but also", "not only") + " $5 "
                + idiom("not only ... but also", "but also")));
    }

    @Test
    public void textInsideLinksIsNotTagged() throws Exception {
        // Words inside an existing link are left untagged, while the text around it is tagged.
        // "Read" keeps its capital in the lookup, unlike idioms.
        String tagged = tag("<p>Read <a href=\"http://example.com\">this story</a> today</p>");

        assertTrue(tagged, tagged.contains(word("Read", "Read")));
        assertTrue(tagged, tagged.contains(word("today", "today")));
        assertFalse(tagged, tagged.contains("searchDictionary('story')"));
    }
}
