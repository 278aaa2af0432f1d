/*
 * Builds a Vocabulary from a Chinese-Korean dictionary result page, using the first li.word_lst
 * under ul.word_lstw for the headword, the reading and the definition list. parse parses the HTML
 * once, logs the page text, then calls parseWord, parsePhoneticSymbols and parseDefinitions on the
 * same Document in that order. Each helper catches its own exceptions and logs its result, so
 * missing markup yields empty results. The reading is saved as JSON under ZH-CN, and the
 * definitions as a space-joined string and as the raw definitions attribute.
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
import org.jsoup.select.Elements;

public class NaverZhCnKoDicParser extends AbstractDicParser {

    @Override
    public Vocabulary parse(Vocabulary vocabulary, String html) throws ParseException {
        Document doc = Jsoup.parse(html);

        // Logs the whole page's visible text at debug level before any parsing.
        Log.d(getClass().getSimpleName(), "*** html = " + doc.text());

        final String word = vocabulary.getWord();
        final String headword = parseWord(doc);

        // An empty headword keeps the Vocabulary's existing headword.
        if (!headword.equals("")) {
            vocabulary.setHeadword(headword);
        }


        final Map<String, String> phoneticSymbolMap = parsePhoneticSymbols(doc);
        if (phoneticSymbolMap.size() > 0) {
            // Yields JSON such as {"ZH-CN":"r"}; the entry exists whenever the first li.word_lst
            // was found, even with an empty reading.
            String phoneticSymbolJson = new Gson().toJson(phoneticSymbolMap);
            vocabulary.setPronunciation(phoneticSymbolJson);
        }


        final Map<String, String> definitionMap = parseDefinitions(doc);
        if (definitionMap.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : definitionMap.entrySet()) {
                String pos = entry.getKey();
                String definition = entry.getValue().trim();
                // Only the empty key occurs here, so no bracketed part-of-speech prefix is
                // written.
                if (!pos.equals("")) {
                    sb.append("[").append(pos).append("]");
                }
                sb.append(definition);
                sb.append(" ");
            }
            vocabulary.setDefinition(sb.toString().trim());
            vocabulary.setAttribute("definitions", definitionMap);
        } else {
            // The map is empty only when parseDefinitions threw before its put; the headword then
            // reverts to the looked-up word.
            vocabulary.setHeadword(word);
        }

        return vocabulary;
    }


    @Override
    protected String parseWord(Document doc) {
        String headword = "";
        try {
            // A missing li.word_lst makes first() return null and the chain throw, leaving the
            // headword empty.
            headword = doc.select("ul.word_lstw")
                    .select("li.word_lst")
                    .first()
                    .select("a")
                    .select("span.word_w2")
                    .text()
                    .trim();
        } catch (Exception e) {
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
            // All square brackets are stripped, so "[r]" becomes "r".
            phoneticSymbol = doc.select("ul.word_lstw")
                    .select("li.word_lst")
                    .first()
                    .select("a")
                    .select("span.word_r2")
                    .text()
                    .trim()
                    .replaceAll("\\[", "")
                    .replaceAll("\\]", "");
            map.put("ZH-CN", phoneticSymbol);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(getClass().getSimpleName(), "*** phoneticSymbol = " + map);
        return map;
    }

    @Override
    protected Map<String, String> parseDefinitions(Document doc) {
        Map<String, String> definitionMap = new LinkedHashMap<String, String>();

        try {
            final Elements defList = doc.select("ul.word_lstw")
                    .select("li.word_lst")
                    .first()
                    .select("ol.word_o")
                    .select("li.word_o_lst");

            StringBuilder sb = new StringBuilder();
            // Items are joined by single spaces without numbering, so a and b give "a b"; an empty
            // list gives an empty string.
            for (int idx = 0; idx < defList.size(); idx++) {
                String def = defList.get(idx).text().trim();
                if (idx > 0)
                    sb.append(" ");
                sb.append(def);
            }
            // Because the put is inside the try, a failed lookup leaves the map empty, which parse
            // reads as no definition.
            definitionMap.put("", sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(getClass().getSimpleName(), "*** definition = " + definitionMap);
        return definitionMap;
    }
}
