/*
 * Builds a simple dialog from the landenex_messagebox layout with a confirm button and an optional
 * cancel button, and shows it on the UI thread. alert and confirm differ only in whether cancel is
 * enabled. Both post create and show through runOnUiThread, so they can be called from any thread.
 * The caller's MessageBoxCallback hears confirm, or cancel when the cancel button is pressed.
 */
package com.landenex.android.share.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.landenex.android.share.R;
import com.landenex.android.share.callback.MessageBoxCallback;

public class landenexMessageBox {
    @SuppressLint("InflateParams")
    static Dialog create(final Context context, final String title, final String message, boolean hasCancel, final MessageBoxCallback mbc) {
        final Dialog popDialog = new Dialog(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.landenex_messagebox, null);
        TextView tv_message = view.findViewById(R.id.tv_message);
        tv_message.setText(message);
        // 确定按钮
        Button btn_confirm = view.findViewById(R.id.btn_confirm);
        // If no string resource has this name, getString returns the name itself, so the button
        // still gets a label.
        btn_confirm.setText(landenexResourceTools.getString(context, "messeageBoxButtonTitleOk"));
        btn_confirm.setOnClickListener(v -> {
            // 确定操作
            popDialog.dismiss();
            if (null != mbc) mbc.confirm();
        });
        Button btn_cancel = view.findViewById(R.id.btn_cancel);
        if (hasCancel) { //如果要显示关闭按钮
            btn_cancel.setText(landenexResourceTools.getString(context, "messeageBoxButtonTitleCancel"));
            // 关闭当前窗口
            btn_cancel.setOnClickListener(v -> {
                popDialog.dismiss();
                if (null != mbc) mbc.cancel();
            });

        }else{
            // INVISIBLE hides the button but, unlike GONE, keeps its space in the layout.
            btn_cancel.setVisibility(View.INVISIBLE);
        }
        popDialog.setContentView(view);

        Window win = popDialog.getWindow();
        if (win != null) {
            // 设置透明背景
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return popDialog;
    }

    public static void alert(final Activity activity, final String title, final String message, final MessageBoxCallback mbc) {
        activity.runOnUiThread(() -> {
            Dialog dialog = create(activity, title, message, false, mbc);
            dialog.show();
        });
    }

    public static void confirm(final Activity activity, final String title, final String message, final MessageBoxCallback mbc) {
        activity.runOnUiThread(() -> {
            Dialog dialog = create(activity, title, message, true, mbc);
            dialog.show();
        });
    }
}
