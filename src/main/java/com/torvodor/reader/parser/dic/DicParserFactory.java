/*
 * Maps a dictionary id string to a new parser instance by testing it against fixed ids in order,
 * returning null when none match.
 */
package com.torvodor.reader.parser.dic;

public class DicParserFactory {

	/**
	 * A null id throws NullPointerException at the first equals call. Four iciba ids share one
	 * parser class, and both zh-CN-ko-naver and zh-TW-ko-naver get NaverZhCnKoDicParser.
	 */
	public static DicParser getParser(String dictionaryId) {

		DicParser dicParser = null;
		// Order matters: en-en-wordreference is tested before the contains("wordreference")
		// branch, so it keeps its own parser, while any other id containing wordreference gets the
		// general one.
		if (dictionaryId.equals("en-ko-naver"))
			dicParser = new com.torvodor.reader.parser.dic.naver.v2.NaverEnKoDicParser();
		else if (dictionaryId.equals("en-ja-weblio"))
			dicParser = new com.torvodor.reader.parser.dic.weblio.v1.WeblioEnJaDicParser();
		else if (dictionaryId.equals("en-zh-CN-iciba") || dictionaryId.equals("en-zh-TW-iciba")
				|| dictionaryId.equals("en-zh-HK-iciba") || dictionaryId.equals("en-zh-iciba"))
			dicParser = new com.torvodor.reader.parser.dic.iciba.v2.IcibaEnZhDicParser();
		else if (dictionaryId.equals("en-zh-TW-cambridge"))
			dicParser = new com.torvodor.reader.parser.dic.cambridge.v1.CambridgeDicParser();
		else if (dictionaryId.equals("en-en-wordreference"))
			dicParser = new com.torvodor.reader.parser.dic.wordreference.v1.WordReferenceEnEnDicParser();
		else if (dictionaryId.contains("wordreference"))
			dicParser = new com.torvodor.reader.parser.dic.wordreference.v1.WordReferenceDicParser();
		else if (dictionaryId.equals("zh-CN-ko-naver"))
			dicParser = new com.torvodor.reader.parser.dic.naver.v2.NaverZhCnKoDicParser();
		else if (dictionaryId.equals("zh-TW-ko-naver"))
			dicParser = new com.torvodor.reader.parser.dic.naver.v2.NaverZhCnKoDicParser();
		else if (dictionaryId.equals("ja-ko-naver"))
			dicParser = new com.torvodor.reader.parser.dic.naver.v1.NaverJaKoDicParser();
		else if (dictionaryId.equals("google-translate"))
			dicParser = new com.torvodor.reader.parser.dic.google.v1.GoogleTranslateDicParser();

		// Null for any id not matched above, so callers must check it before calling parse.
		return dicParser;
	}
}
