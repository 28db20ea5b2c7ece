/*
 * Saves a Bitmap as a PNG into the shared Pictures collection and reports the outcome through
 * SaveCallback on the main thread. saveBitmapToGallery first checks permission; if it is missing,
 * the arguments are stashed in the pending fields, permission is requested, and the grant callback
 * either resumes the save or reports failure before clearing the stash. executeSave does the write
 * on a new background thread, where saveImageToGalleryInternal uses MediaStore insertion on API
 * 29+ and a direct file write below that. Both paths end with a media-scan broadcast, and release
 * clears any stashed request.
 */
package com.landenex.android.share.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.landenex.android.share.permission.landenexPermission;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * 图片保存到图库的公共工具类，支持Android 10及以上分区存储适配
 */
public class ImageSaver {
    private final Activity context;
    /**
     * The pending fields hold only the latest request waiting on the permission prompt, so a
     * second call made before the answer replaces the first request's bitmap, name and callback.
     */
    private Bitmap pendingBitmap;
    private String pendingDisplayName;
    private SaveCallback pendingSaveCallback;

    public ImageSaver(Activity context) {
        this.context = context;
    }

    public interface SaveCallback {
        void onResult(boolean success, Uri uri);
    }

    /**
     * 保存Bitmap到系统图库（自动处理权限）
     *
     * @param bitmap          要保存的Bitmap
     * @param displayName     图片显示名称
     * @param onSaveCompleted 保存结果回调
     */
    public void saveBitmapToGallery(Bitmap bitmap, String displayName, SaveCallback onSaveCompleted) {
        // From API 29 on, hasStoragePermission always returns true, so saves go straight to the
        // background write without any prompt.
        if (hasStoragePermission()) {
            executeSave(bitmap, displayName, onSaveCompleted);
        } else {
            pendingBitmap = bitmap;
            pendingDisplayName = displayName;
            pendingSaveCallback = onSaveCompleted;
            // The lambda reads the pending fields rather than the method parameters, so it acts on
            // whatever request is stashed at the moment the answer arrives.
            landenexPermission.requestPermissions(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE, "requestSaveImageToGallery", granted -> {
                if (granted) {
                    executeSave(pendingBitmap, pendingDisplayName, pendingSaveCallback);
                } else {
                    if (pendingSaveCallback != null) {
                        pendingSaveCallback.onResult(false, null);
                    }
                    landenexTools.showToast(ImageSaver.this.context, "deniedSaveImageToGallery");
                }
                // This runs after both branches, so the stash is emptied whether permission was
                // granted or denied; executeSave has already captured its own copies of the
                // arguments.
                clearPendingSaveData();
            });
        }
    }

    /**
     * 核心保存方法，适配不同Android版本的存储API
     *
     * @param bitmap          要保存的Bitmap
     * @param displayName     图片显示名称
     * @return 保存成功返回Uri，失败返回null
     */
    private Uri saveImageToGalleryInternal(Bitmap bitmap, String displayName) {
        // VERSION_CODES.Q is API 29, which is where the scoped-storage MediaStore path takes over
        // from direct file access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveImageUsingMediaStore(bitmap, displayName);
        } else {
            return saveImageToPublicDirectory(bitmap, displayName);
        }
    }

    /**
     * Android 10+ 分区存储方式保存
     */
    private Uri saveImageUsingMediaStore(Bitmap bitmap, String displayName) {
        ContentValues values = new ContentValues();
        // The extension is always appended, so a displayName of "photo" is stored as "photo.png",
        // and RELATIVE_PATH places the entry under the Pictures directory.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        try {
            Uri imageUri = this.context.getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // A null URI from insert skips the write and falls through to return null, which
            // callers see as failure.
            if (imageUri != null) {
                try (OutputStream outputStream = this.context.getContentResolver().openOutputStream(imageUri)) {
                    if (outputStream != null) {
                        // PNG is lossless, so the quality value 90 has no effect on the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                    }
                }
                notifyMediaScanner(imageUri);
                return imageUri;
            }
        } catch (Exception e) {
            // Any exception from insert, opening the stream or compression is logged and turned
            // into a null result.
            landenexLog.exception(e);
        }

        return null;
    }

    /**
     * 传统文件系统方式保存 (Android 9及以下)
     */
    private Uri saveImageToPublicDirectory(Bitmap bitmap, String displayName) {
        try {
            File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!picturesDir.exists()) {
                // If the directory cannot be created, the thrown exception lands in the catch
                // below and the method returns null.
                if (!picturesDir.mkdirs()) {
                    throw new Exception("mkdir failed," + picturesDir);
                }
            }

            File imageFile = new File(picturesDir, displayName + ".png");
            // FileOutputStream truncates an existing file, so a repeated name overwrites the
            // earlier image.
            try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
            }

            Uri imageUri = Uri.fromFile(imageFile);
            notifyMediaScanner(imageUri);

            return imageUri;
        } catch (Exception e) {
            landenexLog.exception(e);
            return null;
        }
    }

    /**
     * 通知媒体库刷新
     */
    private void notifyMediaScanner(Uri uri) {
        // The broadcast asks the media scanner to index the given URI so the image shows up in
        // gallery apps.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        this.context.sendBroadcast(mediaScanIntent);
    }

    /**
     * 检查是否拥有存储权限
     */
    private boolean hasStoragePermission() {
        // From API 29, writes go through MediaStore insertion, and that path is treated as needing
        // no runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        return ContextCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 执行保存操作
     */
    private void executeSave(Bitmap bitmap, String displayName, SaveCallback callback) {
        // A new thread is started for every call, which keeps compression and disk I/O off the
        // caller's thread.
        new Thread(() -> {
            Uri result = saveImageToGalleryInternal(bitmap, displayName);
            // Success is derived only from a non-null URI; the result is then posted to the main
            // looper so callbacks can touch UI directly.
            boolean success = (result != null);

            // 在主线程返回结果
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callback != null) {
                    callback.onResult(success, result);
                }
            });
        }).start();
    }

    /**
     * 清理暂存的保存数据
     */
    private void clearPendingSaveData() {
        pendingBitmap = null;
        pendingDisplayName = null;
        pendingSaveCallback = null;
    }

    /**
     * Drops the stashed bitmap, name and callback references held for a pending permission
     * request.
     */
    public void release() {
        clearPendingSaveData();
    }
}
