/*
 * Sends events to Firebase Analytics. onApplicationCreate stores the analytics instance in a field
 * that trackEvent uses, so it must be called first. Otherwise logEvent on the null field throws,
 * and the catch block only logs it. trackEvent converts each primitive JSON parameter into a
 * Bundle entry of matching type.
 */
package com.landenex.android.ad;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.landenex.android.share.IAdSDK;
import com.landenex.android.share.utils.landenexLog;

import java.util.Iterator;

public class AdFirebase implements IAdSDK {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onApplicationCreate(Application application) {

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(application);

        landenexLog.d("firebase.onApplicationCreate");
    }

    @Override
    public void trackEvent(String eventName, JsonObject params) {

        try {
            Iterator<String> iter = params.keySet().iterator();
            Bundle parameters = new Bundle();

            while (iter.hasNext()) {
                String key = iter.next();
                JsonElement _value = params.get(key);

                // Objects, arrays and JSON null are not primitives, so they are left out of the
                // Bundle without notice.
                if (_value.isJsonPrimitive()) {
                    JsonPrimitive _primitive = _value.getAsJsonPrimitive();

                    if (_primitive.isNumber()) {
                        // Every number is stored as a double, so 3 arrives as 3.0.
                        parameters.putDouble(key, _primitive.getAsNumber().doubleValue());
                    } else if (_primitive.isBoolean()) {
                        parameters.putBoolean(key, _primitive.getAsBoolean());
                    } else if (_primitive.isString()) {
                        parameters.putString(key, _primitive.getAsString());
                    } else {
                        parameters.putString(key, _primitive.getAsString());
                    }
                }
            }

            // The event name is passed through unchanged, and the Bundle holds only the converted
            // primitives.
            mFirebaseAnalytics.logEvent(eventName, parameters);

            landenexLog.d("firebase.trackEvent:" + eventName);
        } catch (Exception e) {
            // Any exception from reading a value or logging the event is swallowed here after
            // logging.
            landenexLog.e("firebase.trackEvent, exception:" + e.getMessage());
            landenexLog.e(e.getStackTrace());
        }
    }
}
