/*
 * Turns a Weblio English–Japanese result page into fields of a Vocabulary. parse builds one jsoup
 * Document and hands it to parseWord, parsePhoneticSymbols and parseDefinitions. Each of these
 * walks #content, then div.division2, then the first div.subDivision on its own, and swallows any
 * exception so that it returns an empty string or map instead. parse copies only non-empty results
 * into the Vocabulary; when no definitions come back, the headword is reset to the word the
 * Vocabulary arrived with.
 */
package com.torvodor.reader.parser.dic.weblio.v1;

import com.google.gson.Gson;
import com.torvodor.reader.model.Vocabulary;
import com.torvodor.reader.parser.ParseException;
import com.torvodor.reader.parser.dic.AbstractDicParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WeblioEnJaDicParser extends AbstractDicParser {

	@Override
	public Vocabulary parse(Vocabulary voc, String html) throws ParseException {
		Document doc = Jsoup.parse(html);
		// Captured before any setter runs so the else branch below can put it back as headword,
		// replacing a headword parsed from the page.
		String originText = voc.getWord();
		
		String word = parseWord(doc);
		// parseWord returns "" on any failure, so an empty result leaves the headword untouched.
		if( !word.equals("") ) {
			voc.setHeadword(word);
		}
		
		Map<String, String> phoneticSymbols = parsePhoneticSymbols(doc);
		if( phoneticSymbols.size() > 0 ) {
			// Serialized as a JSON object such as {"US":"a","UK":"b"}; the map is a HashMap, so
			// key order is not fixed.
			String json =  new Gson().toJson(phoneticSymbols);
			voc.setPronunciation(json);
		}
		
		Map<String, String> definitions = parseDefinitions(doc);
		if( definitions.size() > 0 ) {
			StringBuilder sb = new StringBuilder();
			Iterator<String> keys = definitions.keySet().iterator();
			while(keys.hasNext()) {
				String pos = keys.next();
				String def = definitions.get(pos).trim();
				// An empty part-of-speech key adds no brackets; a key "noun" with value "a book"
				// gives "[noun]a book", and entries are joined by single spaces.
				if( !pos.equals("") ) {
					sb.append("[").append(pos).append("]");
				}
				sb.append(def);
				sb.append(" ");
			}
			voc.setDefinition(sb.toString().trim());
			
			// The per-part-of-speech map is also kept as an attribute so callers need not split
			// the joined text.
			voc.setAttribute("definitions", definitions);
		} else {
			voc.setHeadword(originText);
		}
		
		return voc;
	}
	
	@Override
	protected String parseWord(Document doc) {
		String word = "";
		
		try {
			// If any step finds nothing, first() yields null and the next call throws a
			// NullPointerException, which the catch turns into an empty word.
			Elements divContent = doc.select("#content");
			Element divDivision2 = divContent.select("div.division2").first();
			Element divSubDivision = divDivision2.select("div.subDivision").first();
			
			Element h3 = divSubDivision.select("h3.ttl1").first();
			word = h3.text().trim();
			System.out.println("word = " + word);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return word;
	}
	
	@Override
	protected Map<String, String> parsePhoneticSymbols(Document doc) {
		Map<String, String> map = new HashMap<String, String>();
		
		try {
			Elements divContent = doc.select("#content");
			Element divDivision2 = divContent.select("div.division2").first();
			Element divSubDivision = divDivision2.select("div.subDivision").first();
			
			// The first b.KejjeHt inside div.Kejje holds the pronunciation; slashes around it are
			// removed.
			Element b = divSubDivision.select("div.Kejje").select("b.KejjeHt").first();
			String text = b.text().trim().replaceAll("/", "");
			
			// a full-width bar separates the US and UK pronunciations
			String[] texts = text.split("｜");
			// One part is stored under "US-UK", and two parts are split, so "a｜b" gives US "a" and
			// UK "b"; three or more parts store nothing.
			if( texts.length == 1 ) {
				map.put("US-UK", text);
			} else if( texts.length == 2 ) {
				map.put("US", texts[0]);
				map.put("UK", texts[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println("phoneticSymbol = " + map);
		return map;
	}

	private String parsePartOfSpeech(Document doc) {
		String pos = "";
		
		try {
			Elements divContent = doc.select("#content");
			Element divDivision2 = divContent.select("div.division2").first();
			Element divSubDivision = divDivision2.select("div.subDivision").first();
			// Kejje is checked before Hypej, the same order parseDefinitions uses, so the part of
			// speech comes from the section the definitions are read from; for Liscj or Kkkge
			// pages it stays "".
			if( divSubDivision.select("div.Kejje") != null && !divSubDivision.select("div.Kejje").isEmpty() ) {
				Element dt = divSubDivision.select("div.Kejje").select("dt").first();
				pos = dt.select("h4.ttl2").select("span.txtBox1").text().trim();
			} else if( divSubDivision.select("div.Hypej") != null && !divSubDivision.select("div.Hypej").isEmpty() ) {
				pos = divSubDivision.select("div.Hypej").select("h4.ttl2").select("span.txtBox1").text().trim();
			} else {
				pos = "";
			}
			
			// strip the 【】 brackets around the part of speech
			pos = pos.replaceAll("【", "").replaceAll("】", "");
			System.out.println("partOfSpeech = " + pos);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return pos;
	}
	
	@Override
	protected Map<String, String> parseDefinitions(Document doc) {
		// Insertion-ordered, though this method stores at most one entry.
		Map<String, String> map = new LinkedHashMap<String, String>();
		
		try {
			Elements divContent = doc.select("#content");
			Element divDivision2 = divContent.select("div.division2").first();
			Element divSubDivision = divDivision2.select("div.subDivision").first();
			
			StringBuilder value = new StringBuilder();
			
			// The four section kinds are tried in the order Kejje, Hypej, Liscj, Kkkge, and only
			// the first one present is read.
			if( divSubDivision.select("div.Kejje") != null &&
					!divSubDivision.select("div.Kejje").isEmpty() ) {
				Elements dtElements = divSubDivision.select("div.Kejje > dt");
				for (int i = 0; i < dtElements.size(); i++) {
					Element dt = dtElements.get(i);
					String defText = dt.text().trim();
					// drop the leading sense number
					if( dt.select("span.txtBox1") != null && 
							!dt.select("span.txtBox1").isEmpty() ) { 
						String numText = dt.select("span.txtBox1").text().trim();
						// numText is the text of every span.txtBox1 in the dt, so a dt reading "1
						// a book" with txtBox1 "1" becomes " a book"; the inner spaces survive
						// into the joined value.
						if( defText.startsWith(numText) ) {
							defText = defText.substring(numText.length());
						}
					}
					value.append(defText);
					value.append(" ");
				}
			} else if( divSubDivision.select("div.Hypej") != null && 
					!divSubDivision.select("div.Hypej").isEmpty() ) {
				Elements dtElements = divSubDivision.select("div.Hypej > dt");
				for (int i = 0; i < dtElements.size(); i++) {
					Element dt = dtElements.get(i);
					// Only Hypej entries that contain a cross-reference link are kept.
					if( dt.select("a.linkCross") != null && 
							!dt.select("a.linkCross").isEmpty() ) 
					{
						value.append(dt.text());
						value.append(" ");
					}
				}
			} else if( divSubDivision.select("div.Liscj") != null && 
					!divSubDivision.select("div.Liscj").isEmpty() ) {
				value.append(divSubDivision.select("div.Liscj").select("div.definition").text().trim());
			} else if( divSubDivision.select("div.Kkkge") != null && 
					!divSubDivision.select("div.Kkkge").isEmpty() ) {
				value.append(divSubDivision.select("div.Kkkge").text().trim());
			}
			String def = value.toString().trim();
			// The key comes from parsePartOfSpeech, which walks the document again. The entry is
			// stored even when def is empty, so once this line is reached parse sees one
			// definition.
			map.put(parsePartOfSpeech(doc), def);
			System.out.println("definitions = " + map);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return map;
	}

}
