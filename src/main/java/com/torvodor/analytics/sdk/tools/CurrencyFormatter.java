/*
 * Formats an integer count of hundredths as a two-decimal string with a '.' separator whatever the
 * device locale, e.g. 1999 gives "19.99" and 5 gives "0.05".
 */
package com.torvodor.analytics.sdk.tools;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CurrencyFormatter {

    public static String priceString(int hundredths)
    {
        DecimalFormat format = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        double value = hundredths;
        return format.format(value / 100.0D);
    }
}
