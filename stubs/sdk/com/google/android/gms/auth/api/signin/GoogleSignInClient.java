// Stand-in for Google sign-in's GoogleSignInClient. Its sign-in intent opens the stand-in
// GoogleSignInActivity; sign-out forgets the remembered account at once.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    private final Context mContext;

    GoogleSignInClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public Intent getSignInIntent() {
        return new Intent(mContext, GoogleSignInActivity.class);
    }

    public void signOut() {
        GoogleSignIn.forget(mContext);
    }
}
