/*
 * Connects the web layer to the phone's dialer and call state. call checks the number and the
 * CALL_PHONE permission, starts call-state watching through listen, and then places the call with
 * ACTION_CALL. startListening starts the same watching without dialing. listen registers a
 * callback on the UI thread, and each state change it receives is sent to JavaScript as a
 * "callState" event through emit. endCall hangs up through TelecomManager, available reports
 * whether that can work, and bringToFront brings the main activity forward. The listening flag and
 * cb are shared by listen and handleOnDestroy.
 */
package com.norsalia.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

// Dialer plugin.
//  • call(number)      → ACTION_CALL
//  • startListening    → emits "callState" events via TelephonyCallback (API 31+)
//      or PhoneStateListener (older)
//  • endCall()         → TelecomManager.endCall (API 28+)
//  • available()       → { ok, canEnd }
@CapacitorPlugin(
    name = "Dialer",
    permissions = {
        @Permission(alias = "call",  strings = { Manifest.permission.CALL_PHONE }),
        @Permission(alias = "state", strings = { Manifest.permission.READ_PHONE_STATE }),
        @Permission(alias = "end",   strings = { Manifest.permission.ANSWER_PHONE_CALLS })
    }
)
public class DialerPlugin extends Plugin {

    // Set only on the UI thread after a successful registration and never cleared, so every later
    // listen call does nothing.
    private boolean listening = false;
    // Keeps the registered callback so handleOnDestroy can cast it back to the type picked by the
    // same SDK check.
    private Object cb = null; // PhoneStateListener or TelephonyCallback

    private void emit(int state) {
        JSObject ev = new JSObject();
        // Any value other than OFFHOOK or RINGING, IDLE included, is reported as "idle". The final
        // true keeps the event for listeners that subscribe later.
        ev.put("state", state == TelephonyManager.CALL_STATE_OFFHOOK ? "offhook"
                : state == TelephonyManager.CALL_STATE_RINGING ? "ringing" : "idle");
        notifyListeners("callState", ev, true);
    }

    private void listen() {
        // Without READ_PHONE_STATE this returns quietly, so callers still resolve and JavaScript
        // simply gets no events.
        if (listening || getPermissionState("state") != PermissionState.GRANTED) return;
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return;
        getActivity().runOnUiThread(() -> {
            // The outer check runs before this task is posted, so two calls can both post one;
            // checking again here on the UI thread lets only the first register.
            if (listening) return; // registered by a task posted earlier
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // API 31+: TelephonyCallback.
                    class CB extends TelephonyCallback implements TelephonyCallback.CallStateListener {
                        @Override public void onCallStateChanged(int state) { emit(state); }
                    }
                    CB c = new CB();
                    cb = c;
                    tm.registerTelephonyCallback(getContext().getMainExecutor(), c);
                } else {
                    // Older versions: the legacy PhoneStateListener.
                    PhoneStateListener l = new PhoneStateListener() {
                        @Override public void onCallStateChanged(int state, String number) { emit(state); }
                    };
                    cb = l;
                    tm.listen(l, PhoneStateListener.LISTEN_CALL_STATE);
                }
                // Reached only when registration did not throw; after a failure the flag stays
                // false and a later call can retry.
                listening = true;
            } catch (Exception e) { /* ignore */ }
        });
    }

    // Stops watching, so a destroyed plugin is neither kept alive nor notified.
    @Override
    protected void handleOnDestroy() {
        // Skips unregistering when nothing was registered, which also avoids casting a null cb.
        if (!listening) return;
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The same SDK branch as in listen chooses the cast, so it matches the runtime type of cb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) tm.unregisterTelephonyCallback((TelephonyCallback) cb);
        else tm.listen((PhoneStateListener) cb, PhoneStateListener.LISTEN_NONE);
    }

    @PluginMethod
    public void available(PluginCall call) {
        JSObject r = new JSObject();
        r.put("ok", true);
        // Mirrors the SDK check in endCall but not its permission check, so true does not promise
        // that hanging up will work.
        r.put("canEnd", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
        call.resolve(r);
    }

    @PluginMethod
    public void call(PluginCall call) {
        String number = call.getString("number", "");
        // Only digits and '+' are counted. For example, "(022) 123-45" keeps "02212345", which is
        // 8 characters and passes, while "12-34" keeps 4 and is rejected.
        if (number == null || number.replaceAll("[^0-9+]", "").length() < 6) { call.reject("\u0928\u0902\u092c\u0930 \u0938\u0939\u0940 \u0928\u0939\u0940\u0902"); return; }
        if (getPermissionState("call") != PermissionState.GRANTED) {
            call.reject("\u0915\u0949\u0932 \u0915\u0940 \u0905\u0928\u0941\u092e\u0924\u093f \u0928\u0939\u0940\u0902 \u2014 \u0938\u0947\u091f\u093f\u0902\u0917 \u092e\u0947\u0902 Phone \u0905\u0928\u0941\u092e\u0924\u093f \u0926\u0947\u0902");
            return;
        }
        // Starts call-state events before dialing so the change to offhook is reported.
        listen();
        try {
            // Dials the stripped number rather than the raw input.
            Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number.replaceAll("[^0-9+]", "")));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void endCall(PluginCall call) {
        JSObject r = new JSObject();
        boolean ok = false;
        // Needs both API 28+ and ANSWER_PHONE_CALLS; otherwise ok stays false and the call still
        // resolves instead of rejecting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && getPermissionState("end") == PermissionState.GRANTED) {
            try {
                TelecomManager telecom = (TelecomManager) getContext().getSystemService(Context.TELECOM_SERVICE);
                // A false result from endCall leaves ok false.
                if (telecom != null && telecom.endCall()) {
                    ok = true;
                }
            } catch (Exception e) { /* ignore */ }
        }
        r.put("ok", ok);
        call.resolve(r);
    }

    @PluginMethod
    public void startListening(PluginCall call) {
        listen();
        call.resolve();
    }

    @PluginMethod
    public void bringToFront(PluginCall call) {
        try {
            // Best-effort: failures are ignored and the call still resolves.
            Intent i = new Intent(getContext(), MainActivity.class);
            // REORDER_TO_FRONT brings an existing MainActivity forward rather than stacking a new
            // one.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            getContext().startActivity(i);
        } catch (Exception e) { /* ignore */ }
        call.resolve();
    }
}
