// Stand-in for Capacitor's PluginCall (see README).
package com.getcapacitor;

import java.util.function.Consumer;

public class PluginCall {
    private final JSObject options;
    private final Consumer<JSObject> onResolve;
    private final Consumer<String> onReject;

    public PluginCall(JSObject options, Consumer<JSObject> onResolve, Consumer<String> onReject) {
        this.options = options;
        this.onResolve = onResolve;
        this.onReject = onReject;
    }

    public String getString(String name, String defaultValue) {
        // Non-string values become text here; Capacitor's PluginCall gives the default instead.
        return options.optString(name, defaultValue);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        onResolve.accept(data);
    }

    public void reject(String message) {
        onReject.accept(message);
    }
}
