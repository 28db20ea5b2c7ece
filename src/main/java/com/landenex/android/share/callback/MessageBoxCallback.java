/*
 * Receives the button a message box was closed with; cancel does nothing unless overridden.
 */
package com.landenex.android.share.callback;

public interface MessageBoxCallback {
    void confirm();

    default void cancel() {}
}
