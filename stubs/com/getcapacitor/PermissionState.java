// Stand-in for Capacitor's PermissionState (see README): it never asks, so it stays PROMPT.
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    PROMPT
}
