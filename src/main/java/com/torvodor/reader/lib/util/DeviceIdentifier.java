package com.torvodor.reader.lib.util;

import android.content.Context;

import java.util.UUID;

/**
 * An id for this installation: made on first use, then kept in the preferences.
 */
public class DeviceIdentifier {
    private static final String PREF_NAME = "device.identifier";
    private static final String PREF_KEY_ID = "device.id";

    public static synchronized String getID(Context context) {
        String id = AndroidUtil.getSharedPreferenceString(context, PREF_NAME, PREF_KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            AndroidUtil.putSharedPreferenceString(context, PREF_NAME, PREF_KEY_ID, id);
        }
        return id;
    }
}
