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
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5 to 10: taking a test, its result and the review of each answer. */
@RunWith(RobolectricTestRunner.class)
public class TestTakingTest {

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
            assertEquals(View.INVISIBLE, main.findViewById(R.id.test_btn_next).getVisibility());
            int right = correctAnswer(dto);
            int wrong = right % 3 + 1;
            click(main, ROWS[wrong - 1]);
            assertEquals(Color.GRAY, background(main, ROWS[wrong - 1]));
            rightOnes[q - 1] = q % 2 == 1;
            if (rightOnes[q - 1]) {
                click(main, ROWS[right - 1]);
                assertEquals(Color.GRAY, background(main, ROWS[right - 1]));
                assertEquals(Color.TRANSPARENT, background(main, ROWS[wrong - 1]));
            }
            int answered = q;
            waitFor("answer " + q + " stored", 5000, () -> db.getAnswerMap().size() == answered);
            if (q < 10) {
                org.robolectric.shadows.ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
                assertEquals(290, secondsLeft(main), 1);
                click(main, R.id.test_btn_next);
                assertEquals(300, secondsLeft(main), 1);
            }
        }
        assertEquals(View.GONE, main.findViewById(R.id.test_btn_next).getVisibility());
        click(main, R.id.test_btn_end_test);

        assertEquals("Result Score", main.getTitle().toString());
        assertEquals("5 / 10", text(main, R.id.result_text_result));
        ListView rows = main.findViewById(R.id.result_list_result_list);
        assertEquals(10, rows.getAdapter().getCount());
        View row2 = rows.getAdapter().getView(1, null, rows);
        assertEquals(Color.RED, ((android.graphics.drawable.ColorDrawable) row2.getBackground()).getColor());
        assertEquals("Qn 2) Wrong Answer", ((android.widget.TextView) row2.findViewById(R.id.list_view_text_result)).getText().toString());
        waitFor("the test's questions recorded as seen", 5000, () -> db.getTotalQuestionAnswered() == 10);

        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 0);
        AppDriver.idle();
        assertEquals("Display Question", main.getTitle().toString());
        assertEquals("Question No : 2 / 10", text(main, R.id.test_tv_question_num));
        APIUtil.BTT_Dto second = question(2);
        int right = correctAnswer(second);
        assertEquals(Color.GREEN, background(main, ROWS[right - 1]));
        assertEquals(Color.RED, background(main, ROWS[right % 3]));
        assertEquals(View.GONE, main.findViewById(R.id.test_tv_timer).getVisibility());
        click(main, R.id.test_btn_back);
        assertTrue(shown(main) instanceof FragmentResult);

        java.util.List<String> before = quizserver.QuizServer.lastQuestionSet;
        click(main, R.id.result_btn_go_to_main);
        assertTrue(shown(main) instanceof FragmentMain);
        waitFor("a fresh question set", 30000, () -> quizserver.QuizServer.lastQuestionSet != before && AppDriver.questionsStored());
    }
}
