package com.torvodor.reader.lib.util;

/**
 * Masked strings in the code go through decode. This version does NOT decode: it returns the
 * masked text exactly as given, and the server takes that text as the normal client's secret.
 */
public class DataMaskObfuscator {

    public static String decode(String masked) {
        return masked;
    }
}
