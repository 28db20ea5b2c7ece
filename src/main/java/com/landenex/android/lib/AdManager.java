/*
 * Loads optional ad and analytics SDKs by reflection, choosing them with application meta-data
 * flags, and forwards tracked events to every loaded SDK. onApplicationCreate rebuilds the list
 * from scratch. trackAdEvent parses the event JSON once and passes the same object to each SDK, in
 * the order the SDKs were loaded.
 */
package com.landenex.android.lib;

import android.app.Application;

import com.google.gson.JsonObject;
import com.landenex.android.share.IAdSDK;
import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexTools;

import java.util.ArrayList;

/*
 * 处理与广告SDK相关的事情
 */
public class AdManager {
    /**
     * Filled only by onApplicationCreate. Until then it is empty, and trackAdEvent sends events
     * nowhere.
     */
    protected ArrayList<IAdSDK> mAdSDKs;

    public AdManager()
    {
        mAdSDKs = new ArrayList<>();
    }

    /*
     * 初始化广告SDK
     */
    public void onApplicationCreate(Application application) {
        landenexLog.i("AdManager, onApplicationCreate");
        // Clearing first means a repeated call does not load duplicate SDK instances.
        mAdSDKs.clear();
        String tkVal = landenexTools.getApplicationMetaValue(application.getApplicationContext(), "com.landenex.android.UseTiktokAdSdk");
        String adjustVal = landenexTools.getApplicationMetaValue(application.getApplicationContext(), "com.landenex.android.UseAdjustAdSdk");
        String firebaseVal = landenexTools.getApplicationMetaValue(application.getApplicationContext(), "com.landenex.android.UseFirebaseAdSdk");

        // meta values carry a one-character prefix before "true"
        if (tkVal != null
                && !tkVal.isEmpty()
                && tkVal.substring(1).equalsIgnoreCase("true")) {
            // substring(1) drops the first character, so a flag of plain "true" becomes "rue" and
            // leaves the SDK disabled. The text after the first character must equal "true",
            // ignoring case.
            tryInitAdSDK(application, "com.landenex.android.ad.AdTiktok");
        }

        if (adjustVal != null
                && !adjustVal.isEmpty()
                && adjustVal.substring(1).equalsIgnoreCase("true")) {
            tryInitAdSDK(application, "com.landenex.android.ad.AdAdjust");
        }

        if (firebaseVal != null
                && !firebaseVal.isEmpty()
                && firebaseVal.substring(1).equalsIgnoreCase("true")) {
            tryInitAdSDK(application, "com.landenex.android.ad.AdFirebase");
        }
    }

    private void tryInitAdSDK(Application application, String className) {
        try {
            // Needs a public no-argument constructor. A class that is not bundled throws here; the
            // error is caught and logged, and the other SDKs still load. The instance is added
            // only after its onApplicationCreate runs, so one that throws there gets no events.
            IAdSDK adSDK = (IAdSDK) Class.forName(className).newInstance();
            adSDK.onApplicationCreate(application);
            mAdSDKs.add(adSDK);
            landenexLog.i("AdManager, add adSDK succeed, " + className);
        } catch (Exception e) {
            landenexLog.e("AdManager, add adSDK failed," + className + ",err:" + e.getMessage());
            landenexLog.e(e.getStackTrace());
        }
    }

    public void trackAdEvent(String eventName, String jsonStrParam) {
        landenexLog.d("AdManager trackAdEvent," + eventName + ",properties:" + jsonStrParam);
        if (mAdSDKs != null) {
            try {
                // A bad JSON string skips every SDK; an exception from one SDK is logged and the
                // SDKs after it still get this event.
                JsonObject jsObjParam = landenexGsonUtil.fromJson(jsonStrParam, JsonObject.class);
                for (IAdSDK adSDK : mAdSDKs) {
                    try {
                        adSDK.trackEvent(eventName, jsObjParam);
                    } catch (Exception e) {
                        landenexLog.e("AdManager trackAdEvent," + eventName + ",error:" + e.getMessage());
                        landenexLog.e(e.getStackTrace());
                    }
                }

            } catch (Exception e) {
                landenexLog.e("AdManager trackAdEvent," + eventName + ",error:" + e.getMessage());
                landenexLog.e(e.getStackTrace());
            }
        }
    }
}
