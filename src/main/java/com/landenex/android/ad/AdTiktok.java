/*
 * Starts the TikTok Business SDK from manifest meta-data when the application is created and sends
 * named events through it. onApplicationCreate sets up and starts tracking, with in-app purchase
 * tracking turned on automatically. trackEvent builds an event from the primitive JSON parameters
 * and fires it. Both methods catch and log every exception, so a failure never reaches the caller.
 */
package com.landenex.android.ad;

import android.app.Application;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.landenex.android.share.IAdSDK;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexTools;
import com.tiktok.TikTokBusinessSdk;
import com.tiktok.appevents.base.TTBaseEvent;

import java.util.Iterator;

public class AdTiktok implements IAdSDK {

    @Override
    public void onApplicationCreate(Application application) {

        String bundleId = application.getPackageName();
        // The raw value is stripped of its prefix inside the try block, so an absent meta value
        // throws there and is caught.
        String tiktokAppId = landenexTools.getApplicationMetaValue(application.getApplicationContext(), "com.landenex.android.TiktokAppId");

        try {

            // Meta value carries a two-character prefix
            String _appId = tiktokAppId.substring(2);

            // The app's package name is passed as the app id, and the stripped meta value is
            // passed as the TikTok app id.
            TikTokBusinessSdk.TTConfig ttConfig = new TikTokBusinessSdk.TTConfig(application.getApplicationContext())
                    .setAppId(bundleId)
                    .setTTAppId(_appId)

                    .enableAutoIapTrack();

            // Tracking is started only after initializeSdk returns, and both calls are skipped if
            // building the configuration threw.
            TikTokBusinessSdk.initializeSdk(ttConfig);
            TikTokBusinessSdk.startTrack();

            landenexLog.d("tiktok.onApplicationCreate, " + bundleId + ", tiktokAppId:" + _appId);
        } catch (Exception e) {
            // On failure the SDK is left uninitialized, and later trackEvent calls are still
            // attempted.
            landenexLog.e("tiktok.onApplicationCreate failed, " + e.getMessage());
        }

    }

    @Override
    public void trackEvent(String eventName, JsonObject params) {

        try {
            Iterator<String> iter = params.keySet().iterator();

            // Use TTBaseEvent.Builder can create any event you want
            TTBaseEvent.Builder ttBuilder = TTBaseEvent.newBuilder(eventName);

            while (iter.hasNext()) {
                String key = iter.next();
                JsonElement _value = params.get(key);

                // Non-primitive values (objects, arrays, JSON null) are skipped. Numbers are
                // passed as Number, so unlike the Firebase path an integer such as 3 is not turned
                // into a double here.
                if (_value.isJsonPrimitive()) {
                    JsonPrimitive _primitive = _value.getAsJsonPrimitive();

                    if (_primitive.isNumber()) {
                        ttBuilder.addProperty(key, _primitive.getAsNumber());
                    }
                    else if (_primitive.isBoolean()) {
                        ttBuilder.addProperty(key, _primitive.getAsBoolean());
                    }
                    else if (_primitive.isString()) {
                        ttBuilder.addProperty(key, _primitive.getAsString());
                    }
                }
            }

            // This function will do the event building and fire the event
            TikTokBusinessSdk.trackTTEvent(ttBuilder.build()); //log this event

            landenexLog.d("tiktok.trackEvent:" + eventName);
        }
        catch (Exception e) {
            // Errors while reading parameters or firing the event are logged, and the event is
            // lost.
            landenexLog.e("tiktok.trackEvent, exception:" + e.getMessage());
            landenexLog.e(e.getStackTrace());
        }
    }
}
