// Stand-in for Capacitor's JSObject (see README).
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    @Override
    public JSObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            // Throws, where Capacitor's JSObject silently ignores the error.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
