/*
 * Stand-in for Google Play services on the device (com.google.android.gms), which the Drive screens
 * reach through google-api-client-android. The Play-services runtime and Google sign-in cannot be had
 * here, so this is a plain replacement with only the members the app and that library call.
 * The OAuth token: instead of asking Google, it hands out a fixed bearer token naming the account,
 * which the Drive stand-in server (stubs/drive_server.py) accepts.
 */
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("no account selected");
        }
        return "standin-" + accountName;
    }

    public static void clearToken(Context context, String token) {
    }
}
