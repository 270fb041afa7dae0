// Stand-in for Capacitor's Plugin (see README).
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    private Activity activity;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retainedEvents = new HashMap<>();

    void load(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    protected void handleOnDestroy() {
    }

    public PermissionState getPermissionState(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (!permission.alias().equals(alias)) continue;
            for (String name : permission.strings()) {
                // Any missing permission gives PROMPT here; Capacitor's PermissionState also has
                // DENIED and PROMPT_WITH_RATIONALE, which this stub never returns.
                if (activity.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) return PermissionState.PROMPT;
            }
            return PermissionState.GRANTED;
        }
        return PermissionState.PROMPT;
    }

    // The call is kept and resolved with each event, first with those retained while none listened.
    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName", "");
        listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(call);
        List<JSObject> retained = retainedEvents.remove(eventName);
        if (retained != null) retained.forEach(call::resolve);
    }

    public void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<PluginCall> calls = listeners.get(eventName);
        if (calls != null) {
            calls.forEach(call -> call.resolve(data));
        } else if (retainUntilConsumed) {
            retainedEvents.computeIfAbsent(eventName, k -> new ArrayList<>()).add(data);
        }
    }
}
