/*
 * Turns a dictionary HTML page into Vocabulary fields using jsoup CSS selectors. parse runs
 * parseWord, parsePhoneticSymbols and parseDefinitions on one parsed Document. Each helper catches
 * its own exceptions and falls back to an empty string or map, so a missing element does not abort
 * parse. Pronunciations are stored as a Gson JSON object keyed by region. Definitions are
 * flattened into one string and also kept as the map in the "definitions" attribute.
 */
package com.torvodor.reader.parser.dic.cambridge.v1;

import android.util.Log;

import com.google.gson.Gson;
import com.torvodor.reader.model.Vocabulary;
import com.torvodor.reader.parser.ParseException;
import com.torvodor.reader.parser.dic.AbstractDicParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CambridgeDicParser extends AbstractDicParser
{
	@Override
	public Vocabulary parse(Vocabulary vocabulary, String html)
			throws ParseException
	{
		Document doc = Jsoup.parse(html);
		String originWord = vocabulary.getWord();
		
		String word = parseWord(doc);
		// An empty result means no title was found, so the word passed in is kept.
		if (!word.equals("")) vocabulary.setWord(word);
		
		Map<String, String> phoneticSymbol = parsePhoneticSymbols(doc);
		if (phoneticSymbol.size() > 0)
		{
			Gson gson = new Gson();
			vocabulary.setPronunciation(gson.toJson(phoneticSymbol));
			Log.d(getClass().getSimpleName(), "*** phoneticSymbol *** = "
					+ phoneticSymbol);
		}
		
		Map<String, String> definitions = parseDefinitions(doc);
		if (definitions.size() > 0)
		{
			StringBuilder sb = new StringBuilder();
			
			// Each entry becomes "[key]value "; an empty key adds no bracket, which is the case
			// for the single entry parseDefinitions builds, so the definition is just the numbered
			// text.
			Iterator<Entry<String, String>> it = definitions.entrySet()
					.iterator();
			while (it.hasNext())
			{
				Entry<String, String> entry = it.next();
				String def = entry.getKey();
				String desc = entry.getValue().trim();
				
				if (!def.equals(""))
				{
					sb.append("[").append(def).append("]");
				}
				sb.append(desc).append(" ");
			}
			vocabulary.setDefinition(sb.toString().trim());
			vocabulary.setAttribute("definitions", definitions);
		}
		else
		{
			// Reached only when parseDefinitions threw before filling its map; the title word set
			// above is discarded and the caller's word restored.
			vocabulary.setWord(originWord);
		}
		
		return vocabulary;
	}
	
	@Override
	protected String parseWord(Document doc)
	{
		String word = "";
		try
		{
			Element element = doc
					.select("h2.di-title").first();
			word = element.text().trim();
			Log.d(getClass().getSimpleName(), "*** word = " + word);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return word;
	}
	
	@Override
	protected Map<String, String> parsePhoneticSymbols(Document doc)
	{
		Map<String, String> phoneticSymbol = new HashMap<String, String>();
		
		try
		{
			Elements elements = doc
					.select("span.pron");
			if (elements == null)
				return phoneticSymbol;

			for (int i = 0; i < elements.size(); i++)
			{
				Element element = elements.get(i);
				String symbol = element.text().trim().replaceAll("/", "");
				// One span means a single shared pronunciation; with two or more, index 0 is UK,
				// index 1 is US and later spans are ignored. Slashes are removed, so "/həˈləʊ/"
				// becomes "həˈləʊ".
				if (elements.size() == 1 && i == 0 && !symbol.equals(""))
				{
					phoneticSymbol.put("US-UK", symbol);
				}
				else if (elements.size() > 1 && i == 0 && !symbol.equals(""))
				{
					phoneticSymbol.put("UK", symbol);
				}
				else if (i == 1 && !symbol.equals(""))
				{
					phoneticSymbol.put("US", symbol);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		Log.d(getClass().getSimpleName(), "*** phoneticSymbol = "
				+ phoneticSymbol);
		return phoneticSymbol;
	}
	
	@Override
	protected Map<String, String> parseDefinitions(Document doc)
	{
		Map<String, String> definition = new LinkedHashMap<String, String>();
		try
		{
			Elements elements = doc
					.select("div.sense-block").first().select("span.sense-body > div.def-block");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < elements.size(); i++)
			{
				// A def block without span.trans is skipped, so the other blocks are still kept.
				Element trans = elements.get(i).select("span.def-body").select("span.trans").first();
				if (trans == null)
					continue;
				String desc = trans.text();
				// Numbering uses the block index, so a skipped block leaves a gap: with three
				// blocks where the second has no translation the text is "1. a 3. c ".
				if (elements.size() > 1)
					sb.append(i + 1).append(". ");
				sb.append(desc).append(" ");
			}
			// Stored under the empty key even when every block was skipped, so the map has one
			// entry whenever the selection succeeded.
			definition.put("", sb.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		Log.d(getClass().getSimpleName(), "*** definition = " + definition);
		return definition;
	}
}
