/*
 * Drives the main screen and the pages it opens, from a full app start each time. Reports are read
 * from the server's shared REPORTS list, counted from the list's size before the action, so only
 * that action's reports are checked. Interstitial availability is controlled by clearing
 * MyAdmobUtil.advertiseMap or reloading it, which decides whether progress opens and whether an
 * error report is accepted. Timed behaviour is advanced with ShadowLooper, while background
 * threads are awaited with waitFor.
 */
package com.jalvalia.traffictheorytest;

import static com.jalvalia.traffictheorytest.AppDriver.click;
import static com.jalvalia.traffictheorytest.AppDriver.question;
import static com.jalvalia.traffictheorytest.AppDriver.secondsLeft;
import static com.jalvalia.traffictheorytest.AppDriver.shown;
import static com.jalvalia.traffictheorytest.AppDriver.text;
import static com.jalvalia.traffictheorytest.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import quizserver.QuizServer;

/** The main screen, its pages, error reports, sharing and banners. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    /**
     * Copies, under the list's lock, only the entries added since index from; the copy can then be
     * filtered without changing the shared list.
     */
    private static List<String> reportsSince(int from) {
        synchronized (QuizServer.REPORTS) {
            return new ArrayList<>(QuizServer.REPORTS.subList(from, QuizServer.REPORTS.size()));
        }
    }

    /**
     * A screen counts as having a banner only when its admob_layout holds at least one child and
     * the first one is an AdView.
     */
    private static boolean hasBanner(View screen) {
        ViewGroup banners = screen.findViewById(R.id.admob_layout);
        return banners.getChildCount() > 0 && banners.getChildAt(0) instanceof AdView;
    }

    @Test
    public void mainOpensAboutUsAndTestingCentreAndMapsTheRadioChoice() throws Exception {
        ActivityMain main = AppDriver.start().get();
        FragmentMain fragment = (FragmentMain) shown(main);
        View view = fragment.getView();
        assertTrue(hasBanner(view));
        // Each pair is a radio button id and the question count it should give.
        int[][] choices = {{R.id.radio_ten, 10}, {R.id.radio_twenty, 20}, {R.id.radio_thirty, 30}, {R.id.radio_forty, 40}, {R.id.radio_fifty, 50}};
        for (int[] choice : choices) {
            click(main, choice[0]);
            assertEquals(choice[1], fragment.getNumberOfQuestion(view));
        }
        ((RadioGroup) view.findViewById(R.id.radio_group)).clearCheck();
        assertEquals(50, fragment.getNumberOfQuestion(view));

        click(main, R.id.main_button_about_us);
        assertEquals("About Us", main.getTitle().toString());
        assertEquals("\n\nVersion : 0.0.26 (26)", text(main, R.id.about_textView_version));
        assertTrue(hasBanner(shown(main).getView()));
        // Back pops About Us off the stack, and the title returns to Main.
        main.onBackPressed();
        AppDriver.idle();
        assertEquals("Main", main.getTitle().toString());

        click(main, R.id.main_button_driving_centre);
        assertEquals("Testing Centre", main.getTitle().toString());
        String centres = text(main, R.id.centre_text_information);
        assertTrue(centres.contains("Bukit Batok Driving Centre Ltd"));
        assertTrue(centres.contains("ComfortDelGro Driving Centre Pte Ltd"));
        assertTrue(centres.contains("Singapore Safety Driving Centre"));
        // The centre list must be rendered text, not raw HTML markup.
        assertFalse(centres.contains("<h1>"));
    }

    @Test
    public void progressShowsTheShareOfQuestionsSeenOnceTheAdIsDismissed() throws Exception {
        ActivityController<ActivityMain> controller = AppDriver.start();
        ActivityMain main = controller.get();
        APIIntDB db = new APIIntDB(main);
        // Records 50 questions as seen, while the server reports 60 in total, so the expected
        // share is 50 / 60 = 83.333%.
        db.insertAllUserAnswerQuestion(db.getQuestionMap(), 50);

        // With no interstitial loaded, the progress button only shows a toast and the main screen
        // stays.
        MyAdmobUtil.advertiseMap.clear();
        click(main, R.id.main_button_btt_progress);
        assertEquals("App is calculating your progress. Please try again in a short while", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main) instanceof FragmentMain);

        MyAdmobUtil.setupInterstitialAds(main);
        AppDriver.idle();
        click(main, R.id.main_button_btt_progress);
        assertEquals("My Progress", main.getTitle().toString());
        assertEquals(QuizServer.settings().getString("messageToDisplayAtProgress"), text(main, R.id.progress_text_from_server));
        ProgressBar bar = main.findViewById(R.id.progress_bar);
        // The bar fills over time: after one second it is part way, between 30 and 60, and after
        // three seconds it rests at 83, the whole part of 83.333.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(bar.getProgress() > 30 && bar.getProgress() < 60);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("83.333%", text(main, R.id.progress_text_percentage));
        assertEquals(83, bar.getProgress());

        // The ad is closed while the activity is still stopped.
        main.onBackPressed();
        AppDriver.idle();
        // The click goes in before the activity is paused and stopped; after resuming, the
        // progress page must still come up.
        main.findViewById(R.id.main_button_btt_progress).performClick();
        controller.pause().stop();
        AppDriver.idle();
        controller.start().resume();
        AppDriver.idle();
        assertEquals("My Progress", main.getTitle().toString());
    }

    @Test
    public void progressAtAllQuestionsReadsOneHundredAtOnceWithoutAnimation() throws Exception {
        ActivityMain main = AppDriver.start().get();
        APIIntDB db = new APIIntDB(main);
        db.insertAllUserAnswerQuestion(db.getQuestionMap(), 50);
        // With 50 seen out of 50 and animation turned off, the page shows 100% and a full bar at
        // once, without idling the looper.
        APISharedPref.getEditor(main).putInt(APIUtil.totalNumberOfQuestionsInServer, 50)
                .putBoolean(APIUtil.showProgressAnimation, false).commit();
        click(main, R.id.main_button_btt_progress);
        assertEquals("100%", text(main, R.id.progress_text_percentage));
        assertEquals(100, ((ProgressBar) main.findViewById(R.id.progress_bar)).getProgress());
    }

    @Test
    public void errorReportFromTheTestScreenReachesTheServerAndAddsFiveMinutes() throws Exception {
        ActivityMain main = AppDriver.start().get();
        click(main, R.id.main_button_btt_test);
        // Ten seconds into the test, the 300-second countdown reads 290.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_alert).isVisible());
        int from = QuizServer.REPORTS.size();

        shadowOf(main).clickMenuItem(R.id.action_alert);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Report Question Error", ((android.widget.TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Cancelling adds no time, so the timer still reads 290, within a one-second tolerance.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertEquals(290, secondsLeft(main), 1);

        shadowOf(main).clickMenuItem(R.id.action_alert);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals("Error successfully reported", ShadowToast.getTextOfLatestToast());
        // Confirming adds 300 seconds: 290 + 300 = 590.
        assertEquals(590, secondsLeft(main), 1);
        String serial = question(1).test_sn;
        // The report is sent off the main thread, so the test polls until it arrives.
        waitFor("the report", 10000, () -> reportsSince(from).stream().anyMatch(r -> r.startsWith("POST_ERROR_IN_QUESTION_WITH_IMAGE")));
        List<String> reports = reportsSince(from);
        reports.removeIf(r -> !r.startsWith("POST_ERROR_IN_QUESTION_WITH_IMAGE"));
        assertEquals(1, reports.size());
        org.json.JSONObject sent = new org.json.JSONObject(reports.get(0).substring("POST_ERROR_IN_QUESTION_WITH_IMAGE ".length()));
        assertEquals(serial, sent.getString("test_sn"));
        assertEquals("YES", sent.getString("isFromTestScreen"));
        // The report carries the question image as a long encoded string, so its length well above
        // 100 shows an image was attached.
        assertTrue(sent.getString("image").length() > 100);
        String log = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target", "backend-reports.log")), "UTF-8");
        assertTrue(log.contains("\"test_sn\":\"" + serial + "\""));

        // Without a loaded interstitial, confirming the report fails with a toast instead.
        MyAdmobUtil.advertiseMap.clear();
        shadowOf(main).clickMenuItem(R.id.action_alert);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals("Error NOT reported. Please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorReportFromTheReviewScreenNamesThatQuestion() throws Exception {
        ActivityMain main = AppDriver.start().get();
        click(main, R.id.radio_ten);
        click(main, R.id.main_button_btt_test);
        // Row index 2 of the result list is question 3, so the report must name question 3's
        // serial and mark isFromTestScreen as NO.
        AppDriver.finishTest(main, 10);
        ListView rows = main.findViewById(R.id.result_list_result_list);
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 0);
        AppDriver.idle();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_alert).isVisible());
        int from = QuizServer.REPORTS.size();
        shadowOf(main).clickMenuItem(R.id.action_alert);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String expected = "\"test_sn\":\"" + question(3).test_sn + "\"";
        waitFor("the report", 10000, () -> reportsSince(from).stream().anyMatch(r -> r.startsWith("POST_ERROR_IN_QUESTION_WITH_IMAGE")
                && r.contains(expected) && r.contains("\"isFromTestScreen\":\"NO\"")));
    }

    @Test
    public void shareStartsAChooserWithTheShareText() throws Exception {
        ActivityMain main = AppDriver.start().get();
        shadowOf(main).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Basic Theory Test (BTT)"));
    }

    @Test
    public void rotatingBannersStopAtTheServersCountAndReportEachLoad() throws Exception {
        // The size is taken before start so that the first banner's report is counted too.
        int from = QuizServer.REPORTS.size();
        ActivityMain main = AppDriver.start().get();
        // The banner layout is found as the second child of the container's parent.
        ViewGroup banners = (ViewGroup) ((ViewGroup) main.findViewById(R.id.container).getParent()).getChildAt(1);
        waitFor("the first banner", 5000, () -> banners.getChildCount() == 1);
        // Each interval adds one banner: two after one interval and three after two.
        for (int count = 2; count <= 3; count++) {
            ShadowLooper.idleMainLooper(ActivityMain.ADMOB_INTERVAL, TimeUnit.MILLISECONDS);
            int expected = count;
            waitFor(count + " banners", 5000, () -> banners.getChildCount() == expected);
        }
        // Three more intervals add no banner, so rotation stops at three.
        ShadowLooper.idleMainLooper(3 * ActivityMain.ADMOB_INTERVAL, TimeUnit.MILLISECONDS);
        // The real-time sleep lets background loads post back before the looper is idled.
        Thread.sleep(200);
        AppDriver.idle();
        assertEquals(3, banners.getChildCount());
        // Each of the three banners must be reported once with error_code 0.
        for (String id : new String[]{"01", "02", "03"}) {
            waitFor("banner " + id + " reported", 10000, () -> reportsSince(from).stream().anyMatch(r -> r.startsWith("INSERT_ADVERTISEMENT_STATUS")
                    && r.contains("\"advertisement_id\":\"YOUR_BANNER_AD_UNIT_ID_" + id + "\"") && r.contains("\"error_code\":0")));
        }
    }
}
