/*
 * Shows short toasts whose text is resolved from a string-resource name, falling back to the name
 * itself when no resource matches. Any exception is logged rather than rethrown.
 */
package com.landenex.android.share.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast tool
 */

public class landenexToast {

    public static void show(final Context context, final String msg_id)
    {
        try {
            int strId = context.getResources().getIdentifier(msg_id,
                    "string", context.getPackageName());
            // For example, a msg_id with no matching resource is shown verbatim as the toast text.
            String msg = strId != 0 ? context.getResources().getString(strId) : msg_id;
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }catch (Exception e)
        {
            // Failures are logged and swallowed; Toast.makeText throws, for instance, when called
            // on a thread without a Looper.
            landenexLog.e( "landenexToast.show, failed");
            landenexLog.e( e);
        }
    }
    public static void showWithMessage(final Context context, final String msg_id, final String msg)
    {
        try {
            int strId = context.getResources().getIdentifier(msg_id,
                    "string", context.getPackageName());
            String _msg = strId != 0 ? context.getResources().getString(strId) : msg_id;

            // The resolved text and msg are joined with one space, so a resolved "Saved" plus
            // "a.png" shows "Saved a.png".
            Toast.makeText(context, _msg+' '+msg, Toast.LENGTH_SHORT).show();
        }catch (Exception e)
        {
            landenexLog.e( "landenexToast.show, failed");
            landenexLog.e( e);
        }
    }
}
