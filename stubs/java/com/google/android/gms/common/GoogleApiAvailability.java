/*
 * Stand-in for Google Play services on the device (com.google.android.gms), which the Drive screens
 * reach through google-api-client-android. The Play-services runtime and Google sign-in cannot be had
 * here, so this is a plain replacement with only the members the app and that library call.
 * Play services always count as available: the account picker and token stand-ins take their place.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }
}
