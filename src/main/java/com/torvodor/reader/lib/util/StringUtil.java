package com.torvodor.reader.lib.util;

import android.net.Uri;
import android.util.Patterns;

public class StringUtil {

    public static boolean validateEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True for an http or https URL that a web view can load as it is.
     */
    public static boolean validateUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        return (lower.startsWith("http://") || lower.startsWith("https://"))
                && Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * The host of the URL, or null for a null URL or one without a host.
     */
    public static String parseDomain(String url) {
        if (url == null) {
            return null;
        }
        return Uri.parse(url).getHost();
    }
}
