// Stand-in for Facebook login's GraphRequest. It reaches no network: the "me" request answers
// from the account that the token names (id, name, first_name, last_name, email), on the main
// looper as the real executeAsync does. A request without a token answers an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = execute();
                mCallback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    private GraphResponse execute() {
        if (mAccessToken == null) {
            return new GraphResponse(null, new FacebookException("An active access token must be used"));
        }
        String name = mAccessToken.mName;
        int space = name.indexOf(' ');
        try {
            JSONObject me = new JSONObject();
            me.put("id", mAccessToken.getUserId());
            me.put("name", name);
            me.put("first_name", space < 0 ? name : name.substring(0, space));
            me.put("last_name", space < 0 ? "" : name.substring(space + 1));
            me.put("email", mAccessToken.mEmail);
            return new GraphResponse(me, null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookException(e.getMessage()));
        }
    }
}
