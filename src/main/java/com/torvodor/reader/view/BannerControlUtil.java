/*
 * Decides whether a Banner may be shown on a given screen area for the current user, device and
 * moment. available runs its checks in a fixed order (active flag, display area, targeting by
 * language, country, app version, OS API level and installer store, then schedule date and time)
 * and returns false as soon as one fails. Each stage rewrites the shared local available, which
 * the next stage resets. Any exception during the checks, such as a failed cast of the loosely
 * typed maps and lists, makes the banner unavailable. isSelectedPage separately tests the selected
 * flag of display areas.
 */
package com.torvodor.reader.view;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.lib.util.DateUtil;
import com.torvodor.reader.model.Banner;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class BannerControlUtil {

    private static final String TAG = BannerControlUtil.class.getSimpleName();


    /**
     * Returns true at the first display area map whose selected entry is true and whose area name
     * ends with the given area; entries that are not maps are skipped. Matching is by suffix, so
     * area home matches an entry named main_home.
     */
    public static boolean isSelectedPage(final String area, final Banner banner) {
        for (Object displayArea : banner.getDisplayAreas()) {
            if (displayArea instanceof Map) {
                Map<String, Object> areaMap = (Map) displayArea;
                String areaName = (String)areaMap.get("area");
                if (areaMap.containsKey("selected")
                        && (Boolean)areaMap.get("selected")
                        && areaName.endsWith(area)) {
                    Log.d(TAG, "*** available area: " + areaName);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true only if every stage passes; a stage whose key is absent from targeting or
     * schedule passes.
     */
    public static boolean available(final Context context, final String myArea, final Banner banner) {

        boolean available = true;

        Log.d(TAG, "*** myArea = " + myArea);

        try {
            // [1] Check active
            Log.d(TAG, "*** [1] Check active");
            if (!banner.isActive()) {
                Log.d(TAG, "*** inactive banner: " + banner.getName());
                return false;
            }

            // [2] Check display area
            Log.d(TAG, "*** [2] Check display area");

            // With no myArea the banner fits any area; otherwise one display area must end with
            // myArea. A null or empty displayAreas list also passes. For example, myArea news with
            // areas [{area: top.news}] passes, while [{area: news.top}] does not.
            available = myArea == null || myArea.equals("") ? true : false;

            List<Object> displayAreas = banner.getDisplayAreas();
            if (displayAreas != null && displayAreas.size() != 0) {
                for (Object displayArea : displayAreas) {
                    if (displayArea instanceof Map) {
                        Map<String, Object> areaMap = (Map) displayArea;
                        String area = (String)areaMap.get("area");
                        if (myArea != null && area.endsWith(myArea)) {
                            available = true;
                            Log.d(TAG, "*** available area: " + area);
                            break;
                        }
                    }
                }
            }
            else {
                available = true;
            }

            // Go back
            if (!available) {
                // Returning here keeps the targeting and schedule checks from running for a banner
                // outside this area.
                return available;
            }


            // [3] Check targeting audience
            Log.d(TAG, "*** [3] Check targeting audience");

            Map<String, Object> targeting = banner.getTargeting();
            // available starts false when targeting exists, so the language step below passes only
            // if the user's language is in the list; a missing language key passes through the
            // else branch.
            available = targeting == null ? true : false;

            // [3-1] check language
            Log.d(TAG, "*** [3-1] Check targeting audience: language");
            if (targeting != null && targeting.containsKey("language")) {
                String language = AndroidUtil.getUserLanguage(context);

                @SuppressWarnings("unchecked")
                List<String> languages = (List<String>)targeting.get("language");

                // The list must contain the exact string returned by getUserLanguage.
                if (languages.contains(language)) {
                    available = true;
                    Log.d(TAG, "*** available language: " + language);
                }
            }
            else {
                available = true;
            }

            // Go back
            if (!available) {
                return available;
            }

            // [3-2] check country
            Log.d(TAG, "*** [3-2] Check targeting audience: country");
            if (targeting != null && targeting.containsKey("country")) {
                String country = AndroidUtil.getUserCountry();

                @SuppressWarnings("unchecked")
                List<String> countries = (List<String>)targeting.get("country");

                // Country uses the same membership rule as language, with both outcomes set
                // explicitly.
                if (!countries.contains(country)) {
                    available = false;
                }
                else {
                    available = true;
                    Log.d(TAG, "*** available country: " + country);
                }
            }
            else {
                available = true;
            }

            // Go back
            if (!available) {
                return available;
            }

            // [3-3] check app version
            Log.d(TAG, "*** [3-3] Check targeting audience: app version");
            if (targeting != null && targeting.containsKey("appVersion")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> appVersionMap = (Map)targeting.get("appVersion");

                // Bounds default to 0 and 99999 when a key is missing or its value is neither
                // Integer nor Double, and both ends are inclusive. For example, min 120.0 becomes
                // 120, so versionCode 118 fails and 120 passes.
                int min = appVersionMap.containsKey("min") ? parseInt(appVersionMap.get("min"), 0) :  0;
                int max = appVersionMap.containsKey("max") ? parseInt(appVersionMap.get("max"), 99999) : 99999;

                // Get app version code info
                int versionCode = AndroidUtil.getPackageInfo(context).versionCode;

                if (versionCode < min || versionCode > max) {
                    available = false;
                }
                else {
                    available = true;
                    Log.d(TAG, "*** available app version: " + versionCode);
                }
            }
            else {
                available = true;
            }

            // Go back
            if (!available) {
                return available;
            }

            // [3-4] check os version
            Log.d(TAG, "*** [3-4] Check targeting audience: os version");
            if (targeting != null && targeting.containsKey("osVersion")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> osVersionMap = (Map)targeting.get("osVersion");

                // Same inclusive range rule, checked against the device API level from
                // Build.VERSION.SDK_INT.
                int min = osVersionMap.containsKey("min") ? parseInt(osVersionMap.get("min"), 0) :  0;
                int max = osVersionMap.containsKey("max") ? parseInt(osVersionMap.get("max"), 99999) : 99999;

                // Get OS API level
                int apiLevel = Build.VERSION.SDK_INT;

                if (apiLevel < min || apiLevel > max) {
                    available = false;
                }
                else {
                    available = true;
                    Log.d(TAG, "*** available os version: " + apiLevel);
                }
            }
            else {
                available = true;
            }

            // Go back
            if (!available) {
                return available;
            }

            // [3-5] check store
            Log.d(TAG, "*** [3-5] Check targeting audience: store");
            // The store list holds installer package names, compared with the installer reported
            // for this app's package.
            if (targeting != null && targeting.containsKey("store")) {
                String installerPackageName = AndroidUtil.getInstallerPackageName(context.getApplicationContext());
                Log.d(TAG, "*** installerPackageName: " + installerPackageName);

                // When no installer package name is reported the store rule is skipped and the
                // banner passes.
                if (installerPackageName != null) {
                    @SuppressWarnings("unchecked")
                    List<String> stores = (List<String>) targeting.get("store");

                    if (!stores.contains(installerPackageName)) {
                        available = false;
                    } else {
                        available = true;
                        Log.d(TAG, "*** available store: " + installerPackageName);
                    }
                }
                else {
                    available = true;
                }
            }
            else {
                available = true;
            }

            // Go back
            if (!available) {
                return available;
            }


            // [4] Check schedule time
            Log.d(TAG, "*** [4] Check schedule time");
            Map<String, Object> schedule = banner.getSchedule();


            /********************************************************************************************
             * Date format:
             * "date": [
             *  { "start": "yyyyMMdd", "end": "yyyyMMdd" },
             *  ...
             * ]
             * *******************************************************************************************/
            Log.d(TAG, "*** [4-1] Check schedule time: date");
            if (schedule != null && schedule.containsKey("date")) {

                // With a date list, at least one range must contain the current moment. Each start
                // is padded with 000000 and each end with 235959, so a range runs from midnight of
                // its first day to the last second of its end day; both comparisons are strict.
                // dateTime is only logged.
                available = false;

                @SuppressWarnings("unchecked")
                List<Map<String, String>> availableDates = (List<Map<String, String>>)schedule.get("date");
                for (Map<String, String> availableDate: availableDates) {
                    String startString = availableDate.get("start");
                    String endString = availableDate.get("end");

                    DateTime dateTime = DateUtil.getDateTime();
                    DateTime start = DateUtil.convertStringToDateTime("yyyyMMddHHmmss",
                            startString + "000000");
                    DateTime end = DateUtil.convertStringToDateTime("yyyyMMddHHmmss",
                            endString + "235959");

                    if (start.isBeforeNow() && end.isAfterNow()) {
                        available = true;
                        Log.d(TAG, "*** available date: " + dateTime);
                        break;
                    }
                }
            }
            else {
                available = true;
            }

            // Go back
            if (!available) {
                return available;
            }

            /********************************************************************************************
             * Time format:
             * "time": [
             *  { "start": "HH:mm", "end": "HH:mm" },
             *  ...
             * ]
             * *******************************************************************************************/
            Log.d(TAG, "*** [4-2] Check schedule time: time");
            if (schedule != null && schedule.containsKey("time")) {

                available = false;

                @SuppressWarnings("unchecked")
                List<Map<String, String>> availableTimes = (List<Map<String, String>>)schedule.get("time");
                for (Map<String, String> availableTime: availableTimes) {
                    String startString = availableTime.get("start");
                    String endString = availableTime.get("end");

                    // Each HH:mm pair is placed on today's date: start 09:30 becomes today's
                    // yyyyMMdd followed by 09:30, parsed with the pattern yyyyMMddHH:mm.
                    String today = DateUtil.getDateTime("yyyyMMdd");

                    DateTime start = DateUtil.convertStringToDateTime("yyyyMMddHH:mm", today + startString);
                    DateTime end = DateUtil.convertStringToDateTime("yyyyMMddHH:mm", today + endString);

                    if (start.isBeforeNow() && end.isAfterNow()) {
                        available = true;
                        Log.d(TAG, "*** available time: " + start + " ~ " + end);
                        break;
                    }
                }
            }

            // Without a time key, available keeps the true value left by the date check.
            Log.d(TAG, "*** available = " + available);

            return available;
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }


    /**
     * Converts a numeric value to int, truncating a Double toward zero (120.9 gives 120); null or
     * any other type yields defaultValue.
     */
    private static int parseInt(final Object obj, final int defaultValue) {
        if (obj instanceof Integer) {
            return (Integer)obj;
        }
        if (obj instanceof Double) {
            return ((Double)obj).intValue();
        }
        return defaultValue;
    }
}
