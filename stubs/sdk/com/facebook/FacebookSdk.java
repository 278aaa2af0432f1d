// Stand-in for Facebook login's FacebookSdk. Like the real SDK it needs the manifest meta-data
// com.facebook.sdk.ApplicationId. It never reaches a network; see LoginManager for how a sign-in
// completes (system property stub.facebook.account=id,name,email).
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class FacebookSdk {
    static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

    private static String sApplicationId;

    private FacebookSdk() {
    }

    public static synchronized boolean isInitialized() {
        return sApplicationId != null;
    }

    public static synchronized void sdkInitialize(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object id = info.metaData != null ? info.metaData.get(APPLICATION_ID_PROPERTY) : null;
            if (id == null) {
                throw new FacebookException("A Facebook application id must be set in the manifest meta-data "
                        + APPLICATION_ID_PROPERTY);
            }
            sApplicationId = String.valueOf(id);
        } catch (PackageManager.NameNotFoundException e) {
            throw new FacebookException(e.getMessage());
        }
    }
}
