/*
 * Static helpers the app's screens and services call directly; the class keeps no state of its
 * own, and the only shared state is the private preference files named by callers. The service URL
 * and language getters read the "conf" file through getSharedPreferenceString. Like every
 * preference helper, that goes through getSharedPreferences, so a value written with a put helper
 * is what they return. The rest wrap platform services: connectivity and HTTP reads, package and
 * installer details, device and display facts, store links, and small view settings.
 */
package com.torvodor.reader.lib.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;

import com.torvodor.reader.endpoint.SvcConsts;
import com.torvodor.reader.model.PrefConsts;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Locale;

public class AndroidUtil {
    private static final String TAG = "AndroidUtil";

    /**
     * The store this build is released to; also the answer when the installer is unknown.
     */
    private static final String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";

    /**
     * Used as both the connect and the read timeout in readUrl, 15 seconds each; the read limit
     * applies to each blocking read, not to the whole body.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * The "conf" preference apiSvcUrl, or SvcConsts.DEFAULT_SVC_URL when none is stored.
     */
    public static String getServiceUrl(Context context) {
        return getSharedPreferenceString(context, PrefConsts.PREF_NAME_CONF,
                SvcConsts.CONF_KEY_API_SVC_URL, SvcConsts.DEFAULT_SVC_URL);
    }

    /**
     * The "conf" preference apiSvcSslUrl, or SvcConsts.DEFAULT_SVC_SSL_URL when none is stored.
     */
    public static String getSecuredServiceUrl(Context context) {
        return getSharedPreferenceString(context, PrefConsts.PREF_NAME_CONF,
                SvcConsts.CONF_KEY_API_SVC_SSL_URL, SvcConsts.DEFAULT_SVC_SSL_URL);
    }

    /**
     * The language the user chose (the "conf" preference prefLanguage), else the device's.
     */
    public static String getUserLanguage(Context context) {
        String language = getSharedPreferenceString(context, PrefConsts.PREF_NAME_CONF,
                PrefConsts.PREF_KEY_LANGUAGE, null);
        // Trimming makes a stored value of only spaces count as unset, as an empty one does, so
        // both fall back to the device language, e.g. "en".
        if (language == null || language.trim().equals("")) {
            language = Locale.getDefault().getLanguage();
        }
        return language;
    }

    public static String getUserCountry() {
        return Locale.getDefault().getCountry();
    }

    public static boolean isNetworkOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either the service or the active network can be missing; both cases end as offline.
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        // Requires a connected network, so one that is still connecting counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Reads the body of a GET request as UTF-8 text. Must not run on the main thread.
     */
    public static String readUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            // Sends the request; a failure to connect or a timeout throws IOException here, before
            // the status check.
            int status = connection.getResponseCode();
            // Integer division keeps the whole 2xx range: 200 and 204 pass, while 304 or 404
            // throw; a redirect HttpURLConnection does not follow itself, such as http to https,
            // arrives as 3xx and throws too.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                // The body is decoded as UTF-8 whatever charset the response declares.
                return IOUtils.toString(in, "UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // Runs on every path, including the status IOException, so the connection is released
            // before the exception leaves.
            connection.disconnect();
        }
    }

    public static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        // Flags 0 fill only the basic fields, such as versionName and versionCode; signatures need
        // the flag printReleaseKeyHash passes.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /**
     * The package of the store that installed the app, or null when it was not installed by one.
     */
    public static String getInstallerPackageName(Context context) {
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    /**
     * The installing store, or the store this build is released to when no store installed it.
     */
    public static String getReleasedInstallerPackageName(Context context) {
        String installer = getInstallerPackageName(context);
        // A sideloaded install, where the installer is null, reports "com.android.vending".
        return installer != null ? installer : GOOGLE_PLAY_PACKAGE_NAME;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the brand: "HTC" with "HTC One" gives "HTC One", while "Google" with
        // "Pixel 3" gives "Google Pixel 3"; startsWith is case-sensitive, so "htc" with "HTC One"
        // gives "htc HTC One".
        if (model != null && manufacturer != null && model.startsWith(manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * The first IPv4 address that is not a loopback one, or null.
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // A 4-byte address is IPv4 (IPv6 ones have 16); the answer is the first match
                    // in the order the system lists interfaces and addresses.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing, such as a SocketException, is logged and the method
            // returns null.
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    public static boolean isTablet(Context context) {
        // The mask keeps only the size class bits, so LARGE and XLARGE screens count as tablets
        // while SMALL and NORMAL do not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * "<width>x<height>" in pixels.
     */
    public static String getScreenResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Follows the current orientation: a 1080x1920 portrait screen reports "1920x1080" while
        // in landscape.
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static String getMobileCarrierName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    /**
     * Logs the Base64 SHA-1 hash of each signing certificate (the key hash social sign-in asks for).
     */
    @SuppressWarnings("deprecation")
    public static void printReleaseKeyHash(Context context) {
        try {
            // GET_SIGNATURES is the deprecated flag the SuppressWarnings covers; without it
            // info.signatures is not filled.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (info.signatures == null) {
                return;
            }
            for (Signature signature : info.signatures) {
                // "SHA" names SHA-1, a 20-byte digest that Base64 turns into 28 characters ending
                // in one "=".
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d(TAG, "*** KeyHash: " + Base64.encodeToString(md.digest(), Base64.NO_WRAP));
            }
        } catch (Exception e) {
            // Failures are only logged; the caller gets no signal.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Opens the app's page in the store, or in the browser when no store app is there.
     */
    public static void openAppStore(Context context) {
        String packageName = context.getPackageName();
        // The market scheme is handled by an installed store app; without one, startActivity
        // throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Needed because the context may be an application or service context, from which an
        // activity can only start in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The same intent, flags included, is reused with the web address; if nothing handles
            // that either, the exception goes to the caller.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    private static SharedPreferences getSharedPreferences(Context context, String name) {
        // MODE_PRIVATE keeps the file to this app; the platform caches one instance per name, so
        // the helpers below fetch it on each call.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getSharedPreferenceString(Context context, String name, String key, String defValue) {
        // As with each getter here, a key stored under another type throws ClassCastException
        // instead of returning the default.
        return getSharedPreferences(context, name).getString(key, defValue);
    }

    public static int getSharedPreferenceInt(Context context, String name, String key, int defValue) {
        return getSharedPreferences(context, name).getInt(key, defValue);
    }

    public static long getSharedPreferenceLong(Context context, String name, String key, long defValue) {
        return getSharedPreferences(context, name).getLong(key, defValue);
    }

    public static void putSharedPreferenceString(Context context, String name, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the value but no write error is reported; the int and long puts do
        // the same.
        getSharedPreferences(context, name).edit().putString(key, value).apply();
    }

    public static void putSharedPreferenceInt(Context context, String name, String key, int value) {
        getSharedPreferences(context, name).edit().putInt(key, value).apply();
    }

    public static void putSharedPreferenceLong(Context context, String name, String key, long value) {
        getSharedPreferences(context, name).edit().putLong(key, value).apply();
    }

    /**
     * Removes every key of the file, like clearSharedPreference.
     */
    public static void removeSharedPreference(Context context, String name) {
        clearSharedPreference(context, name);
    }

    public static void removeSharedPreference(Context context, String name, String key) {
        getSharedPreferences(context, name).edit().remove(key).apply();
    }

    public static void clearSharedPreference(Context context, String name) {
        getSharedPreferences(context, name).edit().clear().apply();
    }

    public static int convertDpToPixel(Context context, float dp) {
        // Multiplies by the display density and rounds half up: 16 dp at density 2.0 is 32 px, and
        // 15 dp at 1.5 is 22.5, rounded to 23.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The text with its first line indented by firstLineIndent pixels and the others by restIndent.
     */
    public static SpannableString createIndentedText(String text, int firstLineIndent, int restIndent) {
        SpannableString result = new SpannableString(text);
        // The span covers the whole text, and INCLUSIVE_INCLUSIVE makes text later inserted at
        // either end take the same indent.
        result.setSpan(new LeadingMarginSpan.Standard(firstLineIndent, restIndent), 0, text.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return result;
    }

    public static DisplayMetrics getWindowSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Fills the new metrics from the default display, so widthPixels, heightPixels and density
        // describe the screen the activity is on.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * Makes the directory under the external storage if needed and returns its path.
     */
    public static String mkdirsToExternalStorage(String dirName) {
        File dir = new File(Environment.getExternalStorageDirectory(), dirName);
        // exists() short-circuits, so mkdirs runs only when nothing is at the path; a plain file
        // already there counts as existing.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "*** could not make " + dir.getAbsolutePath());
        }
        // The path is returned even when making the directory failed, so callers that need it must
        // check that it exists.
        return dir.getAbsolutePath();
    }

    public static void setTextViewBackground(Context context, TextView textView, int drawableResId) {
        textView.setBackground(ContextCompat.getDrawable(context, drawableResId));
    }

    /**
     * Sets the text zoom of the page in percent; 100 is the normal size.
     */
    public static void setWebViewTextZoom(WebView webView, int percent) {
        webView.getSettings().setTextZoom(percent);
    }
}
