/*
 * Splits a URI's raw query into ordered name/value pairs and percent-decodes each name and value
 * separately. The URI overload creates the list and delegates to the Scanner overload, which
 * tokenizes on '&' and splits each token on '='.
 */
package com.torvodor.analytics.sdk.tools;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public class UrlHelper {
    static private final String PARAMETER_SEPARATOR = "&";
    static private final String NAME_VALUE_SEPARATOR = "=";

    public static List<Pair<String, String>> parse(URI uri, final String encoding ) {
        // A missing or empty query returns Collections.emptyList(), which cannot be added to;
        // otherwise a new ArrayList is filled.
        List<Pair<String, String>> result = Collections.emptyList();
        // The raw query keeps escapes such as %26, so an encoded '&' or '=' inside a value does
        // not disturb the split; decoding happens per part afterwards.
        final String query = uri.getRawQuery();
        if (query != null && query.length() > 0) {
            result = new ArrayList<Pair<String, String>>();
            parse(result, new Scanner(query), encoding);
        }
        return result;
    }

    /**
     * Appends to the caller's list, so that list must be mutable, and replaces the scanner's
     * delimiter with '&'.
     */
    public static void parse(final List<Pair<String, String>> parameters, final Scanner scanner, final String encoding ) {
        scanner.useDelimiter(PARAMETER_SEPARATOR);
        while (scanner.hasNext()) {
            final String[] nameValue = scanner.next().split(NAME_VALUE_SEPARATOR);
            // String.split drops trailing empty parts: "a=" and "a" give a null value and "=b" an
            // empty name, while "=" yields no parts and "a=b=c" three, and both of those throw.
            if (nameValue.length == 0 || nameValue.length > 2)
                throw new IllegalArgumentException("bad parameter");

            final String name = decode(nameValue[0], encoding);
            String value = null;
            if (nameValue.length == 2)
                value = decode(nameValue[1], encoding);
            parameters.add(new Pair<String, String>(name, value));
        }
    }

    private static String decode(final String content, final String encoding) {
        try {
            // A null encoding means UTF-8. URLDecoder also turns '+' into a space, and an unknown
            // charset name is rethrown as IllegalArgumentException.
            return URLDecoder.decode(content, encoding != null ? encoding : "UTF-8");
        } catch (UnsupportedEncodingException problem) {
            throw new IllegalArgumentException(problem);
        }
    }
}
