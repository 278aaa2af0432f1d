/*
 * Takes a Vocabulary and a dictionary page's HTML source and returns a Vocabulary, signalling
 * failure with ParseException.
 */
package com.torvodor.reader.parser.dic;

import com.torvodor.reader.model.Vocabulary;
import com.torvodor.reader.parser.ParseException;

public interface DicParser {

	Vocabulary parse(Vocabulary vocabulary, String dicHtmlSource)
			throws ParseException;
	
}
