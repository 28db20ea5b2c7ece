/*
 * Application subclass that hands its two earliest hooks to landenexUnityPlugin.
 */
package com.landenex.android.unityplugin;

import android.app.Application;
import android.content.Context;

public class landenexApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so the plugin normally creates its library instance here.
        landenexUnityPlugin.onApplicationAttachBaseContext(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        landenexUnityPlugin.onApplicationCreate(this);
    }
}
