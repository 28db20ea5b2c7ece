/*
 * Receives one HTTP answer on the main thread: the data object of a code-1000 answer, or a code
 * and message, which are logged unless a subclass does more.
 */
package com.landenex.android.share.http;

import com.google.gson.JsonObject;
import com.landenex.android.share.utils.landenexLog;

public abstract class HttpRequestCallBack {
    protected abstract void onResponse(JsonObject object);

    protected void onError(int code, String errorMessage) {
        landenexLog.e("HttpRequestCallBack.onError, " + code + "," + errorMessage);
    }
}
