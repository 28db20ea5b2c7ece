/*
 * Shows a non-cancellable hint pinned to the top of the screen while a permission prompt is open.
 * The current dialog is kept in a static field so that dismissDialog can close it from anywhere.
 * showDialog dismisses an earlier dialog before it replaces that field.
 */
package com.landenex.android.share.permission;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.landenex.android.share.R;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexResourceTools;

public class landenexPermissionTipDialog extends Dialog {

    private static landenexPermissionTipDialog tipDialog;

    /**
     * Back presses and outside touches are ignored, so only dismissDialog closes the dialog. The
     * layout must provide the landenex_content text view.
     */
    public landenexPermissionTipDialog(Context context) {
        super(context);
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        this.setContentView(R.layout.landenex_permission_tip_dialog);
    }

    public static void showDialog(Context context, String text) {
        String content = landenexResourceTools.getString(context, text);

        if (tipDialog != null) {
            tipDialog.dismiss();
        }
        tipDialog = new landenexPermissionTipDialog(context);

        TextView contentTxt = tipDialog.findViewById(R.id.landenex_content);
        contentTxt.setText(content);

        Window window = tipDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams wl = window.getAttributes();
            // The dialog is centred at the top and sized to its content. Its window background is
            // transparent, so only the layout's own drawing shows.
            wl.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            wl.x = 0;
            wl.y = 0;
            wl.width = WindowManager.LayoutParams.WRAP_CONTENT;
            wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wl);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        tipDialog.show();
        landenexLog.i("landenexPermissionTipDialog.showDialog," + text);
    }

    public static void dismissDialog() {
        if (tipDialog != null) {
            tipDialog.dismiss();
            tipDialog = null;
        }
        landenexLog.i("landenexPermissionTipDialog.dismissDialog");
    }
}
