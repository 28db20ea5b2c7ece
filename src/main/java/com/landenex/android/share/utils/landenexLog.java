/*
 * Wraps android.util.Log with fixed tags and maps numeric priorities 1–6 to the verbose, debug,
 * info, warn and error calls. Every public method funnels into log, which replaces null messages
 * with "null" and splits long priority-5 messages into chunks.
 */
package com.landenex.android.share.utils;

import android.util.Log;

import java.util.Locale;

public class landenexLog {
    private static final String TAG = "LANDENEX";
    private static final String NET_TAG = "LANDENEX-HTTP";

    public static boolean isDebug = true;
    public static void v(Object msg) {
        log(TAG, msg, 1);
    }

    public static void d(Object msg) {
        log(TAG, msg, 2);
    }

    public static void i(Object msg) {
        log(TAG, msg, 3);
    }

    public static void w(Object msg) {
        log(TAG, msg, 4);
    }

    public static void e(Object msg) {
        log(TAG, msg, 5);
    }

    /**
     * Network messages are logged at warn level under their own NET_TAG.
     */
    public static void net(Object msg) {
        log(NET_TAG, msg, 4);
    }
    /**
     * Logs the exception message first, then one error line per stack frame tagged "LANDENEX stack"
     * and prefixed with its index, e.g. "0:" for the top frame.
     */
    public static void exception(Exception e) {
        log("LANDENEX Exception:"
                , e.getLocalizedMessage(), 5);
        StackTraceElement[] stackTraceElements = e.getStackTrace();
        for (int i = 0; i < stackTraceElements.length; i++) {
            log("LANDENEX stack", String.format(Locale.getDefault(), "%d:", i) + stackTraceElements[i].toString(), 5);
        }
    }

    private static void log(String tag, Object msg, int priority) {
        if (msg == null) msg = "null";

        switch (priority) {
            case 1:
                Log.v(tag, msg.toString());
                break;
            case 2:
                Log.d(tag, msg.toString());
                break;
            case 3:
                Log.i(tag, msg.toString());
                break;
            case 4:
                Log.w(tag, msg.toString());
                break;
            case 5:
                String string = msg.toString();
                //按长度分段输出
                int max_str_length = 2001 - tag.length();
                while (string.length() > max_str_length) {
                    Log.e(tag, string.substring(0, max_str_length));
                    string = string.substring(max_str_length);
                }
                //剩余部分
                Log.e(tag, string);
                break;
            // Priority 6 logs at error level without chunking; any priority outside 1–6 logs
            // nothing.
            case 6:
                Log.e(tag, msg.toString());
                break;
        }
    }
}
