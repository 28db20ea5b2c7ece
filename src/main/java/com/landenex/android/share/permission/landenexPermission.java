/*
 * Requests one runtime permission at a time and routes the system's answer back to a per-request
 * callback. requestPermissions stores the callback and rationale under a fresh request code in a
 * shared static map, may show a tip dialog, and then asks the system. The host Activity must
 * forward its onRequestPermissionsResult here for the callback to fire. SharedPreferences remember
 * which permissions have been asked, and that record decides whether the tip dialog appears. After
 * a denial that the system will no longer explain, a confirm box offers the app's settings screen.
 */
package com.landenex.android.share.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.landenex.android.share.callback.MessageBoxCallback;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexMessageBox;
import com.landenex.android.share.utils.landenexResourceTools;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class landenexPermission {
    public interface PermissionCallback {
        void onResult(boolean success);
    }

    private static final Map<Integer, PermissionRequest> pendingPermissionRequests = new HashMap<>();
    /**
     * Codes start at 1001 because incrementAndGet increments before it returns.
     */
    private static final AtomicInteger requestCodeGenerator = new AtomicInteger(1000);

    private static class PermissionRequest {
        PermissionCallback callback;
        String permission;
        String rationale;

        PermissionRequest(PermissionCallback callback, String permission, String rationale) {
            this.callback = callback;
            this.permission = permission;
            this.rationale = rationale;
        }
    }

    /**
     * Marks the permission as asked in the "landenexPermission" preferences file, keyed by the
     * permission name. apply() writes the change asynchronously.
     */
    public static void savePermissionRequested(Activity context, String permission) {
        landenexLog.i("landenexPermission.savePermissionRequested," + permission);
        SharedPreferences sp = context.getSharedPreferences("landenexPermission", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(permission, true);
        editor.apply();
    }

    /**
     * True when the system asks for a rationale, or when the permission has never been recorded as
     * asked, so a first request also shows the tip. False once a request has been recorded and the
     * system no longer asks for a rationale.
     */
    public static boolean shouldShowRationale(Activity context, String permission) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(context, permission)) {
            return true;
        }

        SharedPreferences sp = context.getSharedPreferences("landenexPermission", Context.MODE_PRIVATE);

        return !sp.getBoolean(permission, false);
    }

    public static void requestPermissions(Activity context,
                                          String permission, String rationale,
                                          PermissionCallback callback) {

        int requestCode = requestCodeGenerator.incrementAndGet();
        // Stored before the system call so that the result handler can find the callback by this
        // code.
        pendingPermissionRequests.put(requestCode, new PermissionRequest(callback, permission, rationale));
        boolean needShowRationale = shouldShowRationale(context, permission);
        landenexLog.i("landenexPermission.requestPermissions," + permission
                + ",requestCode:" + requestCode
                + ",needShowRationale:" + needShowRationale
                + ",requestCode:" + requestCode);

        if (needShowRationale) {
            // The rationale is resolved through landenexResourceTools.getString before display, and
            // the dialog stays up until the result arrives.
            landenexPermissionTipDialog.showDialog(context, landenexResourceTools.getString(context, rationale));
        }

        ActivityCompat.requestPermissions(
                context,
                new String[]{permission},
                requestCode
        );
    }

    public static void onRequestPermissionsResult(Activity context,
                                                  int requestCode,
                                                  String[] permissions,
                                                  int[] grantResults) {

        landenexLog.i("landenexPermission.onRequestPermissionsResult," +
                " requestCode:" + requestCode);

        // Closes the tip shown by requestPermissions. This also runs for unknown request codes.
        landenexPermissionTipDialog.dismissDialog();

        // Only the first permission is recorded and checked, which matches the single-permission
        // requests made here.
        if (permissions.length > 0) {
            savePermissionRequested(context, permissions[0]);
        }

        PermissionRequest request = pendingPermissionRequests.get(requestCode);
        if (request == null) {
            landenexLog.i("landenexPermission.onRequestPermissionsResult, not found request");
            return;
        }
        // An empty grantResults counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (request.callback != null) {
            request.callback.onResult(granted);
        }

        if (granted) {
            pendingPermissionRequests.remove(requestCode);
            return;
        }
        // Reached only on denial. When the system declines to show a rationale after a denial, it
        // may no longer prompt for this permission, so the confirm box links to this app's details
        // screen in Settings.
        if (permissions.length > 0 && !ActivityCompat.shouldShowRequestPermissionRationale(context, permissions[0])) {
            landenexLog.i("landenexPermission.onRequestPermissionsResult, show confirm dialog");
            landenexMessageBox.confirm(context, "", landenexResourceTools.getString(context, request.rationale), new MessageBoxCallback() {
                @Override
                public void confirm() {
                    Uri uri = Uri.parse("package:" + context.getPackageName());
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                    context.startActivity(intent);
                }
            });
        }
        // The entry is removed after both outcomes. A request whose result never arrives stays in
        // the map.
        pendingPermissionRequests.remove(requestCode);
    }
}
