// Stand-in for the screen Google sign-in shows (declared in the app's manifest). It shows
// nothing and reaches no network: it signs in the account that the run names in the system
// property stub.google.account=id,name,email (the name may hold spaces, not commas), remembers
// it and returns RESULT_OK with it; without the property it returns RESULT_CANCELED.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GoogleSignInActivity extends Activity {
    static final String ACCOUNT_PROPERTY = "stub.google.account";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = System.getProperty(ACCOUNT_PROPERTY);
        if (account == null || account.trim().isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            String[] parts = account.split(",", 3);
            String id = parts[0].trim();
            String name = parts.length > 1 ? parts[1].trim() : "";
            String email = parts.length > 2 ? parts[2].trim() : "";
            GoogleSignIn.remember(this, id, name, email);
            setResult(RESULT_OK, new Intent()
                    .putExtra(GoogleSignIn.EXTRA_ID, id)
                    .putExtra(GoogleSignIn.EXTRA_NAME, name)
                    .putExtra(GoogleSignIn.EXTRA_EMAIL, email));
        }
        finish();
    }
}
