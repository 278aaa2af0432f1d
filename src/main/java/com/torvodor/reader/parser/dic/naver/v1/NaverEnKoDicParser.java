/*
 * Extracts an English headword, up to two labelled pronunciations and one definition string from
 * an English-Korean dictionary result page, and writes them into the given Vocabulary. parse turns
 * the HTML into one Jsoup Document and passes it to parseWord, parsePhoneticSymbols and
 * parseDefinitions in that order. Each helper reads only the first li under ul.li3 and swallows
 * its own exceptions, so a page with missing markup yields empty values rather than a
 * ParseException. Pronunciations are stored as a JSON object; definitions are stored both as a
 * flat string and as the raw map attribute.
 */
package com.torvodor.reader.parser.dic.naver.v1;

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

public class NaverEnKoDicParser extends AbstractDicParser {

    @Override
    public Vocabulary parse(Vocabulary vocabulary, String html) throws ParseException {
        Document doc = Jsoup.parse(html);

        final String word = vocabulary.getWord();
        final String headword = parseWord(doc);
        // An empty headword means the lookup failed, so the Vocabulary keeps whatever headword it
        // already had.
        if (!headword.equals("")) {
            vocabulary.setHeadword(headword);
        }


        final Map<String, String> phoneticSymbolMap = parsePhoneticSymbols(doc);
        if (phoneticSymbolMap.size() > 0) {
            // Gson serialises the label-to-symbol map into a JSON object such as
            // {"US":"a","UK":"b"}; the HashMap gives no fixed key order.
            String phoneticSymbolJson = new Gson().toJson(phoneticSymbolMap);
            vocabulary.setPronunciation(phoneticSymbolJson);
        }


        final Map<String, String> definitionMap = parseDefinitions(doc);
        if (definitionMap.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : definitionMap.entrySet()) {
                String pos = entry.getKey();
                String definition = entry.getValue().trim();
                // Keys are part-of-speech tags, and the empty key adds no bracket: ("", " a b ")
                // becomes "a b", while ("n", "a b") would become "[n]a b".
                if (!pos.equals("")) {
                    sb.append("[").append(pos).append("]");
                }
                sb.append(definition);
                sb.append(" ");
            }
            vocabulary.setDefinition(sb.toString().trim());
            vocabulary.setAttribute("definitions", definitionMap);
        } else {
            // No definition was found because parseDefinitions caught an exception and left its
            // map empty, so the headword falls back to the looked-up word, overriding any headword
            // set above.
            vocabulary.setHeadword(word);
        }

        return vocabulary;
    }

    @Override
    protected String parseWord(Document doc) {
        String headword = "";
        try {
            // If no li or link matches, Jsoup's first() returns null and the chained call throws;
            // the catch leaves headword as the empty string.
            headword = doc.select("ul.li3")
                    .select("li")
                    .first()
                    .select("span.tx6")
                    .select("a[href]")
                    .first()
                    .text()
                    .trim();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return headword;
    }

    @Override
    protected Map<String, String> parsePhoneticSymbols(Document doc) {
        Map<String, String> map = new HashMap<String, String>();

        // first phonetic symbol
        try {
            final Element firstLi = doc.select("ul.li3")
                    .select("li")
                    .first();

            // Both lookups take the first label span and the first symbol span of the first
            // result; a null from first() aborts only this block, so the first symbol is not
            // added.
            final Element span = firstLi.select("span.sort")
                    .first();

            final String phonetics = firstLi.select("span.sym")
                    .first()
                    .text()
                    .trim();

            // Only the three known label texts produce an entry; any other label drops the symbol.
            if (span.text().trim().equalsIgnoreCase("미")) // US
                map.put("US", phonetics);
            else if (span.text().trim().equalsIgnoreCase("영")) // UK
                map.put("UK", phonetics);
            else if (span.text().trim().equalsIgnoreCase("미·영")) // US-UK
                map.put("US-UK", phonetics);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // second phonetic symbol, if any
        try {
            final Element firstLi = doc.select("ul.li3")
                    .select("li")
                    .first();

            // eq(1) selects the second label and symbol if they exist. This block has its own try,
            // so a failure here keeps the first symbol already in the map, and a label equal to
            // the first one overwrites that entry.
            final Element span = firstLi.select("span.sort")
                    .eq(1)
                    .first();

            final Element symSpan = firstLi.select("span.sym")
                    .eq(1)
                    .first();

            if (symSpan != null) {
                final String phonetics = symSpan
                        .text()
                        .trim();

                if (span.text().trim().equalsIgnoreCase("미")) // US
                    map.put("US", phonetics);
                else if (span.text().trim().equalsIgnoreCase("영")) // UK
                    map.put("UK", phonetics);
                else if (span.text().trim().equalsIgnoreCase("미·영")) // US-UK
                    map.put("US-UK", phonetics);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    @Override
    protected Map<String, String> parseDefinitions(Document doc) {
        Map<String, String> definitionMap = new LinkedHashMap<String, String>();

        try {
            final Element firstLi = doc.select("ul.li3")
                    .select("li")
                    .first();
            // Jsoup's text() joins every li of the first meaning list into one string, stored
            // under the empty key so parse adds no part-of-speech prefix; if any step fails
            // nothing is put and the map stays empty.
            definitionMap.put("",
                    firstLi.select("ul.dic_meanlist")
                            .first()
                            .select("li")
                            .text()
                            .trim());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return definitionMap;
    }
}
