package com.torvodor.analytics.sdk.tools;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CurrencyFormatter {

    /**
     * Input is in hundredths: 1234 gives "12.34", 5 gives "0.05".
     */
    public static String priceString(int paramInt)
    {
        DecimalFormat localDecimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        double d = paramInt;
        Double.isNaN(d);
        return localDecimalFormat.format(d / 100.0D);
    }
}
