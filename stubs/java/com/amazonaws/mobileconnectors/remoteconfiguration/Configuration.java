// Stand-in for the remote configuration client (not served by any registry).
package com.amazonaws.mobileconnectors.remoteconfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/** A configuration as JSON. */
public class Configuration {
    private final String mJson;

    public Configuration(final String json) {
        mJson = json;
    }

    public String getAsJsonString() {
        return mJson;
    }

    public JSONObject getAsJsonObject() {
        try {
            return new JSONObject(mJson);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
