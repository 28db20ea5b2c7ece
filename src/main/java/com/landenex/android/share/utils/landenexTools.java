/*
 * Static helpers used across the library. They cover toasts keyed by string-resource name and
 * saving a base64 image or a window snapshot to the gallery through ImageSaver. They also handle
 * window and system brightness, reading raw and asset text, and reading manifest meta-data and
 * device identifiers. The gallery helpers hand off to ImageSaver, which reports back on the main
 * thread, where the result is turned into a toast.
 */
package com.landenex.android.share.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class landenexTools {

    public static void showToast(Context context, String string_id) {
        int stringId = landenexResourceTools.getStringId(context, string_id);
        // A non-zero ID uses the resource-ID overload; otherwise the key text itself is shown as
        // the message.
        Toast toast = (stringId != 0 ? Toast.makeText(context, stringId, Toast.LENGTH_SHORT)
                : Toast.makeText(context, string_id, Toast.LENGTH_SHORT));
        toast.show();
    }

    /**
     * Save the picture to the phone gallery.
     *
     * @param activity The Activity object.
     * @param imgData  image data using base64 encoding.
     * @param fileName file name.
     */
    public static void saveImageDataToGallery(final Activity activity, final String imgData, final String fileName, final boolean enableFlipY) {
        if (activity != null) {
            // Appending the current millisecond time gives repeated saves distinct names, e.g.
            // "shot" followed by the epoch milliseconds.
            String img_file_name = fileName + System.currentTimeMillis();
            landenexLog.i("landenexLib, saveImageDataToGallery with flip, " + img_file_name);
            // Base64.decode throws IllegalArgumentException on malformed input, and that exception
            // is not caught here.
            byte[] bytes = Base64.decode(imgData, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // decodeByteArray returns null when the bytes are not a supported image format.
            if (bitmap == null) {
                landenexLog.e("landenexLib, BitmapFactory.decodeByteArray result failed");
                landenexTools.showToast(activity, "landenex_save_screen_failed");
                return;
            }
            if (enableFlipY) {
                Matrix matrix = new Matrix();
                // Scaling by (1, -1) mirrors the image vertically; createBitmap with the matrix
                // produces a new, flipped bitmap.
                matrix.postScale(1, -1); // here: 1 indicates x axis and -1 is y axis
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            }

            // A fresh ImageSaver is used per call, and its callback arrives on the main thread, so
            // showing a toast there is valid.
            ImageSaver imageSaver = new ImageSaver(activity);
            imageSaver.saveBitmapToGallery(bitmap, img_file_name, (success, uri) -> {
                if (success) {
                    showToast(activity, "landenex_save_image_success");
                } else {
                    showToast(activity, "landenex_save_image_failed");
                }
            });


        }
    }

    /**
     * Save the screen capture to the phone gallery.
     *
     * @param activity The Activity object.
     */
    public static void saveScreenToGallery(final Activity activity) {
        if (activity != null) {
            String img_file_name = "landenex-screen-" + System.currentTimeMillis();
            landenexLog.i("landenexLib, saveScreenToGallery," + img_file_name);
            View rootView = activity.getWindow().getDecorView();
            // Dimensions come from the decor view, which must already be laid out; a zero width or
            // height makes createBitmap throw IllegalArgumentException.
            Bitmap snapshot = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(snapshot);
            // Drawing the decor view into the canvas captures the window's current contents into
            // the snapshot bitmap.
            rootView.draw(canvas);


            ImageSaver imageSaver = new ImageSaver(activity);
            imageSaver.saveBitmapToGallery(snapshot, img_file_name, (success, uri) -> {
                if (success) {
                    showToast(activity, "landenex_save_screen_success");
                } else {
                    showToast(activity, "landenex_save_screen_failed");
                }
            });
        }
    }

    public static void setScreenBrightness(final Activity activity, final int brightness) {
        if (activity != null) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // Maps a 0–255 value onto the 0–1 window scale, so 128 becomes about 0.502. The change
            // applies only to this window, not to the system setting.
            lp.screenBrightness = brightness / 255f;
            window.setAttributes(lp);
        }
    }

    public static int getSystemScreenBrightness(final Activity activity) {
        if (activity != null) {
            ContentResolver contentResolver = activity.getContentResolver();
            try {
                // Reads the system-wide brightness setting; a null activity or a missing setting
                // both fall through to the default of 255.
                return Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
                landenexLog.exception(e);
            }
        }

        return 255;
    }

    public static String readRawTextFile(Context ctx, int resId) {
        InputStream inputStream = ctx.getResources().openRawResource(resId);

        InputStreamReader inputReader = new InputStreamReader(inputStream);
        BufferedReader bufReader = new BufferedReader(inputReader);
        String line;
        StringBuilder text = new StringBuilder();
        try (bufReader) {
            // readLine strips line terminators and lines are appended without a separator, so
            // "a\nb" comes back as "ab". An IOException returns whatever text was read so far.
            while ((line = bufReader.readLine()) != null)
                text.append(line);
        } catch (IOException e) {
            landenexLog.exception(e);
        }
        return text.toString();
    }

    public static String readAssetsTextFile(Context ctx, String filename) {
        try {
            InputStream inputStream = ctx.getAssets().open(filename);
            // available() is used as the full file size. If read returns fewer bytes, only a log
            // line is written and the rest of the buffer stays zero-filled.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            int read = inputStream.read(buffer);
            if (read != size) {
                landenexLog.e("read file length illegal, " + filename);
            }
            inputStream.close();
            // The bytes are decoded as UTF-8; null is returned only when opening or reading throws
            // an IOException.
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            landenexLog.exception(e);
        }

        return null;
    }

    public static String getApplicationMetaValue(Context ctx, String key) {
        try {
            String pkgName = ctx.getPackageName();
            ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);

            // Returns null when the key or the whole meta-data is absent; "" is returned only when
            // the package lookup throws.
            return appInfo.metaData == null ? null : appInfo.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            landenexLog.exception(e);
        }

        return "";
    }

    public static String getAndroidId(Context ctx) {
        try {
            // Any exception from the settings lookup is logged at debug level and turned into a
            // null result.
            return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            landenexLog.d("GetAndroidId failed: " + e.getMessage());
            return null;
        }
    }


    public static String getAppName(Context context) {
        return context.getPackageManager()
                .getApplicationLabel(context.getApplicationInfo()).toString();
    }

    public static String getThrowableMsg(Throwable e) {
        // Prefers the message of the immediate cause, looking only one level deep; the result may
        // be null when that message is absent.
        Throwable cause = e.getCause();
        if (null != cause) {
            return cause.getMessage();
        }
        return e.getMessage();
    }
}
