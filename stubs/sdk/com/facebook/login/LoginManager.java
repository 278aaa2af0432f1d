// Stand-in for Facebook login's LoginManager. It never reaches a network and shows no screen: a
// sign-in completes, on the main looper, with the account that the run names in the system
// property stub.facebook.account=id,name,email (the name may hold spaces, not commas). When the
// property is not set, the callback hears that the user cancelled.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    static final String ACCOUNT_PROPERTY = "stub.facebook.account";

    private static LoginManager sInstance;

    private FacebookCallback<LoginResult> mCallback;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback = mCallback;
        final String account = System.getProperty(ACCOUNT_PROPERTY);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (account == null || account.trim().isEmpty()) {
                    if (callback != null) callback.onCancel();
                    return;
                }
                String[] parts = account.split(",", 3);
                AccessToken token = new AccessToken(UUID.randomUUID().toString(), parts[0].trim(),
                        parts.length > 1 ? parts[1].trim() : "", parts.length > 2 ? parts[2].trim() : "");
                AccessToken.setCurrentAccessToken(token);
                if (callback != null) callback.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
