/*
 * Reads pronunciations and the translation table from an English-Chinese dictionary page into a
 * Vocabulary. parse stores pronunciations as Gson JSON keyed by region. It copies the single
 * definition entry into the definition text and the "definitions" attribute. It does not call
 * parseWord and does not change the word or headword.
 */
package com.torvodor.reader.parser.dic.iciba.v2;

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

public class IcibaEnZhDicParser extends AbstractDicParser
{
	
	@Override
	public Vocabulary parse(Vocabulary vocabulary, String html)
			throws ParseException
	{
		Document doc = Jsoup.parse(html);
		
		Map<String, String> phoneticSymbol = parsePhoneticSymbols(doc);
		if (phoneticSymbol.size() > 0)
		{
			Gson gson = new Gson();
			vocabulary.setPronunciation(gson.toJson(phoneticSymbol));
		}
		
		Map<String, String> definitions = parseDefinitions(doc);
		if (definitions.size() > 0)
		{
			StringBuilder sb = new StringBuilder();
			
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
		
		return vocabulary;
	}
	
	@Override
	protected Map<String, String> parsePhoneticSymbols(Document doc)
	{
		Map<String, String> phoneticSymbol = new HashMap<String, String>();
		
		try
		{
			String ps = doc.select("div.word-voice").select("span.English").eq(0)
					.text()
					.trim();
			// The region comes from the text's 英 or 美 prefix, not from the span class, so a
			// span.English labelled 美 is stored as US; the labels and brackets are then removed
			// and the result trimmed.
			String region = ps.startsWith("英") ? "UK" : ps.startsWith("美") ? "US" : null;
			ps = ps.replaceAll("美", "").replaceAll("英", "").replaceAll("\\[", "")
					.replaceAll("]", "")
					.trim();
			if (region != null)
				phoneticSymbol.put(region, ps);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			// If both spans resolve to the same region, this second value replaces the first.
			String ps = doc.select("div.word-voice").select("span.American").eq(0)
					.text()
					.trim();
			String region = ps.startsWith("英") ? "UK" : ps.startsWith("美") ? "US" : null;
			ps = ps.replaceAll("美", "").replaceAll("英", "").replaceAll("\\[", "")
					.replaceAll("]", "")
					.trim();
			if (region != null)
				phoneticSymbol.put(region, ps);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		System.out.println("phoneticSymbol = " + phoneticSymbol);
		return phoneticSymbol;
	}
	
	@Override
	protected Map<String, String> parseDefinitions(Document doc)
	{
		Map<String, String> definition = new LinkedHashMap<String, String>();
		
		try
		{
			// eq(0).text() on a missing table gives "", so the map still holds one entry under the
			// empty key and parse then sets an empty definition.
			String paraphrases = doc.select("table.word-translate").eq(0).text()
					.trim();
			definition.put("", paraphrases);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		System.out.println("definitions = " + definition);
		return definition;
	}

	@Override
	protected String parseWord(Document doc)
	{
		// Returns "" for every page, so no word is read from this layout.
		return "";
	}
}
