/*
 * Reads a WordReference bilingual result page into a Vocabulary with the same flow as the other
 * dictionary parsers: parse gets the headword, the pronunciation and the definitions, and keeps
 * only non-empty results. parseWord stores the headword in the mWord field. parseDefinitions
 * compares each row's source word against mWord and may replace it, so within parse the headword
 * step has to come first. mWord stays on the instance between calls, and subclasses override the
 * three extraction steps while reusing parse.
 */
package com.torvodor.reader.parser.dic.wordreference.v1;

import android.util.Log;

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

public class WordReferenceDicParser extends AbstractDicParser
{
    /**
     * Holds the last headword seen by parseWord, or the first differing source word found by
     * parseDefinitions; it is shared by the extraction steps and by subclasses.
     */
    protected String mWord = "";

	@Override
	public Vocabulary parse(Vocabulary voc, String html) throws ParseException
	{
		Document doc = Jsoup.parse(html);
		// Saved up front so it can be restored as headword when the page yields no definitions.
		String originText = voc.getWord();
		
		String word = parseWord(doc);
		if( !word.equals("") ) {
			voc.setHeadword(word);
		}
		
		Map<String, String> phoneticSymbols = parsePhoneticSymbols(doc);
		if( phoneticSymbols.size() > 0 ) {
			String json =  new Gson().toJson(phoneticSymbols);
			voc.setPronunciation(json);
		}
		
		Map<String, String> definitions = parseDefinitions(doc);
		// Each key is a part of speech and each value may hold several translations joined by " /
		// ", so the result reads like "[n]a / b [v]c".
		if( definitions.size() > 0 ) {
			StringBuilder sb = new StringBuilder();
			Iterator<String> keys = definitions.keySet().iterator();
			while(keys.hasNext()) {
				String pos = keys.next();
				String def = definitions.get(pos).trim();
				if( !pos.equals("") ) {
					sb.append("[").append(pos).append("]");
				}
				sb.append(def);
				sb.append(" ");
			}
			voc.setDefinition(sb.toString().trim());
			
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
			// 【見出し語】
			// <div id="centercolumn">
			//   <div id="articleHead">
			//     <h3 class="headerWord">
			Elements divCenterColumn = doc.select("#centercolumn");
			// The headword is the first h3.headerWord under #articleHead inside #centercolumn;
			// when it is absent, h3 is null and the exception handler leaves word as "".
			Elements divArticleHead = divCenterColumn.select("#articleHead");
			
			Element h3 = divArticleHead.select("h3.headerWord").first();
			word = h3.text().trim();
			Log.d(getClass().getSimpleName(), "*** word = " + word);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        // Assigned even when parsing failed, so mWord becomes "" rather than keeping the previous
        // page's word.
        mWord = word;
		
		return word;
	}
	
	@Override
	protected Map<String, String> parsePhoneticSymbols(Document doc) {
		Map<String, String> map = new HashMap<String, String>();
		
		try {
			// 【発音記号】
			Elements divCenterColumn = doc.select("#centercolumn");
			Elements divArticleHead = divCenterColumn.select("#articleHead");

			Element pronounce = divArticleHead.select("#pronWR").first();
			// A missing #pronWR returns at once, so nothing is logged for that case.
			if( pronounce == null ) {
				return map;
			}

			String text = pronounce.text().trim().replaceAll("/", "");
			if( !text.equals("") ) {
				// Only a "US" key is ever stored by this parser.
				map.put("US", text);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.d(getClass().getSimpleName(), "*** phoneticSymbol = " + map);
		return map;
	}
	
	@Override
	protected Map<String, String> parseDefinitions(Document doc) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		
		try {
			Elements articleWRD = doc.select("#articleWRD");
			// Without a table.WRD, table is null, the loop never runs, and an empty map is
			// returned.
			Element table = articleWRD.select("table.WRD").first();
			Elements trElements = table.select("tr");
			
        	// pos carries over between rows, so a translation row without td.FrWrd is filed under
        	// the part of speech of the last row that had one.
        	String pos = "";
            boolean fetchedFromText = false;
			for (int i = 0; i < trElements.size(); i++) {
				Element tr = trElements.get(i);
				// Section header rows are skipped, except the one titled "Additional
				// Translations", which ends the scan; only rows before it are read.
				if( tr.attr("class").equalsIgnoreCase("wrtopsection")  ) {
					// stop once the additional translations section starts
					if( !tr.select("td").attr("title").equalsIgnoreCase("Principal Translations")
							&& tr.select("td").attr("title").equalsIgnoreCase("Additional Translations") ) {
						break;
					}
				} else if( tr.hasAttr("id") && tr.hasAttr("class") ) {
	                // from text
	                if( tr.select("td.FrWrd") != null && !tr.select("td.FrWrd").isEmpty() ) {
	                    String word = tr.select("td.FrWrd").select("strong").first().text().trim();
	                    Log.d(WordReferenceDicParser.class.getSimpleName(), "*** word[" + (i + 1) + "] = " + word);
	                    
	                    // headword(text search)
	                    if( !fetchedFromText && !mWord.equals(word) && !word.equals("") ) {
	                        mWord = word;
	                        fetchedFromText = true;
	                    }
	                    
	                    // The regex cuts the inner HTML from the first <span, <em or <a to the
	                    // end, when that rest sits on one line, so "n <span>x</span>" becomes "n".
	                    // A row lacking em.POS2 throws here and ends the whole loop, keeping the
	                    // entries already stored.
	                    pos = tr.select("td.FrWrd").select("em.POS2").first().clone().html().replaceAll("(<span|<em|<a).*$", "").trim();
	                    Log.d(WordReferenceDicParser.class.getSimpleName(), "*** pos = " + pos);
	                }
					// from 意味小分類
					String dsense;
					if( tr.select("span.dsense") != null && !tr.select("span.dsense").isEmpty() ) {
						dsense = tr.select("span.dsense").first().text().trim();
					} else {
						dsense = "";
					}
					
					if( tr.select("td.ToWrd") != null && !tr.select("td.ToWrd").isEmpty() ) {
						String definition = tr.select("td.ToWrd").first().clone().html().replaceAll("(<span|<em|<a).*$", "").trim();
						if( !dsense.equals("") && !definition.equals("") ) {
							// The sense text is prefixed with no separator, so "(x)" and "word"
							// give "(x)word".
							definition = dsense + definition;
						}
						Log.d(WordReferenceDicParser.class.getSimpleName(), "*** definition = " + definition);
						
	                    // Translations under the same part of speech are joined, so "a" then "b"
	                    // become "a / b"; empty translations are never stored or appended.
	                    if( map.containsKey(pos) ) {
	                        String def = map.get(pos);
	                        if( !definition.equals("") ) {
	                            map.put(pos, (def + " / " + definition));
	                        }
	                    } else {
			                if( !definition.equals("") ) {
	                            map.put(pos, definition);
	                        }
	                    }
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.d(getClass().getSimpleName(), "*** definitions = " + map);
		return map;
	}
	
}
