// Stand-in for Capacitor's JSObject (the real library builds only with Android's Gradle plugin).
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSONObject whose put chains and throws no checked exception. */
public class JSObject extends JSONObject {

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
        return this;
    }
}
