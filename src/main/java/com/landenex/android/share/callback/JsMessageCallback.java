/*
 * Receives each message that a web page or a flow reports, as a type and its content.
 */
package com.landenex.android.share.callback;

public interface JsMessageCallback {
    void onJsMessage(String type, String content);
}
