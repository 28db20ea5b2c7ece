/*
 * Stand-in for the TikTok Business SDK (not served by any registry): keeps the config it is
 * started with and logs each event with its properties.
 */
package com.tiktok;

import android.content.Context;
import android.util.Log;

import com.tiktok.appevents.base.TTBaseEvent;

public class TikTokBusinessSdk {
    private static final String TAG = "TikTokBusinessSdk";
    private static TTConfig config;
    private static boolean tracking;

    public static class TTConfig {
        final Context context;
        String appId;
        String ttAppId;
        boolean autoIapTrack;

        public TTConfig(Context context) {
            this.context = context;
        }

        public TTConfig setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public TTConfig setTTAppId(String ttAppId) {
            this.ttAppId = ttAppId;
            return this;
        }

        public TTConfig enableAutoIapTrack() {
            autoIapTrack = true;
            return this;
        }
    }

    public static void initializeSdk(TTConfig ttConfig) {
        config = ttConfig;
        Log.i(TAG, "initializeSdk appId=" + ttConfig.appId + " ttAppId=" + ttConfig.ttAppId + " autoIapTrack=" + ttConfig.autoIapTrack);
    }

    public static void startTrack() {
        if (config == null) {
            throw new IllegalStateException("initializeSdk first");
        }
        tracking = true;
        Log.i(TAG, "startTrack");
    }

    /**
     * Only writes the event to the log, while the TikTok Business SDK records events and reports
     * them to TikTok's servers.
     */
    public static void trackTTEvent(TTBaseEvent event) {
        if (!tracking) {
            Log.w(TAG, "not tracking, dropped " + event);
            return;
        }
        Log.i(TAG, "trackTTEvent " + event);
    }
}
