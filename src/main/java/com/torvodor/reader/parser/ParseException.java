/*
 * Checked parse failure that extends IOException. The cause-only constructor calls initCause after
 * the no-argument super call, so its message stays null.
 */
package com.torvodor.reader.parser;

import java.io.IOException;

public class ParseException extends IOException {

    private static final long serialVersionUID = 0;

    public ParseException() {
        super();
    }

    public ParseException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
    public ParseException(String message) {
        super(message);
    }

    public ParseException(Throwable cause) {
        initCause(cause);
    }

}
