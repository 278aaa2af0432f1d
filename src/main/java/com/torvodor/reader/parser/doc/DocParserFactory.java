/*
 * Hands out a DocParser for a language and passes through whichever dictionaries the caller
 * supplies; every overload builds a DefaultDocParser, whatever the language.
 */
package com.torvodor.reader.parser.doc;

import com.torvodor.reader.lib.nlp.RegexDictionary;

public class DocParserFactory {

    /**
     * lang must not be null, because equals is called on it before a branch is chosen.
     */
    public static DocParser getParser(String lang) {

        return (lang.equals("something")) ? new DefaultDocParser() : new DefaultDocParser();
    }

    public static DocParser getParser(String lang, RegexDictionary dic) {

        return (lang.equals("something")) ? new DefaultDocParser(dic) : new DefaultDocParser(dic);
    }

    public static DocParser getParser(String lang, RegexDictionary idiomDic, RegexDictionary stopwordDic) {

        return (lang.equals("something")) ? new DefaultDocParser(idiomDic, stopwordDic) : new DefaultDocParser(idiomDic, stopwordDic);
    }
}
