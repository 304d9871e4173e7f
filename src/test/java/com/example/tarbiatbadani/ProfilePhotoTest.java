package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilePhotoTest {

    @Test
    public void pickedAndCroppedPhotoIsShownOnProfileAndSavedForHome() throws Exception {
        TestSupport.online();
        String user = TestSupport.registerUser("secret1", "1990-03-21");
        TestSupport.logIn(RuntimeEnvironment.getApplication(), user);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap image = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
            image.eraseColor(Color.RED);
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ProfileActivity profile = ProfileActivityTest.open(user);
        ImageView avatar = profile.findViewById(R.id.profileAvatar);

        // Tapping the avatar opens the system picker (GetContent); the gallery answers with the image.
        avatar.performClick();
        IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The picked image goes to the crop screen; confirming there saves the photo.
        IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(ProfileImageCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        ProfileImageCropActivity cropper = Robolectric.buildActivity(ProfileImageCropActivity.class, crop.intent).setup().get();
        TestSupport.waitUntil(() -> cropper.findViewById(R.id.confirmCropButton).isEnabled());
        cropper.findViewById(R.id.confirmCropButton).performClick();
        TestSupport.waitUntil(cropper::isFinishing);
        shadowOf(profile).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        assertEquals(profile.getString(R.string.profile_photo_saved), ShadowToast.getTextOfLatestToast());
        // Glide puts the placeholder up first, then the photo.
        TestSupport.waitUntil(() -> isRed(middle(((BitmapDrawable) avatar.getDrawable()).getBitmap())));
        // activity_home is not there yet: HomeActivity.loadHomeProfilePhoto shows the card with this file
        // when ProfilePhotoHelper.hasPhoto is true.
        assertTrue(ProfilePhotoHelper.hasPhoto(profile));
        Bitmap home = ProfilePhotoHelper.loadBitmap(profile);
        assertTrue(isRed(middle(home)));
    }

    private static int middle(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static boolean isRed(int pixel) {
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }
}
