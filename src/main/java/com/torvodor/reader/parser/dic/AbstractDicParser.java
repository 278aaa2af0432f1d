/*
 * Base for dictionary parsers that splits the work into extracting the word, the phonetic symbols
 * and the definitions from a jsoup Document. parse stays abstract, so each subclass builds the
 * Document from the HTML source and fills the Vocabulary itself.
 */
package com.torvodor.reader.parser.dic;

import com.torvodor.reader.model.Vocabulary;
import com.torvodor.reader.parser.ParseException;

import java.util.Map;

import org.jsoup.nodes.Document;

public abstract class AbstractDicParser implements DicParser {

	@Override
	public abstract Vocabulary parse(Vocabulary vocabulary, String dicHtmlSource) throws ParseException;

	protected abstract String parseWord(Document document);

	protected abstract Map<String, String> parsePhoneticSymbols(Document document);

	protected abstract Map<String, String> parseDefinitions(Document document);

}
