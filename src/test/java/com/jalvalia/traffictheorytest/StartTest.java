/*
 * Checks what ActivityLoading writes and starts, what a full start stores from the server, and the
 * question lookup screen. The first test watches every preference write through a change listener,
 * and drives ActivityLoading by hand so that it can inspect the intent it starts. The others use
 * AppDriver.start and compare stored preferences, questions and images with the server's settings
 * and its last question set.
 */
package com.jalvalia.traffictheorytest;

import static com.jalvalia.traffictheorytest.AppDriver.click;
import static com.jalvalia.traffictheorytest.AppDriver.shown;
import static com.jalvalia.traffictheorytest.AppDriver.text;
import static com.jalvalia.traffictheorytest.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quizserver.QuizServer;

/** The start and the question lookup, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startWritesTheEmptyDefaultsKeepsAStoredOneAndOpensMain() throws Exception {
        QuizServer.start();
        SharedPreferences pref = APISharedPref.getPref(RuntimeEnvironment.getApplication());
        // A stored version is written before launch to check that the defaults leave it alone.
        pref.edit().putString(APIUtil.currentVersion, "0.0.9").commit();
        List<String> written = new ArrayList<>();
        // Logs each preference write as key=value, in the order the writes happen.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> written.add(key + "=" + prefs.getAll().get(key));
        pref.registerOnSharedPreferenceChangeListener(listener);

        // Only create runs, which is enough for the defaults to be written and the next activity
        // started.
        ActivityLoading loading = Robolectric.buildActivity(ActivityLoading.class, AppDriver.launcherIntent()).create().get();
        // The first four writes are the defaults, compared as a set because their order is not
        // checked.
        assertEquals(Set.of("showInterstitialAd=0", "timerDuration=600000", "numberOfAdsToLoad=5", "totalNumberOfQuestionsInServer=1000000"),
                Set.copyOf(written.subList(0, 4)));
        assertFalse(written.contains("currentVersion=0.0.0"));
        // ActivityLoading closes itself after starting ActivityMain.
        assertTrue(loading.isFinishing());

        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        assertTrue(shown(main) instanceof FragmentMain);
        assertEquals("Main", main.getTitle().toString());
        // Waiting for the downloads keeps the test from ending while background work still writes.
        waitFor("the start's downloads", 30000, AppDriver::questionsStored);
    }

    @Test
    public void startStoresTheServersSettingsAndQuestionsWithTheirImages() throws Exception {
        ActivityMain main = AppDriver.start().get();
        SharedPreferences pref = APISharedPref.getPref(main);
        JSONObject settings = QuizServer.settings();
        assertEquals(settings.getString(APIUtil.showInterstitialAd), pref.getString(APIUtil.showInterstitialAd, ""));
        assertEquals(settings.getString(APIUtil.currentVersion), pref.getString(APIUtil.currentVersion, ""));
        assertEquals(settings.getLong(APIUtil.timerDuration), pref.getLong(APIUtil.timerDuration, 0));
        assertEquals(settings.getInt(APIUtil.numberOfAdsToLoad), pref.getInt(APIUtil.numberOfAdsToLoad, 0));
        // The server's total of 60 is stored, even though only 50 questions are downloaded.
        assertEquals(60, pref.getInt(APIUtil.totalNumberOfQuestionsInServer, 0));
        assertEquals(settings.getString(APIUtil.messageToDisplayAtProgress), pref.getString(APIUtil.messageToDisplayAtProgress, ""));
        assertEquals(settings.getBoolean(APIUtil.showProgressAnimation), pref.getBoolean(APIUtil.showProgressAnimation, false));

        APIIntDB db = new APIIntDB(main);
        Map<?, ?> questions = db.getQuestionMap();
        Map<?, ?> images = db.getImageMap();
        assertEquals(50, questions.size());
        // Questions are numbered 1 to 50 in the order of the server's last set.
        for (int number = 1; number <= 50; number++) {
            APIUtil.BTT_Dto dto = (APIUtil.BTT_Dto) questions.get(number);
            assertEquals(QuizServer.lastQuestionSet.get(number - 1), dto.test_sn);
            assertEquals(QuizServer.FILE_PATH, dto.filePath);
            if (!dto.test_image_name.isEmpty()) {
                // Images are keyed by the upper-cased image name.
                assertNotNull(((Map<?, ?>) images.get(dto.test_image_name.toUpperCase())).get("bitmapImage"));
            }
        }
    }

    @Test
    public void questionLookupFillsTheFieldsAndKeepsThemForAnUnknownSerial() throws Exception {
        ActivityMain main = AppDriver.start().get();
        shadowOf(main).clickMenuItem(R.id.action_get_question);
        AppDriver.idle();
        assertTrue(shown(main) instanceof FragmentGetTestQnOnly);

        ((EditText) main.findViewById(R.id.question_num)).setText(" 1003 ");
        click(main, R.id.get_question);
        waitFor("question 1003", 10000, () -> text(main, R.id.test_sn).equals("1003"));
        assertEquals("What does this sign tell you to do?", text(main, R.id.test_question));
        assertEquals("Slow down and give way", text(main, R.id.test_answer_one));
        assertEquals("Stop only if other traffic is present", text(main, R.id.test_answer_two));
        assertEquals("Stop completely and give way", text(main, R.id.test_answer_correct));
        assertEquals("stop_sign.png", text(main, R.id.test_image_name));
        assertEquals("2026-11-03", text(main, R.id.fixed_date));
        ImageView image = main.findViewById(R.id.image_view);
        // The fetched image is shown scaled to FragmentGetTestQnOnly.MAX_WIDTH.
        waitFor("the image", 10000, () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == FragmentGetTestQnOnly.MAX_WIDTH);

        // The server's answer counter is used to learn when the unknown serial has been answered.
        int answered = QuizServer.ANSWERED.get();
        ((EditText) main.findViewById(R.id.question_num)).setText("9999");
        click(main, R.id.get_question);
        waitFor("the server's answer", 10000, () -> QuizServer.ANSWERED.get() > answered);
        // Waits about 300 ms of real time after the answer so that the reply can reach the main
        // thread.
        long settle = System.currentTimeMillis() + 300;
        waitFor("the reply delivered", 1000, () -> System.currentTimeMillis() > settle);
        // An unknown serial leaves the previous question's fields as they were.
        assertEquals("1003", text(main, R.id.test_sn));
        assertEquals("What does this sign tell you to do?", text(main, R.id.test_question));
    }
}
