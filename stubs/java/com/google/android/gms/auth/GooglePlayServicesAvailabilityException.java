/*
 * Stand-in for Google Play services on the device (com.google.android.gms), which the Drive screens
 * reach through google-api-client-android. The Play-services runtime and Google sign-in cannot be had
 * here, so this is a plain replacement with only the members the app and that library call.
 * Never thrown by the token stand-in; google-api-client-android only reads its status code.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
