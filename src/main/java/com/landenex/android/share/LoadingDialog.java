/*
 * A full-screen, transparent loading indicator with a spinning view, kept as one static instance.
 * show creates and displays it only when none exists. dismissDialog closes it and clears the slot,
 * while onDestroy only clears the slot. The overridden show hides the system bars and starts the
 * rotation, and hide stops it.
 */
package com.landenex.android.share;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexWindow;

public class LoadingDialog extends Dialog {

    private final View loadingView;
    private final TextView titleView;
    private final Animation animation;

    /**
     * Non-null from the first show until dismissDialog, a cancel or onDestroy; while it is set,
     * further show calls are ignored. It holds the Context from that first show.
     */
    private static LoadingDialog loadingDialog;

    public LoadingDialog(Context context) {
        // The style is resolved by name at runtime; if it is missing, getIdentifier returns 0 and
        // the default dialog theme applies.
        super(context, context.getResources().getIdentifier("landenex_dialog_style", "style", context.getPackageName()));
        setCanceledOnTouchOutside(true);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(R.layout.landenex_loading_dialog);
        loadingView = findViewById(R.id.landenex_loading_view);
        titleView = findViewById(R.id.landenex_title);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        // Rotates about the view's centre (pivot 0.5), one full turn every 1000 ms, restarting
        // without end while shown.
        animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        animation.setDuration(1000); // 设置动画持续时间
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE); // 设置重复次数
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public static void show(Context context) {
        show(context, "", false);
    }

    public static void show(Context context, boolean cancelable) {
        show(context, "", cancelable);
    }

    /**
     * title is a string resource name, not display text. An unknown name yields id 0, getString
     * throws, and the error is caught and logged, leaving the title view as inflated. A null or
     * empty title hides the title view.
     */
    public static void show(Context context, String title, boolean cancelable) {
        if (loadingDialog != null){
            return;
        }
        loadingDialog = new LoadingDialog(context);
        loadingDialog.setCancelable(cancelable);
        // A cancelled dialog frees the slot as dismissDialog does.
        loadingDialog.setOnCancelListener(dialog -> { if (loadingDialog == dialog) loadingDialog = null; });
        loadingDialog.show();

        if(!TextUtils.isEmpty(title)) {
            try {
                int stringId = context.getResources().getIdentifier(title, "string", context.getPackageName());
                loadingDialog.setTitle(context.getResources().getString(stringId));
            }
            catch (Exception e){
                landenexLog.e("get title string failed, " + title);
                landenexLog.e(e);
            }
        }
        else {
            loadingDialog.hideTitle();
        }
    }

    public static void dismissDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Clearing the slot lets the next show create a fresh dialog.
            loadingDialog = null;
        }
    }

    /**
     * Drops the reference without dismissing, so a later show builds a new dialog.
     */
    public static void onDestroy(){
        loadingDialog = null;
    }

    private void fullScreenImmersive(View view) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void show() {
        // The window is made non-focusable while it is shown so that showing it does not bring
        // back the system bars; focusability is restored afterwards so the dialog can take input.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        fullScreenImmersive(getWindow().getDecorView());
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        landenexWindow.hideSystemUI(getWindow());

        loadingView.startAnimation(animation);
    }

    @Override
    public void hide() {
        // hide keeps the static instance set, so later show calls stay ignored until dismissDialog
        // runs.
        super.hide();
        loadingView.clearAnimation();
    }

    @Override
    public void setTitle(CharSequence title){
        super.setTitle(title);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
    }

    private void hideTitle(){
        titleView.setVisibility(View.GONE);
    }
}
