/*
 * Contract for turning a SmartDocument's HTML into its parsed, tagged form.
 */
package com.torvodor.reader.parser.doc;

import com.torvodor.reader.model.SmartDocument;
import com.torvodor.reader.parser.ParseException;

public interface DocParser {
    public SmartDocument parse(SmartDocument doc) throws ParseException ;
}
