// Stand-in for Facebook login's GraphResponse.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject mJsonObject;
    private final FacebookException mError;

    GraphResponse(JSONObject jsonObject, FacebookException error) {
        mJsonObject = jsonObject;
        mError = error;
    }

    public JSONObject getJSONObject() {
        return mJsonObject;
    }

    /**
     * Gives a FacebookException here, while the SDK's GraphResponse gives a FacebookRequestError.
     */
    public FacebookException getError() {
        return mError;
    }
}
