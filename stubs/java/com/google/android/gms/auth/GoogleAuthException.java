/*
 * Stand-in for Google Play services on the device (com.google.android.gms), which the Drive screens
 * reach through google-api-client-android. The Play-services runtime and Google sign-in cannot be had
 * here, so this is a plain replacement with only the members the app and that library call.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
