package com.norsalia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    // Register the native Dialer plugin before the bridge starts.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which starts the bridge.
        registerPlugin(DialerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
