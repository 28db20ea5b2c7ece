/*
 * Stand-in for Google Play Games v2 sign-in (not served by any registry; a sign-in service is not
 * rebuilt): initialize must run before a sign-in client is asked for.
 */
package com.google.android.gms.games;

import android.content.Context;

public class PlayGamesSdk {
    static boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }
}
