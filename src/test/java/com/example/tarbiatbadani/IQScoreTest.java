/*
 * Robolectric test of the IQ score flow that starts from the profile. The score screen rejects
 * 201, accepts 200 and finishes; the server profile then holds the score and today's date, and the
 * profile shows both once the result is passed back to it. The profile's test button is checked to
 * send a view intent for the test page. IQTestActivity is checked to load the same page in its
 * WebView and to hand over to the score screen. Screens open the next one after a delay, so the
 * next helper idles the main looper before reading the started intent.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class IQScoreTest {

    /**
     * Expected both as the browser intent's data and as the WebView's last loaded page.
     */
    private static final String TEST_PAGE = "https://ucheck.ir/survey-templates/wechsler-intelligence-scale/";

    @Test
    public void scoreEnteredFromProfileIsSentAndShownWithItsDate() throws Exception {
        TestSupport.online();
        String user = TestSupport.registerUser("secret1", "1990-03-21");
        TestSupport.logIn(RuntimeEnvironment.getApplication(), user);
        ProfileActivity profile = ProfileActivityTest.open(user);

        profile.findViewById(R.id.submitIQScoreButton).performClick();
        // Read as a request for a result, so the same intent can be handed back with receiveResult
        // later.
        IntentForResult request = next(profile);
        IQScoreActivity scoreScreen = Robolectric.buildActivity(IQScoreActivity.class, request.intent).setup().get();
        EditText score = scoreScreen.findViewById(R.id.scoreEditText);
        score.setText("201");
        scoreScreen.findViewById(R.id.submitButton).performClick();
        // 201 is one above the accepted range of 0 to 200.
        assertEquals("نمره باید بین 0 تا 200 باشد", ShadowToast.getTextOfLatestToast());
        assertTrue(scoreScreen.findViewById(R.id.submitButton).isEnabled()); // nothing sent
        score.setText("200");
        scoreScreen.findViewById(R.id.submitButton).performClick();
        // Each check idles the main looper 100 ms so the response and the finish it leads to can
        // run; the wait ends once the score screen is finishing.
        TestSupport.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return scoreScreen.isFinishing();
        });

        JSONObject saved = TestSupport.post("get_profile.php", "identifier", user).getJSONObject("profile");
        assertEquals(200, saved.getInt("iq_score"));
        assertEquals(LocalDate.now().toString(), saved.getString("iq_score_date"));
        // The two activities are built separately, so the score screen's result code and intent
        // are passed to the profile by hand.
        shadowOf(profile).receiveResult(request.intent, shadowOf(scoreScreen).getResultCode(),
                shadowOf(scoreScreen).getResultIntent());
        PersianCalendar.PersianDate today = PersianCalendar.getCurrentPersianDate();
        assertEquals("200", ProfileActivityTest.text(profile, R.id.iqScoreTextView));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.iqScoreContainer).getVisibility());
        // %02d zero-pads month and day, so month 3 and day 7 show as 03/07.
        assertEquals(String.format("تاریخ تست: %04d/%02d/%02d", today.year, today.month, today.day),
                ProfileActivityTest.text(profile, R.id.iqTestDateTextView));
        TestSupport.assertFullSize(profile);

        // The profile's test button opens the test page in the browser, Chrome preferred.
        profile.findViewById(R.id.startIQTestButton).performClick();
        Intent browser = next(profile).intent;
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(TEST_PAGE, browser.getDataString());
        assertEquals("com.android.chrome", browser.getPackage());
        TestSupport.assertFullSize(profile);

        // The in-app test screen loads the same page and leads to the score screen.
        IQTestActivity testScreen = Robolectric.buildActivity(IQTestActivity.class).setup().get();
        assertEquals(TEST_PAGE, shadowOf((WebView) testScreen.findViewById(R.id.webView)).getLastLoadedUrl());
        testScreen.findViewById(R.id.submitScoreButton).performClick();
        assertEquals(IQScoreActivity.class.getName(), next(testScreen).intent.getComponent().getClassName());
        assertTrue(testScreen.isFinishing());
    }

    /** The screens start the next one 200 ms after the tap, behind an exit animation. */
    private static IntentForResult next(Activity activity) {
        // Idling 250 ms covers the 200 ms delay with a margin before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return shadowOf(activity).getNextStartedActivityForResult();
    }
}
