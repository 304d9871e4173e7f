/*
 * Follows a profile photo from the system picker through the crop screen and back to
 * ProfileActivity, then checks where it is displayed. Because Robolectric launches nothing,
 * pickAndCrop answers each startActivityForResult by hand: a file Uri goes to the picker request,
 * and the crop screen is built from the captured intent with its result fed back. Avatars are
 * checked by their middle pixel, using middle, until they show the expected colour. Native
 * graphics mode is needed so that decoded pixels hold real colours.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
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
    public void pickedAndCroppedPhotoIsShownOnProfileAndHomeAndASecondOneReplacesIt() throws Exception {
        // The server must be reachable so that open() can load the profile and enable saving.
        TestSupport.online();
        String user = TestSupport.registerUser("secret1", "1990-03-21");
        TestSupport.logIn(RuntimeEnvironment.getApplication(), user);
        ProfileActivity profile = ProfileActivityTest.open(user);
        ImageView avatar = profile.findViewById(R.id.profileAvatar);

        pickAndCrop(profile, Color.RED);
        // Each confirmed crop is announced with the saved-photo toast.
        assertEquals(profile.getString(R.string.profile_photo_saved), ShadowToast.getTextOfLatestToast());
        // Glide puts the placeholder up first, then the photo.
        TestSupport.waitUntil(() -> middle(avatar) == Color.RED);

        // A second photo shows at once, and on a newly opened profile and home too.
        pickAndCrop(profile, Color.BLUE);
        // The blue photo must replace the red one in the avatar that is already open.
        TestSupport.waitUntil(() -> middle(avatar) == Color.BLUE);
        // A freshly opened profile must load the stored photo, not an earlier one.
        ImageView reopened = ProfileActivityTest.open(user).findViewById(R.id.profileAvatar);
        TestSupport.waitUntil(() -> middle(reopened) == Color.BLUE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(profile, HomeActivity.class).putExtra("username", user)).setup().get();
        // Once a photo exists, Home shows its avatar card.
        assertEquals(View.VISIBLE, home.findViewById(R.id.homeProfileAvatarCard).getVisibility());
        ImageView homeAvatar = home.findViewById(R.id.homeProfileAvatar);
        TestSupport.waitUntil(() -> middle(homeAvatar) == Color.BLUE);
    }

    /** Taps the avatar, answers the system picker with an image of one colour and confirms the crop. */
    private static void pickAndCrop(ProfileActivity profile, int color) throws Exception {
        // The colour is in the file name, so the second pick writes a separate file instead of
        // overwriting the first.
        File picked = new File(profile.getCacheDir(), "gallery" + color + ".png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap image = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
            image.eraseColor(color);
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        profile.findViewById(R.id.profileAvatar).performClick();
        // Tapping the avatar must ask the system for content, and the test answers that request
        // with the picked file.
        IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The picked Uri makes the profile start the crop screen for a result.
        IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(ProfileImageCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The crop activity is built by hand from the captured intent, so it receives the same
        // extras the profile sent.
        ProfileImageCropActivity cropper = Robolectric.buildActivity(ProfileImageCropActivity.class, crop.intent).setup().get();
        TestSupport.waitUntil(() -> cropper.findViewById(R.id.confirmCropButton).isEnabled());
        cropper.findViewById(R.id.confirmCropButton).performClick();
        TestSupport.waitUntil(cropper::isFinishing);
        // The crop screen's own result code and intent are handed back to the profile, as the
        // system would do.
        shadowOf(profile).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** The avatar's middle pixel, rounded to a pure colour where one channel dominates (JPEG shifts it). */
    private static int middle(ImageView view) {
        // Returns 0 while the view holds no BitmapDrawable, for example before the photo arrives,
        // so waitUntil keeps polling.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // For example, a pixel of (250, 10, 5) counts as RED, while a mixed pixel is returned as
        // it is and matches neither colour.
        if (Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60) return Color.RED;
        if (Color.blue(pixel) > 200 && Color.green(pixel) < 60 && Color.red(pixel) < 60) return Color.BLUE;
        return pixel;
    }
}
