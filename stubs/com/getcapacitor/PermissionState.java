// Stand-in for Capacitor's PermissionState (see README).
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    PROMPT
}
