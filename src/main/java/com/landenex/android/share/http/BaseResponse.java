/*
 * The SDK server's answer: a code (1000 on success), a message, and the data object that
 * HttpRequestCallBack.onResponse receives.
 */
package com.landenex.android.share.http;

import com.google.gson.JsonObject;

public class BaseResponse<T> {
    public int code;
    public String msg;
    public JsonObject data;
}
