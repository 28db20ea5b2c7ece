/*
 * Tests device features that the SDK reaches through landenexUnityPlugin and landenexPermission:
 * saving images to the media store, screen brightness, and runtime permission prompts with their
 * tip and settings dialogs. Native graphics mode makes bitmaps real, so the pixels a test draws
 * can be read back from the saved PNG. Results are checked through toasts, media store rows,
 * window attributes and the answers delivered to the activity.
 */
package com.landenex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.widget.TextView;

import com.landenex.android.share.R;
import com.landenex.android.share.permission.landenexPermission;
import com.landenex.android.unityplugin.landenexUnityPlugin;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceTest extends GameTestBase {

    /** The PNG saved to Pictures under a name that starts with prefix, decoded. */
    private static Bitmap savedPicture(String prefix) throws Exception {
        ContentResolver resolver = app().getContentResolver();
        // Matches display names that start with prefix and end in .png. moveToLast takes the last
        // row returned, and the assertion fails when the cursor is null or no row matches.
        try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME},
                MediaStore.Images.Media.DISPLAY_NAME + " LIKE ?", new String[]{prefix + "%.png"}, null)) {
            assertTrue("no picture named " + prefix, cursor != null && cursor.moveToLast());
            // Column 0 is _ID, appended to the collection URI to open that one image's bytes.
            Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Test
    public void imageDataIsSavedFlippedAndBadDataIsRefused() throws Exception {
        startGame();
        // A 1×2 image, red on top and blue below, encoded as lossless PNG so the exact colours
        // survive the round trip.
        Bitmap picture = Bitmap.createBitmap(1, 2, Bitmap.Config.ARGB_8888);
        picture.setPixel(0, 0, Color.RED);
        picture.setPixel(0, 1, Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);

        // With the last argument true the saved picture comes out upside down: the assertions
        // below expect blue at row 0 and red at row 1.
        landenexUnityPlugin.saveImageDataToGallery(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT), "shot", true);
        // await keeps running the main looper until the success toast appears, rather than
        // checking after a single idle.
        await("the saved toast", () -> string("landenex_save_image_success").equals(lastToast()));
        Bitmap saved = savedPicture("shot");
        assertEquals(Color.BLUE, saved.getPixel(0, 0));
        assertEquals(Color.RED, saved.getPixel(0, 1));

        // Bytes that decode to no image end in the landenex_save_screen_failed toast, and this
        // call passes false for the last argument.
        landenexUnityPlugin.saveImageDataToGallery(Base64.encodeToString("no image".getBytes(), Base64.DEFAULT), "bad", false);
        idle();
        assertEquals(string("landenex_save_screen_failed"), lastToast());
    }

    @Test
    public void screenIsSavedAsASnapshot() throws Exception {
        startGame();
        landenexUnityPlugin.saveScreenToGallery();
        await("the saved toast", () -> string("landenex_save_screen_success").equals(lastToast()));
        // The screen snapshot is saved under a name starting with landenex-screen-, with the same
        // width as the window's decor view.
        Bitmap saved = savedPicture("landenex-screen-");
        assertEquals(game.getWindow().getDecorView().getWidth(), saved.getWidth());
    }

    @Test
    public void brightnessSetsTheWindowAndReadsTheSystem() {
        startGame();
        landenexUnityPlugin.setScreenBrightness(128);
        idle();
        // The level is divided by 255 for the window attribute, so 128 gives 128/255 ≈ 0.502.
        assertEquals(128 / 255f, game.getWindow().getAttributes().screenBrightness, 0.0001);
        // The system value is read from Settings: 77 written there comes back as 77, independent
        // of the 0.502 the window holds.
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 77);
        assertEquals(77, landenexUnityPlugin.getSystemScreenBrightness());
    }

    /** The system's permission screen answers for the camera, back through landenexActivity. */
    private void answer(int result) {
        // Each call takes the oldest pending start-for-result, so two requests in a row are
        // answered in the order they were made.
        ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        shadowOf(game).receiveResult(screen.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void permissionIsAskedWithATipAndAFinalDenialOffersTheSettings() {
        startGame();
        List<Boolean> answers = new ArrayList<>();
        // answers collects each callback result in order, so index 0 is this request and index 1
        // the next.
        landenexPermission.requestPermissions(game, Manifest.permission.CAMERA, "requestSaveImageToGallery", answers::add);
        Dialog tip = latestDialog();
        // While the system request is pending, a tip dialog shows the string resource named by the
        // third argument.
        assertEquals(string("requestSaveImageToGallery"), ((TextView) tip.findViewById(R.id.landenex_content)).getText().toString());
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);

        // Granting calls back true and dismisses the tip.
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(Boolean.TRUE, answers.get(0));
        assertFalse(tip.isShowing());

        landenexPermission.requestPermissions(game, Manifest.permission.CAMERA, "requestSaveImageToGallery", answers::add);
        ShadowActivity.PermissionsRequest again = shadowOf(game).getLastRequestedPermission();
        // Each request uses the next request code, one higher than the last.
        assertEquals(asked.requestCode + 1, again.requestCode);
        // A denial calls back false, and after the looper runs a dialog offers the app's settings
        // with the same message.
        answer(PackageManager.PERMISSION_DENIED);
        idle();
        assertEquals(Boolean.FALSE, answers.get(1));
        Dialog settings = latestDialog();
        assertEquals(string("requestSaveImageToGallery"), ((TextView) settings.findViewById(R.id.tv_message)).getText().toString());
        // Confirming opens the application details screen for this app's package URI.
        settings.findViewById(R.id.btn_confirm).performClick();
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:com.landenex.android", opened.getDataString());

        // after the denial the system asks for the tip; asked twice at once, no tip outlives the answers
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        landenexPermission.requestPermissions(game, Manifest.permission.CAMERA, "requestSaveImageToGallery", answers::add);
        // firstTip is the first of the two overlapping requests' dialogs, and latestDialog at the
        // end is the second.
        Dialog firstTip = latestDialog();
        landenexPermission.requestPermissions(game, Manifest.permission.CAMERA, "requestSaveImageToGallery", answers::add);
        answer(PackageManager.PERMISSION_GRANTED);
        answer(PackageManager.PERMISSION_GRANTED);
        assertFalse(firstTip.isShowing());
        assertFalse(latestDialog().isShowing());
    }
}
