/*
 * Detects at run time whether optional libraries are present by trying to load one fixed marker
 * class per feature; each isSupport method is just a probe for its class name.
 */
package com.landenex.android.share.utils;

public class landenexClassTools {
    private static final String FB_CLASS_NAME = "com.facebook.FacebookSdk";
    private static final String WALLET_CLASS_NAME = "com.sininm.blockchain.WalletHelper";
    private static final String GOOGLE_LOGIN_CLASS_NAME = "com.google.android.gms.auth.api.signin.GoogleSignInAccount";
    /**
     * Class.forName also initialises the class when it is found; only ClassNotFoundException maps
     * to false, so other loading errors propagate to the caller.
     */
    public static boolean classIsExist(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isSupportFB() {
        return classIsExist(FB_CLASS_NAME);
    }
    public static boolean isSupportWallet() {
        return classIsExist(WALLET_CLASS_NAME);
    }
    public static boolean isSupportGoogleLogin() {
        return classIsExist(GOOGLE_LOGIN_CLASS_NAME);
    }
    public static boolean isSupportTrack() {
        return classIsExist("com.yxsdk.sdk.track.YXSDKTrack");
    }

}
