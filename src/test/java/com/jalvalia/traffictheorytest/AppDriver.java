package com.jalvalia.traffictheorytest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.function.BooleanSupplier;

import quizserver.QuizServer;

/**
 * Starts the app as Android would, against the backend stand-in, and waits on the main looper.
 */
final class AppDriver {

    private AppDriver() {
    }

    /** Idles the main looper until the condition holds, failing after the timeout. */
    static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        // Deadline from now. The condition is still checked at least once, even with a zero
        // timeout.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idling before each check delivers what background threads posted to the main looper,
            // so the condition sees their results.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails only after a check that came too late, so a condition that turns true on the
            // last pass still passes.
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // The short sleep lets download and database threads move on between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view with that id in the activity, then runs what the click posted. */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The countdown shown as "MM : SS", in seconds. */
    static int secondsLeft(Activity activity) {
        // For example "04 : 50" gives 4 * 60 + 50 = 290.
        String[] parts = text(activity, R.id.test_tv_timer).split(" : ");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The stored question at that position. */
    static APIUtil.BTT_Dto question(int number) {
        return new APIIntDB(RuntimeEnvironment.getApplication()).getSingleQuestionDto(number);
    }

    /** Changes one column of a stored question, as a damaged download would leave it. */
    static void updateQuestion(int number, String column, String value) {
        // Writes straight to the table and skips the app's insert, so the row keeps whatever value
        // is given, empty included.
        SQLiteDatabase db = new APIIntDB(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(column, value);
        db.update(APIIntDB.TABLE_TEST_QUESTION, values, APIIntDB.QUESTION_NUM + " = ?", new String[]{String.valueOf(number)});
        db.close();
    }

    /** Answers each of the n questions of the open test with its first answer and ends it. */
    static void finishTest(Activity activity, int n) {
        APIIntDB db = new APIIntDB(RuntimeEnvironment.getApplication());
        for (int q = 1; q <= n; q++) {
            click(activity, R.id.test_layout_answer_1);
            // Effectively final copy of q for the lambda.
            int answered = q;
            // Each tap stores its answer on another thread. Waiting until q answers are stored
            // keeps the next tap from racing the store.
            waitFor("answer " + q + " stored", 5000, () -> db.getAnswerMap().size() == answered);
            // The last question has no Next; End Test closes the test.
            click(activity, q < n ? R.id.test_btn_next : R.id.test_btn_end_test);
        }
    }

    /** The 1-based position of the right answer on screen. */
    static int correctAnswer(APIUtil.BTT_Dto dto) {
        for (int i = 0; i < dto.answerList.size(); i++) {
            // Each answer entry is a map whose IS_CORRECT_ANSWER value is a Boolean.
            if ((Boolean) ((Map) dto.answerList.get(i)).get(APIUtil.IS_CORRECT_ANSWER)) {
                return i + 1;
            }
        }
        throw new AssertionError("no right answer");
    }

    /** The colour an answer row is painted in. */
    static int background(Activity activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    /** The intent the launcher sends to ActivityLoading. */
    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ActivityLoading.class);
    }

    /** Launches ActivityLoading, then the ActivityMain it starts, and waits for the start's downloads. */
    static ActivityController<ActivityMain> start() throws Exception {
        QuizServer.start();
        ActivityLoading loading = Robolectric.buildActivity(ActivityLoading.class, launcherIntent()).setup().get();
        // Robolectric records the intent instead of launching it, so main is built from the intent
        // the loading screen sent.
        Intent next = shadowOf(loading).getNextStartedActivity();
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, next).setup();
        // The start's downloads run on other threads. 30 s allows for the whole question set and
        // every image.
        waitFor("the question set and its images", 30000, AppDriver::questionsStored);
        return main;
    }

    /** True once the server's last question set and all its images are in the database. */
    static boolean questionsStored() {
        APIIntDB db = new APIIntDB(RuntimeEnvironment.getApplication());
        Map<?, ?> questions = db.getQuestionMap();
        // An empty table never counts as stored, even when the sizes happen to match.
        if (questions.size() != QuizServer.lastQuestionSet.size() || questions.isEmpty()) {
            return false;
        }
        // Only questions with an image name expect a stored image.
        long withImage = questions.values().stream()
                .filter(dto -> !((APIUtil.BTT_Dto) dto).test_image_name.isEmpty()).count();
        // 1000000 is the default the loading screen writes. Any other value means the server's
        // settings have been stored.
        return db.getImageMap().size() == withImage
                && APISharedPref.getPref(RuntimeEnvironment.getApplication()).getInt(APIUtil.totalNumberOfQuestionsInServer, 0) != 1000000;
    }
}
