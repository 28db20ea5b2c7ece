/*
 * Stand-in for Google Play Games v2 sign-in: hands out the sign-in client.
 */
package com.google.android.gms.games;

import android.app.Activity;

public class PlayGames {
    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        if (!PlayGamesSdk.initialized) {
            throw new IllegalStateException("PlayGamesSdk.initialize was not called");
        }
        return new GamesSignInClient();
    }
}
