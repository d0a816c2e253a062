/*
 * Takes tests on the full app and checks each screen against the stored questions. Each answer tap
 * stores its answer on another thread, so the tests wait on the database before the next step.
 * Elapsed time is moved with ShadowLooper and read from the "MM : SS" timer. Other tests blank
 * database columns or delete rows to reach the paths that fetch from the server, send error
 * reports or leave the test.
 */
package com.jalvalia.traffictheorytest;

import static com.jalvalia.traffictheorytest.AppDriver.background;
import static com.jalvalia.traffictheorytest.AppDriver.click;
import static com.jalvalia.traffictheorytest.AppDriver.correctAnswer;
import static com.jalvalia.traffictheorytest.AppDriver.question;
import static com.jalvalia.traffictheorytest.AppDriver.secondsLeft;
import static com.jalvalia.traffictheorytest.AppDriver.shown;
import static com.jalvalia.traffictheorytest.AppDriver.text;
import static com.jalvalia.traffictheorytest.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import quizserver.QuizServer;

/** Taking a test, its result and the review of each answer. */
@RunWith(RobolectricTestRunner.class)
public class TestTakingTest {

    /**
     * Answer rows in screen order, so a 1-based answer position p maps to ROWS[p - 1].
     */
    private static final int[] ROWS = {R.id.test_layout_answer_1, R.id.test_layout_answer_2, R.id.test_layout_answer_3};

    @Test
    public void bttTestRunsToItsResultAndReview() throws Exception {
        ActivityMain main = AppDriver.start().get();
        APIIntDB db = new APIIntDB(main);
        click(main, R.id.radio_ten);
        click(main, R.id.main_button_btt_test);
        assertEquals("BTT Test", main.getTitle().toString());
        assertEquals(300, secondsLeft(main), 1);

        boolean[] rightOnes = new boolean[10];
        for (int q = 1; q <= 10; q++) {
            APIUtil.BTT_Dto dto = question(q);
            assertEquals("Question No : " + q + " / 10", text(main, R.id.test_tv_question_num));
            assertEquals(dto.test_question, text(main, R.id.test_tv_question));
            // Next stays hidden until the question has been answered.
            assertEquals(View.INVISIBLE, main.findViewById(R.id.test_btn_next).getVisibility());
            int right = correctAnswer(dto);
            // Picks a row other than the right one: right 1 gives 2, 2 gives 3 and 3 gives 1.
            int wrong = right % 3 + 1;
            click(main, ROWS[wrong - 1]);
            assertEquals(Color.GRAY, background(main, ROWS[wrong - 1]));
            rightOnes[q - 1] = q % 2 == 1;
            int number = q;
            // Each tap stores its answer on its own thread, so the next tap waits for the store.
            waitFor("answer " + q + " stored", 5000, () -> Integer.valueOf(wrong).equals(db.getAnswerMap().get(number)));
            if (rightOnes[q - 1]) {
                // Changing to the right answer greys that row and clears the earlier pick back to
                // transparent.
                click(main, ROWS[right - 1]);
                assertEquals(Color.GRAY, background(main, ROWS[right - 1]));
                assertEquals(Color.TRANSPARENT, background(main, ROWS[wrong - 1]));
                waitFor("answer " + q + " changed", 5000, () -> Integer.valueOf(right).equals(db.getAnswerMap().get(number)));
            }
            if (q < 10) {
                // The countdown runs per question: ten seconds bring 300 down to 290, and Next
                // resets it to 300.
                ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
                assertEquals(290, secondsLeft(main), 1);
                click(main, R.id.test_btn_next);
                assertEquals(300, secondsLeft(main), 1);
            }
        }
        // On the last question Next is gone and only End Test remains.
        assertEquals(View.GONE, main.findViewById(R.id.test_btn_next).getVisibility());
        click(main, R.id.test_btn_end_test);

        assertEquals("Result Score", main.getTitle().toString());
        assertEquals("5 / 10", text(main, R.id.result_text_result));
        ListView rows = main.findViewById(R.id.result_list_result_list);
        assertEquals(10, rows.getAdapter().getCount());
        View row2 = rows.getAdapter().getView(1, null, rows);
        // Question 2 stayed on its wrong pick, so its result row is red.
        assertEquals(Color.RED, ((android.graphics.drawable.ColorDrawable) row2.getBackground()).getColor());
        assertEquals("Qn 2) Wrong Answer", ((TextView) row2.findViewById(R.id.list_view_text_result)).getText().toString());
        // Ending the test records all ten questions as seen.
        waitFor("the test's questions recorded as seen", 5000, () -> db.getTotalQuestionAnswered() == 10);

        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 0);
        AppDriver.idle();
        assertEquals("Display Question", main.getTitle().toString());
        assertEquals("Question No : 2 / 10", text(main, R.id.test_tv_question_num));
        APIUtil.BTT_Dto second = question(2);
        int right = correctAnswer(second);
        assertEquals(Color.GREEN, background(main, ROWS[right - 1]));
        // The wrong pick sits at 0-based index right % 3, since right % 3 + 1 is its 1-based
        // position.
        assertEquals(Color.RED, background(main, ROWS[right % 3]));
        assertEquals(View.GONE, main.findViewById(R.id.test_tv_timer).getVisibility());
        click(main, R.id.test_btn_back);
        assertTrue(shown(main) instanceof FragmentResult);

        List<String> before = QuizServer.lastQuestionSet;
        click(main, R.id.result_btn_go_to_main);
        assertTrue(shown(main) instanceof FragmentMain);
        // Returning to main fetches a new set, detected when the server's list object is replaced.
        waitFor("a fresh question set", 30000, () -> QuizServer.lastQuestionSet != before && AppDriver.questionsStored());
    }

    @Test
    public void mockTestLocksTheFirstChoiceAndShowsTheRightAnswer() throws Exception {
        ActivityController<ActivityMain> controller = AppDriver.start();
        ActivityMain main = controller.get();
        click(main, R.id.main_button_btt_mock_test);
        assertEquals("BTT Mock Test", main.getTitle().toString());
        assertEquals("Question No : 1 / 50", text(main, R.id.test_tv_question_num));
        int right = correctAnswer(question(1));
        int wrong = right % 3 + 1;
        click(main, ROWS[wrong - 1]);
        click(main, ROWS[right - 1]);
        assertEquals(Color.RED, background(main, ROWS[wrong - 1]));
        assertEquals(Color.GREEN, background(main, ROWS[right - 1]));
        APIIntDB db = new APIIntDB(main);
        waitFor("the answer stored", 5000, () -> Integer.valueOf(wrong).equals(db.getAnswerMap().get(1)));

        // Pausing and resuming keeps the colours and the visible Next button, and a further tap
        // changes nothing.
        controller.pause().resume();
        AppDriver.idle();
        assertEquals(Color.RED, background(main, ROWS[wrong - 1]));
        assertEquals(Color.GREEN, background(main, ROWS[right - 1]));
        assertEquals(View.VISIBLE, main.findViewById(R.id.test_btn_next).getVisibility());
        click(main, ROWS[right - 1]);
        assertEquals(Color.RED, background(main, ROWS[wrong - 1]));
    }

    @Test
    public void countdownShowsALoadedAdElseStartsAgain() throws Exception {
        ActivityMain main = AppDriver.start().get();
        click(main, R.id.main_button_btt_test);
        assertEquals(300, secondsLeft(main), 1);

        // After 299 seconds, with no ad loaded, the timeout at 300 restarts the countdown, so 11
        // more seconds leave 290 (300 - 10).
        ShadowLooper.idleMainLooper(299, TimeUnit.SECONDS);
        MyAdmobUtil.advertiseMap.clear();
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(290, secondsLeft(main), 1);

        MyAdmobUtil.setupInterstitialAds(main);
        AppDriver.idle();
        // Holds the first loaded ad so the test can check it is taken out of the map once shown.
        InterstitialAd first = MyAdmobUtil.advertiseMap.firstEntry().getValue();
        ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
        assertEquals("00 : 00", text(main, R.id.test_tv_timer));
        // Shown and closed, so the next timeout or error report takes a fresh ad.
        assertFalse(MyAdmobUtil.advertiseMap.containsValue(first));
        // The map is filled again, to ten ads.
        assertEquals(10, MyAdmobUtil.advertiseMap.size());
    }

    @Test
    public void backAsksBeforeLeavingATest() throws Exception {
        ActivityMain main = AppDriver.start().get();
        click(main, R.id.main_button_btt_test);
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit Test", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Cancelling stays in the test on question 1 of 50, the count used when no radio choice
        // was made.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertTrue(shown(main) instanceof FragmentTestScreen);
        assertEquals("Question No : 1 / 50", text(main, R.id.test_tv_question_num));

        main.onBackPressed();
        List<String> before = QuizServer.lastQuestionSet;
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertTrue(shown(main) instanceof FragmentMain);
        assertEquals("Main", main.getTitle().toString());
        waitFor("a fresh question set", 30000, () -> QuizServer.lastQuestionSet != before && AppDriver.questionsStored());
    }

    @Test
    public void emptyQuestionTextIsFetchedFromTheServer() throws Exception {
        ActivityMain main = AppDriver.start().get();
        APIUtil.BTT_Dto dto = question(1);
        // With the stored question text blanked, the screen gets the text from the server and
        // reports the empty text with the serial and app version.
        AppDriver.updateQuestion(1, APIIntDB.TEST_QUESTION, "");
        click(main, R.id.main_button_btt_test);
        waitFor("the question text", 10000, () -> text(main, R.id.test_tv_question).equals(dto.test_question));
        waitFor("the report", 10000, () -> QuizServer.REPORTS.contains("REPORT_SYSTEM_ERROR {\"errorMessage\":\"Test question is EMPTY;test_sn=" + dto.test_sn + ";versionCode=26;versionName=0.0.26\"}"));
    }

    @Test
    public void imageMissingFromMemoryComesFromTheDatabaseElseTheServer() throws Exception {
        ActivityMain main = AppDriver.start().get();
        APIIntDB db = new APIIntDB(main);
        // All stored images are cleared, then questions 1 and 2 are given image names.
        db.deleteAllQuestionImage();
        AppDriver.updateQuestion(1, APIIntDB.TEST_IMAGE_NAME, "stop_sign.png");
        AppDriver.updateQuestion(2, APIIntDB.TEST_IMAGE_NAME, "give_way.png");
        Bitmap stored = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // Question 1's image is stored under its serial with a different name, and the screen
        // shows it at its own width of 40.
        db.insertQuestionImage(question(1).test_sn, QuizServer.FILE_PATH, "renamed.png", APIUtil.BitMapToString(stored));

        click(main, R.id.main_button_btt_test);
        ImageView image = main.findViewById(R.id.text_image_question_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        click(main, ROWS[0]);
        click(main, R.id.test_btn_next);
        // Question 2 has no stored image, so it is fetched from the server and shown scaled to
        // APIUtil.MAX_WIDTH.
        waitFor("the image from the server", 10000, () -> image.getVisibility() == View.VISIBLE
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == APIUtil.MAX_WIDTH);
    }

    @Test
    public void missingQuestionIsReportedAndLeavesTheTest() throws Exception {
        ActivityMain main = AppDriver.start().get();
        // With every question row deleted, the test start shows a toast, returns to main and sends
        // a report with the counts it saw.
        new APIIntDB(main).deleteAllTestQuestion();
        click(main, R.id.main_button_btt_test);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There is a problem with your app."));
        assertTrue(shown(main) instanceof FragmentMain);
        waitFor("the report", 10000, () -> QuizServer.REPORTS.contains("REPORT_SYSTEM_ERROR {\"errorMessage\":"
                + "\"isDtoNull=true;totalQuestionCount=50;questionNum=1;sizeOfArray=0;versionCode=26;versionName=0.0.26\"}"));
    }
}
