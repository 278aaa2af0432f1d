// Stand-in for Google sign-in's GoogleSignInAccount. The stand-in account has no photo.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String mId;
    private final String mDisplayName;
    private final String mEmail;

    GoogleSignInAccount(String id, String displayName, String email) {
        mId = id;
        mDisplayName = displayName;
        mEmail = email;
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getEmail() {
        return mEmail;
    }

    public Uri getPhotoUrl() {
        return null;
    }
}
