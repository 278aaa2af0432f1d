/*
 * Extracts a word, its transliteration and its translations from a translation web page and writes
 * them into a Vocabulary. parse calls parseWord first, which also records the word in mWord, then
 * reads the pronunciation and the definitions map. parseDefinitions returns the main translation
 * under the key "default", then one entry per part of speech in page order. parse writes the
 * default text first without a label, then each part of speech as "[pos]terms".
 */
package com.torvodor.reader.parser.dic.google.v1;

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

public class GoogleTranslateDicParser extends AbstractDicParser
{
	/**
	 * Overwritten by every parseWord call; parse reads it after parseDefinitions, so it holds the
	 * word of the document being parsed.
	 */
	private String mWord = "";
	
	@Override
	public Vocabulary parse(Vocabulary vocabulary, String html)
			throws ParseException
	{
		Document doc = Jsoup.parse(html);
		String originWord = vocabulary.getWord();
		
		String word = parseWord(doc);
		if (!word.equals("")) vocabulary.setHeadword(word);
		
		Map<String, String> phoneticSymbol = parsePhoneticSymbols(doc);
		if (phoneticSymbol.size() > 0)
		{
			Gson gson = new Gson();
			vocabulary.setPronunciation(gson.toJson(phoneticSymbol));
		}
		
		Map<String, String> definitions = parseDefinitions(doc);
		StringBuilder sb = new StringBuilder();
		
		// Appended before the loop so the main translation leads the text whatever the map order.
		if (definitions.containsKey("default"))
			sb.append(definitions.get("default")).append(" ");
		
		if (definitions.size() > 0)
		{
			Iterator<Entry<String, String>> it = definitions.entrySet()
					.iterator();
			while (it.hasNext())
			{
				Entry<String, String> entry = it.next();
				String def = entry.getKey();
				String desc = entry.getValue().trim();
				
				// Already appended above, so it is skipped here to avoid writing it twice.
				if (def.equals("default"))
					continue;
				
				if (!def.equals(""))
				{
					sb.append("[").append(def).append("]");
				}
				sb.append(desc).append(" ");
			}
			// With "default" mapped to "walk" and "verb" to "walk, stroll", the definition becomes
			// "walk [verb]walk, stroll".
			vocabulary.setDefinition(sb.toString().trim());
			vocabulary.setAttribute("definitions", definitions);
			
			if (!mWord.equals(""))
				vocabulary.setHeadword(mWord);
		}
		else
		{
			// No translations were found, so the headword falls back to the word the caller
			// supplied.
			vocabulary.setHeadword(originWord);
		}
		
		return vocabulary;
	}
	
	@Override
	protected String parseWord(Document doc)
	{
		String word = "";
		try
		{
			// Any missing step makes first() return null; the NullPointerException is caught,
			// leaving word and mWord empty.
			Element element = doc
					.select("div.page").first()
					.select("div.source-input")
					.select("#input-wrap")
					.select("textarea").first();
			word = element.text().trim();
			Log.d(getClass().getSimpleName(), "word = " + word);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		mWord = word;
		return word;
	}
	
	@Override
	protected Map<String, String> parsePhoneticSymbols(Document doc)
	{
		Map<String, String> phoneticSymbol = new HashMap<String, String>();
		
		try
		{
			// Only one transliteration is read, stored under "US-UK" when non-empty.
			Element element = doc
					.select("div.page").first()
					.select("div.source-input")
					.select("div.transliteration-source").first();
			if (element == null)
				return phoneticSymbol;
			String symbol = element.text().trim();
			if (!symbol.equals(""))
				phoneticSymbol.put("US-UK", symbol);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		Log.d(getClass().getSimpleName(), "phoneticSymbol = "
				+ phoneticSymbol);
		return phoneticSymbol;
	}
	
	@Override
	protected Map<String, String> parseDefinitions(Document doc)
	{
		Map<String, String> definitions = new LinkedHashMap<String, String>();
		
		Elements elements;
		String mainDefinition = "";
		
		try
		{
			elements = doc
					.select("div.page").first()
					.select("div.cllist")
					.select("div.result-dict-wrapper");
			if (elements == null)
				return definitions;
			// With no result wrapper the map stays empty and parse restores the caller's word.
			if (elements.isEmpty())
				return definitions;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return definitions;
		}
		
		try
		{
			// Only the first translation text is taken; a failure here leaves mainDefinition empty
			// but still lets the dictionary section be read below.
			mainDefinition = elements
					.select("div.result").select("div.text-wrap").select("div.translation").first().text().trim();
			if (!mainDefinition.equals(""))
			{
				definitions.put("default", mainDefinition);
				Log.d(getClass().getSimpleName(), "default definition = " + mainDefinition);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			Elements defs = elements
					.select("div.dictionary").select("div.pos");
			for (int i = 0; i < defs.size(); i++)
			{
				Element element = defs.get(i);
				// ownText takes only the text directly inside the pos element, leaving out the
				// text of its term children.
				String pos = element.ownText();
				
				StringBuilder sb = new StringBuilder();
				Elements termElements = element
						.select("div.term");
				for (int j = 0; j < termElements.size(); j++)
				{
					Element el = termElements.get(j);
					String term = el.text().trim();
					
					if (!term.equals(""))
					{
						if (sb.length() > 0)
							sb.append(", ");
						sb.append(term);
						
						// When a part of speech has exactly one term equal, ignoring case, to the
						// main translation, the "default" entry is dropped; main "walk" with a
						// verb holding only "Walk" leaves just the verb entry.
						if (mainDefinition.equalsIgnoreCase(term)
								&& termElements.size() == 1)
						{
							definitions.remove("default");
						}
					}
				}
				// A later part of speech with the same label replaces the earlier value but keeps
				// its original position in the LinkedHashMap.
				if (sb.length() > 0)
					definitions.put(pos, sb.toString());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		Log.d(getClass().getSimpleName(), "definitions = " + definitions);
		return definitions;
	}
}
