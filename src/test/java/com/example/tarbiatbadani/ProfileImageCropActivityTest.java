/*
 * Checks the crop screen on its own. A non-square PNG is written to the cache directory and passed
 * in as "image_uri", the test waits for decoding, then confirms the crop, and it expects RESULT_OK
 * plus a square photo of ProfilePhotoHelper.OUTPUT_SIZE_PX on each side. Native graphics mode
 * makes the bitmaps hold real pixels, so the saved file can be decoded and measured.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileImageCropActivityTest {

    @Test
    public void confirmSavesSquarePhotoAndReturnsOk() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // The 800 × 600 image is not square, so only the crop can produce the square output
            // checked below.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // ProfileActivity passes the picked image's Uri as "image_uri".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileImageCropActivity.class)
                .putExtra("image_uri", Uri.fromFile(picked));
        ProfileImageCropActivity activity = Robolectric.buildActivity(ProfileImageCropActivity.class, intent)
                .setup().get();
        View confirm = activity.findViewById(R.id.confirmCropButton);
        // Confirm is enabled once the image is decoded and fitted to the window.
        for (int i = 0; i < 500 && !confirm.isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        confirm.performClick();
        // Saving is asynchronous too, and finishing the activity marks it as done.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(ProfilePhotoHelper.hasPhoto(activity));
        Bitmap saved = BitmapFactory.decodeFile(ProfilePhotoHelper.getPhotoFile(activity).getAbsolutePath());
        // The 4:3 input must come out with equal width and height at the helper's output size.
        assertEquals(ProfilePhotoHelper.OUTPUT_SIZE_PX, saved.getWidth());
        assertEquals(ProfilePhotoHelper.OUTPUT_SIZE_PX, saved.getHeight());
    }
}
