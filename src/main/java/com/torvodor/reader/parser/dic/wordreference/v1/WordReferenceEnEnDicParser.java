/*
 * Adapts the WordReference parser to English–English pages. It keeps the inherited parse and
 * replaces the three extraction steps with lookups under #centercolumn, #article, div.superentry
 * and div.entry. parseWord still records mWord, while the active parseDefinitions ignores it,
 * groups numbered senses by grammatical category and stores one entry per category.
 * __parseDefinitions reads an older div.entryRH layout and is not called by the other methods
 * here.
 */
package com.torvodor.reader.parser.dic.wordreference.v1;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WordReferenceEnEnDicParser extends WordReferenceDicParser
{

	@Override
	protected String parseWord(Document doc) {
		String word = "";
		
		try {
			// 【見出し語】
			Elements divCenter = doc.select("#centercolumn");
			Elements divArticle = divCenter.select("#article");
			Elements divSuperentry = divArticle.select("div.superentry");
			// The first strong.hw in any entry's headword block is taken; when it is missing the
			// method returns early, skipping the mWord assignment, so mWord keeps its earlier
			// value.
			Element divHeader = divSuperentry.select("div.entry").select("span.hwblk").select("strong.hw").first();
			if( divHeader == null ) {
				return "";
			}
			
			word = divHeader.text().trim();
			Log.d(getClass().getSimpleName(), "*** word = " + word);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        mWord = word;
		
		return word;
	}
	
	@Override
	protected Map<String, String> parsePhoneticSymbols(Document doc) {
		Map<String, String> map = new HashMap<String, String>();
		
		try {
			// 【発音記号】
			Elements divCenter = doc.select("#centercolumn");
			Elements divArticle = divCenter.select("#article");
			Elements divSuperentry = divArticle.select("div.superentry");
			// Only the first span.pron is read, with its slashes removed, and it is always stored
			// under "UK".
			Element pron = divSuperentry.select("div.entry").select("span.hwblk").select("span.prongrp").select("span.pron").first();
			if( pron == null ) {
				return map;
			}
			
			// UK
			String phoneticSymbol = pron.text().trim().replaceAll("/", "");
			if( !phoneticSymbol.equals("") ) {
				map.put("UK", phoneticSymbol);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.d(getClass().getSimpleName(), "*** phoneticSymbol = " + map);
		return map;
	}
	
	@Deprecated
	protected Map<String, String> __parseDefinitions(Document doc) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		
		try {
		    Element divEntryRH = doc.select("div.entryRH").first();
		    Elements rhEmpos = divEntryRH.select("span.rh_empos");
		    // Each part-of-speech span is paired by index with the ol that directly follows a
		    // span.rh_empos. If there are fewer lists than spans, get(i) throws and the outer
		    // catch ends the scan with the map as filled so far.
		    Elements rhOl = divEntryRH.select("span.rh_empos + ol");
		    for (int i = 0; i < rhEmpos.size(); i++) {
		        Element span = rhEmpos.get(i);
		        StringBuilder sb = new StringBuilder();
		        Elements lis = rhOl.get(i).select("li");
		        for (int j = 0; j < lis.size(); j++) {
		            try {
    		            Element li = lis.get(j);
    		            if( li == null ) {
    		                continue;
    		            }
                        
    		            Elements rhDef = li.select("span.rh_def");
                        if( rhDef == null || rhDef.isEmpty() ) {
                            continue;
                        }
                        
                        // remove examples
                        Elements tempDef = rhDef.clone();
                        tempDef.select("span.rh_ex").remove();
                        
    		            // Numbering follows the li index, so skipped items leave gaps such as "1.
    		            // a 3. c".
    		            sb.append((j + 1) + ". " + tempDef.text());
                        sb.append(" ");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
		        }
		        // ownText takes only the span's direct text, not text inside its child elements.
		        String pos = span.ownText();
		        String def = sb.toString().trim();
                if( !def.equals("") ) {
                    map.put(pos, def);
                }
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		return map;
	}
	
	@Override
	protected Map<String, String> parseDefinitions(Document doc) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		
		try {
			// 【定義】
			Elements divArticle = doc.select("#centercolumn").select("#article");
			// Only the first div.entry is read; when there is none, first() yields null, the
			// exception is caught and the map stays empty.
			Elements gramcats = divArticle.select("div.superentry").select("div.entry").first().select("span.gramcat");
			
            for (int i = 0; i < gramcats.size(); i++) {
                Element gramcat = gramcats.get(i);
                
                // A category without span.subjarea is skipped, and the loop goes on with the
                // next category.
                Element subjarea = gramcat.select("span.subjarea").first();
                if( subjarea == null ) {
                    continue;
                }
                String pos = subjarea.text().trim();
                
                StringBuilder value = new StringBuilder();
                Elements senses = gramcat.select("ol.senses").select("li.sense");
                for (int j = 0; j < senses.size(); j++) {
                    Element sense = senses.get(j);
                    // 意味定義
                    String definition = sense.select("span.definition").text().trim();
                    if( !definition.equals("") ) {
                        // The number comes from the sense index, so a sense with an empty
                        // definition leaves a gap, as in "1. a 3. c".
                        value.append(j + 1);
                        value.append(". ");
                        value.append(definition);
                        value.append(" ");
                    }
                }
                
                // POS
                String tempPOS = pos.replaceAll("informal", "").trim();
                
                // DEFINITION
                if( !tempPOS.equals("") && !value.toString().trim().equals("")) {
                    // A repeated key replaces the earlier value but keeps its first position in
                    // the LinkedHashMap.
                    map.put(tempPOS, value.toString().trim());
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.d(getClass().getSimpleName(), "*** definitions = " + map);
		return map;
	}


}
