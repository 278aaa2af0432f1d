// Stand-in for Google sign-in's GoogleSignIn. The signed-in account is remembered in the app's
// preferences "stub.google.signin", as the real library remembers it across starts. The account
// comes from the system property stub.google.account=id,name,email, read by GoogleSignInActivity
// when the sign-in intent runs; without it the sign-in ends as cancelled (status 12501).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static final int SIGN_IN_CANCELLED = 12501;
    static final String EXTRA_ID = "id";
    static final String EXTRA_NAME = "name";
    static final String EXTRA_EMAIL = "email";
    private static final String PREFS = "stub.google.signin";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(EXTRA_ID, null);
        if (id == null) return null;
        return new GoogleSignInAccount(id, prefs.getString(EXTRA_NAME, null), prefs.getString(EXTRA_EMAIL, null));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return new Task<>(null, new ApiException(SIGN_IN_CANCELLED, "Sign in cancelled"));
        }
        return new Task<>(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_EMAIL)), null);
    }

    static void remember(Context context, String id, String name, String email) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(EXTRA_ID, id).putString(EXTRA_NAME, name).putString(EXTRA_EMAIL, email).apply();
    }

    static void forget(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
