/*
 * An ad or analytics SDK that AdManager loads by reflection: started with the application, then
 * given each tracked event with its parameters.
 */
package com.landenex.android.share;

import android.app.Application;

import com.google.gson.JsonObject;

public interface IAdSDK {
    void onApplicationCreate(Application application);

    void trackEvent(String eventName, JsonObject params);
}
