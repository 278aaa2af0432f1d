/*
 * Fills a Vocabulary from an English-Korean dictionary result page, reading only the first
 * div.entry_search_word.top block. parse parses the HTML once and feeds the Document to parseWord,
 * parsePhoneticSymbols and parseDefinitions in that order. Every helper catches its own
 * exceptions, so absent markup gives an empty headword, map or definition instead of a
 * ParseException. Pronunciations go into the Vocabulary as a JSON object keyed US, UK or US-UK,
 * and definitions as one numbered string and as the raw map attribute.
 */
package com.torvodor.reader.parser.dic.naver.v2;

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

public class NaverEnKoDicParser extends AbstractDicParser {

    @Override
    public Vocabulary parse(Vocabulary vocabulary, String html) throws ParseException {
        Document doc = Jsoup.parse(html);

        final String word = vocabulary.getWord();
        final String headword = parseWord(doc);
        // The headword is set only when found; otherwise the existing headword stays unless the
        // definition step below resets it.
        if (!headword.equals("")) {
            vocabulary.setHeadword(headword);
        }


        final Map<String, String> phoneticSymbolMap = parsePhoneticSymbols(doc);
        if (phoneticSymbolMap.size() > 0) {
            // Gson turns the map into a JSON object such as {"US":"a","UK":"b"}; the HashMap keeps
            // no key order.
            String phoneticSymbolJson = new Gson().toJson(phoneticSymbolMap);
            vocabulary.setPronunciation(phoneticSymbolJson);
        }


        final Map<String, String> definitionMap = parseDefinitions(doc);
        if (definitionMap.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : definitionMap.entrySet()) {
                String pos = entry.getKey();
                String definition = entry.getValue().trim();
                // parseDefinitions uses only the empty key, so the stored string is just the
                // trimmed numbered definition text.
                if (!pos.equals("")) {
                    sb.append("[").append(pos).append("]");
                }
                sb.append(definition);
                sb.append(" ");
            }
            vocabulary.setDefinition(sb.toString().trim());
            vocabulary.setAttribute("definitions", definitionMap);
        } else {
            // An empty map means the top entry block was missing; the headword then reverts to the
            // looked-up word.
            vocabulary.setHeadword(word);
        }

        return vocabulary;
    }

    @Override
    protected String parseWord(Document doc) {
        String headword = "";
        try {
            // With no matching block or target, first() returns null and the chain throws; the
            // headword stays empty and nothing is logged.
            headword = doc.select("div.entry_search_word.top")
                    .first()
                    .select("strong.target")
                    .first()
                    .text()
                    .trim();

            Log.d(getClass().getSimpleName(), "*** word = " + headword);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return headword;
    }

    @Override
    protected Map<String, String> parsePhoneticSymbols(Document doc) {
        Map<String, String> map = new HashMap<String, String>();

        try {
            final Elements pronunciationList = doc.select("div.entry_search_word.top")
                    .first()
                    .select("div.pronun_wrap")
                    .select("div.pronun_area");
            for (int i = 0; i < pronunciationList.size(); i++) {
                final Element area = pronunciationList.get(i);
                final String speech = area.select("em.speech").text().trim();
                // Unrecognised or empty labels fall back to the US key, so a symbol without a
                // label is still kept.
                String key = "US";
                if (speech.equalsIgnoreCase("미")) // US
                    key = "US";
                else if (speech.equalsIgnoreCase("영")) // UK
                    key = "UK";
                else if (speech.equalsIgnoreCase("미·영")) // US-UK
                    key = "US-UK";
                // Areas with no symbol text are skipped, and a later area with the same label
                // overwrites an earlier one.
                final String symbol = area.select("span.pronun").text().trim();
                if (!symbol.equals("")) {
                    // replaceFirst removes only the first opening and the first closing bracket,
                    // so "[a]" becomes "a".
                    map.put(key, symbol.replaceFirst("\\[", "").replaceFirst("\\]", ""));
                }
            }

            Log.d(getClass().getSimpleName(), "*** phoneticSymbol = " + map);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    @Override
    protected Map<String, String> parseDefinitions(Document doc) {
        Map<String, String> definitionMap = new LinkedHashMap<String, String>();

        try {
            final Elements definitionList = doc.select("div.entry_search_word.top")
                    .first()
                    .select("ul.desc_lst")
                    .select("li");

            StringBuilder sb = new StringBuilder();
            // Each li contributes its p.desc text, and every item after the first is preceded by a
            // space.
            for (int idx = 0; idx < definitionList.size(); idx++) {
                String definition = definitionList.get(idx)
                        .select("p.desc")
                        .text();
                if (idx > 0)
                    sb.append(" ");
                // Numbering applies only to two or more items: a and b give "1. a 2. b", while a
                // lone a gives "a".
                if (definitionList.size() > 1) {
                    sb.append(idx + 1).append(". ").append(definition);
                } else {
                    sb.append(definition);
                }
            }

            // The put sits inside the try, so a missing top block leaves the map empty; an empty
            // list still stores an empty string.
            definitionMap.put("", sb.toString());
            Log.d(getClass().getSimpleName(), "*** definition = " + definitionMap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return definitionMap;
    }
}
