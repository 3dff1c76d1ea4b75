// Stand-in for Capacitor's PluginCall (the real library builds only with Android's Gradle plugin).
package com.getcapacitor;

import org.json.JSONObject;

/** One call from the web layer: its options, and what the plugin resolved or rejected. */
public class PluginCall {

    private final JSONObject options;
    private JSObject result;
    private String errorMessage;
    private String errorCode;

    public PluginCall(JSONObject options) {
        this.options = options;
    }

    /** The option's text, or null when it is absent or not a string. */
    public String getString(String key) {
        Object value = options.opt(key);
        return value instanceof String ? (String) value : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        result = data;
    }

    public void reject(String message, String code) {
        errorMessage = message;
        errorCode = code;
    }

    /** The resolved data, or null when the call was rejected. */
    public JSObject getResult() {
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
