/*
 * Robolectric tests that drive the activity's "Dialer" plugin through the bridge's
 * callPluginMethod and check what it answers. Each resolve is recorded in the shared answers list
 * as its JSON text and each reject as "rejected", and every test asserts the whole list in order.
 * Permissions and call states are set through Robolectric shadows partway through a test, so calls
 * made before a grant exercise the ungranted path.
 */
package com.norsalia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private final List<String> answers = new ArrayList<>(); // resolved data, or "rejected"

    @Before
    public void start() {
        // setup() runs onCreate through onResume, so the bridge has already loaded its registered
        // plugins before any test calls one.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void dialer(String method, String... option) {
        JSObject options = new JSObject();
        // At most one key/value pair is sent, so dialer("call", "number", "+49 (30) 1234") sends
        // {"number":"+49 (30) 1234"}; a lone option argument would throw
        // ArrayIndexOutOfBoundsException.
        if (option.length > 0) options.put(option[0], option[1]);
        activity.callPluginMethod("Dialer", method,
                new PluginCall(options, data -> answers.add(data.toString()), message -> answers.add("rejected")));
    }

    private void grant(String permission) {
        shadowOf(activity.getApplication()).grantPermissions(permission);
    }

    private void setCallState(int state) {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setCallState(state);
        // Idling runs any work the state change queued on the main looper, so its events reach
        // answers before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startsWithItsLabelAndTheDialerAvailable() {
        assertEquals(activity.getString(R.string.title_activity_main), activity.getTitle().toString());
        dialer("available");
        assertEquals(List.of("{\"ok\":true,\"canEnd\":true}"), answers);
    }

    @Test
    public void callDialsOnlyAWholeNumberWithThePermission() {
        // Without CALL_PHONE this call is expected to reject and start nothing.
        dialer("call", "number", "+49 (30) 1234");
        grant(Manifest.permission.CALL_PHONE);
        // Even with the permission, this partial number is expected to reject.
        dialer("call", "number", "(12) 34-5");
        dialer("call", "number", "+49 (30) 1234");
        // Only the third call starts an activity; its formatting is stripped, giving
        // tel:+49301234.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:+49301234", dial.getDataString());
        assertEquals(List.of("rejected", "rejected", "{}"), answers);
    }

    @Test
    public void callStateNeedsThePermissionAndReachesEvenALaterListener() throws InterruptedException {
        // Before READ_PHONE_STATE is granted this still resolves {}, but the offhook state set
        // next yields no event of its own.
        dialer("startListening");
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        grant(Manifest.permission.READ_PHONE_STATE);
        // Both calls come before the UI thread registers.
        Thread pluginThread = new Thread(() -> { dialer("startListening"); dialer("startListening"); });
        pluginThread.start();
        pluginThread.join();
        // Draining the UI queue performs the registration, and the current offhook state is
        // expected to be held until addListener collects it, which puts offhook fourth.
        ShadowLooper.idleMainLooper();
        dialer("addListener", "eventName", "callState");
        setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Only one ringing entry and one idle entry are expected, so the two startListening calls
        // must deliver each change once.
        setCallState(TelephonyManager.CALL_STATE_IDLE);
        activity.onDestroy();
        // After onDestroy, which the bridge forwards to each plugin's handleOnDestroy, this change
        // must add nothing.
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(List.of("{}", "{}", "{}", "{\"state\":\"offhook\"}", "{\"state\":\"ringing\"}", "{\"state\":\"idle\"}"),
                answers);
    }

    @Implements(TelecomManager.class)
    public static class EndingTelecomManager extends ShadowTelecomManager {
        @Implementation
        public boolean endCall() {
            return true;
        }
    }

    @Test
    @Config(shadows = EndingTelecomManager.class)
    public void endCallAnswersTelecomOnlyWithThePermission() {
        // Without ANSWER_PHONE_CALLS this is expected to resolve {"ok":false}, not to reject.
        dialer("endCall");
        grant(Manifest.permission.ANSWER_PHONE_CALLS);
        dialer("endCall");
        assertEquals(List.of("{\"ok\":false}", "{\"ok\":true}"), answers);
    }

    @Test
    public void bringToFrontReordersMainActivity() {
        dialer("bringToFront");
        Intent front = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        // Flags are compared exactly, so any extra flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, front.getFlags());
        assertEquals(List.of("{}"), answers);
    }
}
