/*
 * Fills a Vocabulary from a Japanese-Korean dictionary result page: the headword, a reading stored
 * as JSON under the key JA, and one combined definition string. parse parses the HTML once and
 * calls parseWord, parsePhoneticSymbols and parseDefinitions in that order, each reading inside
 * the first div.srch_box. When the page's headword differs from the looked-up word, the looked-up
 * word is kept as the headword and the page's headword is appended to the reading instead. Each
 * helper catches its own exceptions and logs its result at debug level.
 */
package com.torvodor.reader.parser.dic.naver.v1;

import android.util.Log;

import com.google.gson.Gson;
import com.torvodor.reader.model.Vocabulary;
import com.torvodor.reader.parser.ParseException;
import com.torvodor.reader.parser.dic.AbstractDicParser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NaverJaKoDicParser extends AbstractDicParser {

    @Override
    public Vocabulary parse(Vocabulary vocabulary, String html) throws ParseException {
        Document doc = Jsoup.parse(html);

        final String word = vocabulary.getWord();
        boolean wordChanged = false;
        final String headword = parseWord(doc);
        // A missing headword and a differing one both keep the caller's word; only a
        // case-insensitive match takes the page's form.
        if (!headword.equals("")) {
            // headword has some difference from the original word
            if (!headword.equalsIgnoreCase(word)) {
                wordChanged = true;
                vocabulary.setHeadword(word);
            } else {
                vocabulary.setHeadword(headword);
            }
        } else {
            vocabulary.setHeadword(word);
        }


        final Map<String, String> phoneticSymbolMap = parsePhoneticSymbols(doc);
        if (phoneticSymbolMap.size() > 0) {
            // When the word changed, the reading gets the page's headword appended: reading R and
            // headword H give "R : H". JA is the only key this map can hold.
            if (wordChanged)
                phoneticSymbolMap.put("JA", phoneticSymbolMap.get("JA") + " : " + headword);
            String phoneticSymbolJson = new Gson().toJson(phoneticSymbolMap);
            vocabulary.setPronunciation(phoneticSymbolJson);
        }


        final Map<String, String> definitionMap = parseDefinitions(doc);
        if (definitionMap.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : definitionMap.entrySet()) {
                String pos = entry.getKey();
                String definition = entry.getValue().trim();
                // parseDefinitions only uses the empty key, so no bracketed part-of-speech prefix
                // is added and the output is the trimmed definition.
                if (!pos.equals("")) {
                    sb.append("[").append(pos).append("]");
                }
                sb.append(definition);
                sb.append(" ");
            }
            vocabulary.setDefinition(sb.toString().trim());
            vocabulary.setAttribute("definitions", definitionMap);
        } else {
            vocabulary.setHeadword(word);
        }

        return vocabulary;
    }


    @Override
    protected String parseWord(Document doc) {
        String headword = "";
        try {
            headword = doc.select("div.srch_box")
                    .first()
                    .select("div.srch_top")
                    .first()
                    .select("p.entry")
                    .select("span.sw")
                    .text()
                    .trim();
            // Every square bracket is stripped, so "[H]" becomes "H" before parse compares it with
            // the looked-up word.
            headword = headword.replaceAll("\\[", "").replaceAll("\\]", "");
        } catch (Exception e) {
            // A missing srch_box or srch_top makes first() return null and the chain throw; the
            // headword then stays empty.
            e.printStackTrace();
        }

        Log.d(getClass().getSimpleName(), "*** word = " + headword);
        return headword;
    }

    @Override
    protected Map<String, String> parsePhoneticSymbols(Document doc) {
        Map<String, String> map = new HashMap<String, String>();

        String phoneticSymbol = "";
        try {
            // The reading is the text of span.jp inside the entry link. If either first() finds
            // nothing, the throw skips the put, the map is returned empty and parse stores no
            // pronunciation.
            phoneticSymbol = doc.select("div.srch_box")
                    .first()
                    .select("div.srch_top")
                    .first()
                    .select("p.entry")
                    .select("a")
                    .select("span.jp")
                    .text()
                    .trim();
            map.put("JA", phoneticSymbol);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(getClass().getSimpleName(), "*** phoneticSymbol = " + map);
        return map;
    }

    @Override
    protected Map<String, String> parseDefinitions(Document doc) {
        Map<String, String> definitionMap = new LinkedHashMap<String, String>();

        StringBuilder sb = new StringBuilder();
        try {
            // The first part of the definition is the span.pin text after its span.blind children
            // are removed. remove() edits the shared Document, and parse calls this method only
            // after the headword and reading have been read.
            final Element pin = doc.select("div.srch_box")
                    .first()
                    .select("span.pin")
                    .first();

            pin.select("span.blind").remove();
            sb.append(pin.text().trim());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The list is read in its own try, so a missing list keeps the pin text, and a missing pin
        // still allows the list.
        try {
            final Elements defList = doc.select("div.srch_box")
                    .first()
                    .select("ol.lst")
                    .first()
                    .select("li.inner_lst");

            for (int idx = 0; idx < defList.size(); idx++) {
                String def = defList.get(idx).text().trim();
                // A space separates each item from the text before it, including the pin text.
                if (sb.length() > 0)
                    sb.append(" ");
                // Items are numbered only when there are two or more: pin P with items a and b
                // gives "P 1. a 2. b", while with only a it gives "P a".
                if (defList.size() > 1) {
                    sb.append(idx + 1).append(". ").append(def);
                } else {
                    sb.append(def);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The empty-key entry is put even when both lookups failed, so the map always holds
        // exactly one entry, possibly an empty string.
        definitionMap.put("", sb.toString());
        Log.d(getClass().getSimpleName(), "*** definition = " + definitionMap);
        return definitionMap;
    }
}
