/*
 * Finds the activity that answers MAIN/LAUNCHER through the package manager and starts it visible
 * on a 360x780 dp screen with native graphics, so drawing produces real pixels. It lets 3 s of
 * main-looper time pass, gathers the visible texts depth-first, then prints them and writes a PNG
 * of the decor view. Only then does it assert that the launcher is MainActivity and that the
 * login, register and version texts appear.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a launcher would: the MAIN/LAUNCHER activity of the manifest, with the
 * Application class. Prints the texts on the screen and writes target/screenshots/start.png.
 * The README's start command runs this class alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
public class AppStartTest {

    @Test
    public void launcherShowsLoginScreen() throws Exception {
        TestSupport.online();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        // Exactly one match is required; otherwise the activity to start would be ambiguous.
        assertEquals(1, found.size());
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name)
                .asSubclass(Activity.class);

        // visible() attaches the window so the decor view is laid out; without it the width and
        // height used for the bitmap would be zero.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        // Advances the looper clock, so delayed posts due within 3 s run before the screen is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen: " + launcher.getSimpleName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        File png = new File("target/screenshots/start.png");
        png.getParentFile().mkdirs();
        // createBitmap throws on a zero width or height, so this depends on the visible layout
        // above.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());

        // The assertions come after printing and the screenshot, so both outputs are still
        // produced when they fail.
        assertEquals(MainActivity.class, launcher);
        assertTrue(texts.contains(activity.getString(R.string.login_button)));
        assertTrue(texts.contains(activity.getString(R.string.register_button)));
        // The format string filled with "1.0" must equal a shown text exactly.
        assertTrue(texts.contains(activity.getString(R.string.app_version_format, "1.0")));
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // The hint counts only when the text is empty, and its parentheses keep it from
            // matching the asserted strings.
            if (text != null && text.length() > 0) texts.add(text.toString());
            else if (hint != null && hint.length() > 0) texts.add("(" + hint + ")");
        }
        // Children are visited in index order, so the list follows the view tree depth-first.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
