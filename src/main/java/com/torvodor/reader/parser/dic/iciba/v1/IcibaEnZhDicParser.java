/*
 * Reads pronunciations and part-of-speech definitions from an English-Chinese dictionary page into
 * a Vocabulary. parse stores the pronunciation as Gson JSON keyed by region and joins the
 * definitions map into one "[pos]meaning" string. parseWord returns "" and parse does not call it,
 * so the word is left as supplied.
 */
package com.torvodor.reader.parser.dic.iciba.v1;

import com.google.gson.Gson;
import com.torvodor.reader.model.Vocabulary;
import com.torvodor.reader.parser.ParseException;
import com.torvodor.reader.parser.dic.AbstractDicParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class IcibaEnZhDicParser extends AbstractDicParser
{
	
	@Override
	public Vocabulary parse(Vocabulary vocabulary, String html)
			throws ParseException
	{
		Document doc = Jsoup.parse(html);
		String originWord = vocabulary.getWord();
		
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
		else
		{
			// Without definitions the headword is set to the word the caller supplied.
			vocabulary.setHeadword(originWord);
		}
		
		return vocabulary;
	}
	
	@Override
	protected Map<String, String> parsePhoneticSymbols(Document doc)
	{
		Map<String, String> phoneticSymbol = new HashMap<String, String>();
		
		try
		{
			// eq(0) on an empty selection gives empty text, which matches neither prefix, so
			// nothing is stored and no exception is needed.
			String ps = doc.select("div.speaker").select("small").eq(0)
					.text()
					.trim();
			// The leading 英 or 美 character decides the region; both characters and the square
			// brackets are then removed, leaving the phonetic text.
			String region = ps.startsWith("英") ? "UK" : ps.startsWith("美") ? "US" : null;
			ps = ps.replaceAll("美", "").replaceAll("英", "").replaceAll("\\[", "")
					.replaceAll("]", "");
			if (region != null)
				phoneticSymbol.put(region, ps);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			// The second label may carry the same region as the first, in which case its value
			// replaces the first one.
			String ps = doc.select("div.speaker").select("small").eq(1)
					.text()
					.trim();
			String region = ps.startsWith("英") ? "UK" : ps.startsWith("美") ? "US" : null;
			ps = ps.replaceAll("美", "").replaceAll("英", "").replaceAll("\\[", "")
					.replaceAll("]", "");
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
		
		// Splits a leading tag made of letters and a dot from the meaning: "n. apple" gives key
		// "n." and value " apple", which parse trims.
		String patternString = "^([a-zA-Z]+\\.)(.*)";
		Pattern pattern = Pattern.compile(patternString);
		
		try
		{
			Elements paraphrases = doc.select("p.paraphrase");
			for (int i = 0; i < paraphrases.size(); i++)
			{
				String prop = "";
				String value = "";
				
				Element element = paraphrases.get(i);
				String content = element.text().trim();
				
				Matcher matcher = pattern.matcher(content);
				if (matcher.find())
				{
					prop = matcher.group(1);
					value = matcher.group(2);
				}
				else
				{
					// With no tag the whole text is both key and value, so parse writes it as
					// "[text]text".
					prop = content;
					value = content;
				}
				
				// A repeated tag replaces the earlier meaning while keeping its first position.
				definition.put(prop, value);
			}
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
		return "";
	}
}
