/*
 * Unity player activity that passes every lifecycle callback, new intent, activity result and
 * permission result on to the static landenexUnityPlugin bridge. Each override calls the superclass
 * first, so the player handles the event before the plugin does. The plugin ignores these calls
 * until the application hooks have created its library instance.
 */
package com.landenex.android.unityplugin;

import android.content.Intent;
import android.os.Bundle;

public class landenexActivity extends landenexUnityPlayerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bundle is forwarded unchanged and is null on a fresh start; the plugin receives an
        // activity that super.onCreate has already set up.
        landenexUnityPlugin.onActivityCreate(this, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        landenexUnityPlugin.onActivityStart(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        landenexUnityPlugin.onActivityRestart(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        landenexUnityPlugin.onActivityPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        landenexUnityPlugin.onActivityResume(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        landenexUnityPlugin.onActivityStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        landenexUnityPlugin.onActivityDestroy(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        landenexUnityPlugin.onActivityNewIntent(this, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        landenexUnityPlugin.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Unlike the other forwards this one passes no activity; the plugin uses
        // UnityPlayer.currentActivity itself.
        landenexUnityPlugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
