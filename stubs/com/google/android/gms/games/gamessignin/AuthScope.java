/*
 * Stand-in for Google Play Games v2 sign-in: the scopes a server auth code may ask for.
 */
package com.google.android.gms.games.gamessignin;

public enum AuthScope {
    OPEN_ID, EMAIL
}
