/*
 * Checks the database and helper rules that the screens depend on, without starting any activity.
 * Questions are inserted from hand-built JSON, and the raw answer order column is read back with
 * SQL to compare with the rebuilt question. Other tests cover answer storage, questions seen,
 * banner id selection and image scaling.
 */
package com.jalvalia.traffictheorytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** The rules the screens rest on: stored answer order, answers, questions seen, banner ids, scaling. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Robolectric gives each test a fresh application, so this database starts empty in every
     * test.
     */
    private final APIIntDB db = new APIIntDB(RuntimeEnvironment.getApplication());

    /**
     * Two wrong answers and one right one; the spaces around the question text check that the
     * stored text gets trimmed.
     */
    private static JSONObject question(String serial) throws Exception {
        return new JSONObject().put("test_sn", serial).put("test_type", "BTT").put("test_category", "Signs")
                .put("test_question", " Q" + serial + " ").put("test_image_name", "").put("test_answer_1", "wrong one")
                .put("test_answer_2", "wrong two").put("test_correct_ans", "right");
    }

    /**
     * Reads the raw answer order column for one question, a ':'-joined list of tokens.
     */
    private String storedOrder(int number) {
        SQLiteDatabase read = db.getReadableDatabase();
        try (Cursor cursor = read.rawQuery("SELECT " + APIIntDB.ANSWER_LIST + " FROM " + APIIntDB.TABLE_TEST_QUESTION
                + " WHERE " + APIIntDB.QUESTION_NUM + " = ?", new String[]{String.valueOf(number)})) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    @Test
    public void answerOrderIsStoredShuffledAndRebuiltWithOnlyTheRightAnswerFlagged() throws Exception {
        // Tokens 1 and 2 stand for the wrong answers and token 3 for the right one.
        Map<String, String> byToken = Map.of("1", "wrong one", "2", "wrong two", "3", "right");
        Set<String> orders = new HashSet<>();
        for (int number = 1; number <= 30; number++) {
            db.insertTestQuestion(number, question(String.valueOf(100 + number)), "path/");
            String order = storedOrder(number);
            orders.add(order);
            // The rebuilt list follows the stored order: for "2:3:1", position 0 is "wrong two"
            // and not flagged, position 1 is "right" and flagged, and position 2 is "wrong one"
            // and not flagged.
            String[] tokens = order.split(":");
            assertEquals(Set.of("1", "2", "3"), Set.of(tokens));
            APIUtil.BTT_Dto dto = db.getSingleQuestionDto(number);
            assertEquals("Q" + (100 + number), dto.test_question);
            for (int i = 0; i < 3; i++) {
                Map<?, ?> answer = (Map<?, ?>) dto.answerList.get(i);
                assertEquals(byToken.get(tokens[i]), answer.get(APIUtil.ANSWER_OPTION));
                assertEquals(tokens[i].equals("3"), answer.get(APIUtil.IS_CORRECT_ANSWER));
            }
        }
        // Thirty inserts giving more than one distinct order shows the order is shuffled, not
        // fixed.
        assertTrue(orders.size() > 1);
        // A question number that has no row gives null.
        assertEquals(null, db.getSingleQuestionDto(31));
    }

    @Test
    public void answerMapKeepsTheLatestChoicePerQuestion() {
        db.insertOrUpdateUserAnswer(1, 2);
        db.insertOrUpdateUserAnswer(2, 1);
        // A second answer to question 1 replaces the first, so the map holds one entry per
        // question, sorted by number.
        db.insertOrUpdateUserAnswer(1, 3);
        assertEquals(new TreeMap<>(Map.of(1, 3, 2, 1)), db.getAnswerMap());
    }

    @Test
    public void questionsSeenAreTheTestsFirstOnesCountedOnce() throws Exception {
        for (int number = 1; number <= 3; number++) {
            db.insertTestQuestion(number, question(String.valueOf(200 + number)), "path/");
        }
        TreeMap questions = db.getQuestionMap();
        // Recording the first 0 questions marks none as seen, and recording the first 2 marks two.
        db.insertAllUserAnswerQuestion(questions, 0);
        assertEquals(0, db.getTotalQuestionAnswered());
        db.insertAllUserAnswerQuestion(questions, 2);
        assertEquals(2, db.getTotalQuestionAnswered());
        int open = ShadowCloseGuard.getErrors().size();
        // Recording the same three questions twice still counts 3, not 6, and the CloseGuard count
        // staying the same shows no cursor was left open.
        db.insertAllUserAnswerQuestion(questions, 3);
        db.insertAllUserAnswerQuestion(questions, 3);
        assertEquals("cursors left open", open, ShadowCloseGuard.getErrors().size());
        assertEquals(3, db.getTotalQuestionAnswered());
    }

    @Test
    public void bannerIdsComeFromTheWholeList() {
        assertEquals("YOUR_BANNER_AD_UNIT_ID_01", MyAdmobUtil.getAdmobId(0));
        assertEquals("YOUR_BANNER_AD_UNIT_ID_25", MyAdmobUtil.getAdmobId(24));
        // Index 25 wraps back to the first id, so the list holds 25 ids.
        assertEquals("YOUR_BANNER_AD_UNIT_ID_01", MyAdmobUtil.getAdmobId(25));

        RelativeLayout layout = new RelativeLayout(RuntimeEnvironment.getApplication());
        Set<String> chosen = new HashSet<>();
        // 600 random picks must reach every id in the list.
        for (int i = 0; i < 600; i++) {
            MyAdmobUtil.addAdvertisment(RuntimeEnvironment.getApplication(), layout);
            chosen.add(((AdView) layout.getChildAt(i)).getAdUnitId());
        }
        assertEquals(new HashSet<>(MyAdmobUtil.getAdmobList()), chosen);
    }

    @Test
    public void imagesAreScaledToFitTheBoxKeepingTheirShape() {
        // A 1600x400 image is halved to 800x200, keeping its 4:1 shape, while a 100x400 image
        // already fits and is returned at its own size.
        Bitmap wide = APIUtil.getResizedBitmap(Bitmap.createBitmap(1600, 400, Bitmap.Config.ARGB_8888));
        assertEquals(800, wide.getWidth());
        assertEquals(200, wide.getHeight());
        Bitmap tall = APIUtil.getResizedBitmap(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888));
        assertEquals(100, tall.getWidth());
        assertEquals(400, tall.getHeight());
    }
}
