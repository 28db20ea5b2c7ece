/*
 * Stand-in for Google Play Games v2 sign-in: the player is signed in once signIn has run in this
 * process, and a signed-in player gets a fresh server auth code for a client id.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.gamessignin.AuthResponse;
import com.google.android.gms.games.gamessignin.AuthScope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.UUID;

public class GamesSignInClient {
    private static boolean signedIn;

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(signedIn));
    }

    public Task<AuthenticationResult> signIn() {
        signedIn = true;
        return Tasks.forResult(new AuthenticationResult(true));
    }

    public Task<AuthResponse> requestServerSideAccess(String serverClientId, boolean forceRefreshToken, List<AuthScope> scopes) {
        if (!signedIn || serverClientId == null || serverClientId.isEmpty()) {
            return Tasks.forException(new IllegalStateException("not signed in, or no server client id"));
        }
        return Tasks.forResult(new AuthResponse(UUID.randomUUID().toString()));
    }
}
