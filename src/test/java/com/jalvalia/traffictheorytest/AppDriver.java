package com.jalvalia.traffictheorytest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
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
        Intent next = shadowOf(loading).getNextStartedActivity();
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, next).setup();
        waitFor("the question set and its images", 30000, AppDriver::questionsStored);
        return main;
    }

    /** True once the server's last question set and all its images are in the database. */
    static boolean questionsStored() {
        APIIntDB db = new APIIntDB(RuntimeEnvironment.getApplication());
        java.util.Map<?, ?> questions = db.getQuestionMap();
        if (questions.size() != QuizServer.lastQuestionSet.size() || questions.isEmpty()) {
            return false;
        }
        long withImage = questions.values().stream()
                .filter(dto -> !((APIUtil.BTT_Dto) dto).test_image_name.isEmpty()).count();
        return db.getImageMap().size() == withImage
                && APISharedPref.getPref(RuntimeEnvironment.getApplication()).getInt(APIUtil.totalNumberOfQuestionsInServer, 0) != 1000000;
    }
}
