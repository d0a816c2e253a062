/*
 * Runs one timed theory test, one question per screen: question text, an optional image, three
 * answer options and a countdown per question. The current question number is kept in shared
 * preferences: onCreate resets it to 1 and the Next button advances it. onResume loads question,
 * image and answer maps from the local database as in-memory caches. setQuestion draws a question,
 * restarts the timer and prefetches the next question on a background thread, falling back to the
 * server for missing text or images and posting an error report when data is missing. Answer
 * clicks are saved to the map and the database, and mock mode also reveals the correct option and
 * locks the choice. Timer expiry and the report-error menu both show an interstitial taken from
 * MyAdmobUtil.advertiseMap, whose callbacks extend the timer (for reports), drop the ad and set
 * ads up again.
 */
package com.jalvalia.traffictheorytest;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The back-press hook from ActivityMain is handled by MainOnBackPressed, which asks for
 * confirmation before leaving the test.
 */
public class FragmentTestScreen extends Fragment implements ActivityMain.MainOnBackPressed {

    /**
     * Compared case-insensitively with testType; any other value, including BTT_TEST or an empty
     * string, gives the non-mock behaviour where answers can be changed and correctness is not
     * shown.
     */
    public static final String BTT_MOCK_TEST = "BTT_MOCK_TEST";
    public static final String BTT_TEST = "BTT_TEST";
    /**
     * Preference key for the 1-based number of the question on screen; it is read from preferences
     * at every step instead of being held in a field.
     */
    public static final String CURRENT_QUESTION = "CURRENT_QUESTION";

    /**
     * Raw map from question number (boxed int) to APIUtil.BTT_Dto, so every get needs a cast; it
     * is replaced from the database on each onResume and filled further by setQuestion and the
     * prefetch thread.
     */
    TreeMap BTT_QuestionMap = new TreeMap<>();
    /**
     * Raw map from the upper-cased image file name to a TreeMap whose "bitmapImage" entry holds
     * the Bitmap, next to test_sn, filePath and test_image_name.
     */
    TreeMap BTT_ImageMap = new TreeMap<>();
    /**
     * Map from question number to the option the user picked, 1 to 3; a key is present only once
     * that question has been answered.
     */
    TreeMap BTT_AnswerMap = new TreeMap<>();

    private static final String TEST_TYPE = "TEST_TYPE";
    private static final String TOTAL_QUESTION_COUNT = "TOTAL_QUESTION_COUNT";
    private String testType = "";
    /**
     * Default of 50 is used only when no arguments were set; newInstance always supplies a value.
     */
    private int totalQuestionCount = 50;

    /**
     * Milliseconds left on the running countdown, refreshed on every tick and set to 0 in
     * onFinish; setQuestion resumes from it when the screen is redrawn, and a reported error adds
     * five minutes to it.
     */
    private long balanceTime = 0;
    /**
     * Full per-question time; the ten-minute start value is always overwritten in onResume from
     * preferences.
     */
    private long timerDuration = 10 * 60000;
    /**
     * At most one countdown runs at a time because startTimer cancels the previous one before
     * creating another.
     */
    private CountDownTimer timer;

    /**
     * Test type and question count go into the arguments Bundle so they are restored by onCreate;
     * setHasOptionsMenu lets onCreateOptionsMenu show the report-error item.
     */
    public static FragmentTestScreen newInstance(String pType, int pTotalQuestionCount) {

        FragmentTestScreen fragment = new FragmentTestScreen();
        fragment.setHasOptionsMenu(true);
        Bundle args = new Bundle();
        args.putString(TEST_TYPE, pType);
        args.putInt(TOTAL_QUESTION_COUNT, pTotalQuestionCount);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * On Yes, the three caches are dropped, APIUtil.GetBasicTheoryTestQuestion is called with the
     * context, and this fragment is popped from the back stack; No just closes the dialog and the
     * test goes on.
     */
    @Override
    public void MainOnBackPressed() {

        // Held in a local so the anonymous listener below can use the same activity when it pops
        // the back stack.
        FragmentActivity thisActivity = this.getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
        builder.setMessage("Are you sure you want to exit this test?");
        builder.setTitle("Exit Test");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // The maps are set to null before leaving; if the fragment resumes again, onResume
                // assigns them anew from the database.
                BTT_QuestionMap = null;
                BTT_ImageMap = null;
                BTT_AnswerMap = null;
                System.gc();
                APIUtil.GetBasicTheoryTestQuestion(getContext());

                dialog.dismiss();
                thisActivity.getSupportFragmentManager().popBackStack();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reads the type and count from the arguments and then resets the stored question number to 1,
     * so each creation of the fragment starts the test at the first question.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (getArguments() != null) {
            testType = getArguments().getString(TEST_TYPE);
            totalQuestionCount = getArguments().getInt(TOTAL_QUESTION_COUNT);
        }

        SharedPreferences.Editor editor = APISharedPref.getEditor(getContext());
        editor.putInt(CURRENT_QUESTION, 1);
        // commit writes synchronously, so the onResume that follows already reads 1.
        editor.commit();
    }

    /**
     * Reloads the caches and timer length, wires the buttons and draws the stored current
     * question, resuming the remaining time rather than restarting it. If that question was
     * already answered, its saved choice is repainted and Next or End Test is shown again.
     */
    @Override
    public void onResume() {
        super.onResume();

        System.out.println("!!!!!!!!!!!onResume");

        APIIntDB myDB = new APIIntDB(getContext());
        BTT_QuestionMap = myDB.getQuestionMap();
        BTT_ImageMap = myDB.getImageMap();
        BTT_AnswerMap = myDB.getAnswerMap();
        SharedPreferences pref = APISharedPref.getPref(getContext());

        // A stored duration of 0, or no stored value, falls back to one minute: a missing key
        // gives 0, so timerDuration becomes 1 * 60000 = 60000 ms.
        timerDuration = pref.getLong(APIUtil.timerDuration, 0);
        if (timerDuration == 0) {
            timerDuration = 1 * 60000;
        }

        if (BTT_MOCK_TEST.equalsIgnoreCase(testType)) {
            getActivity().setTitle("BTT Mock Test");
        } else {
            getActivity().setTitle("BTT Test");
        }
        // Non-null here because onCreateView has already inflated the layout before onResume runs.
        View v = this.getView();

        Button backButton = v.findViewById(R.id.test_btn_back);
        backButton.setVisibility(View.GONE);

        Button endTestButton = v.findViewById(R.id.test_btn_end_test);
        endTestButton.setVisibility(View.GONE);
        endTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This test screen is popped first, and then the result screen replaces the
                // container content and is pushed under the name "ResultPage", so going back from
                // the results does not return into the finished test.
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().
                        getSupportFragmentManager().
                        beginTransaction().
                        replace(R.id.container,
                                FragmentResult.newInstance(totalQuestionCount, "")).addToBackStack("ResultPage").
                        commit();
            }
        });

        Button nextButton = v.findViewById(R.id.test_btn_next);
        nextButton.setVisibility(View.INVISIBLE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // v inside this listener is the fragment root from onResume, because the click
                // parameter is named view; pref is also the instance captured in onResume.
                // Example: stored 3 becomes 4, is committed, and question 4 is drawn with
                // changeQuestion true, so its timer starts at the full duration.
                int currentQuestion = pref.getInt(CURRENT_QUESTION, 0);
                currentQuestion++;
                SharedPreferences.Editor editor = APISharedPref.getEditor(getContext());
                editor.putInt(CURRENT_QUESTION, currentQuestion);
                editor.commit();

                setQuestion(v, currentQuestion, true);
            }
        });

        // Normally 1 after onCreate, or a later number if the user moved on and the fragment was
        // resumed.
        int currentQuestion = pref.getInt(CURRENT_QUESTION, 0);

        // false keeps the countdown going: balanceTime from before the pause is reused if it is
        // non-zero.
        setQuestion(v, currentQuestion, false);

        // Repaints a question the user had already answered before the screen was resumed.
        if (BTT_AnswerMap.containsKey(currentQuestion)) {

            TextView answer_1_tv = v.findViewById(R.id.test_tv_answer_1);
            TextView answer_2_tv = v.findViewById(R.id.test_tv_answer_2);
            TextView answer_3_tv = v.findViewById(R.id.test_tv_answer_3);

            RelativeLayout answer_1_rl = v.findViewById(R.id.test_layout_answer_1);
            RelativeLayout answer_2_rl = v.findViewById(R.id.test_layout_answer_2);
            RelativeLayout answer_3_rl = v.findViewById(R.id.test_layout_answer_3);

            // In mock mode the listeners that setQuestion just attached are removed, so a resumed
            // answered question cannot be answered again.
            if (BTT_MOCK_TEST.equalsIgnoreCase(testType)) {

                answer_1_rl.setOnClickListener(null);
                answer_2_rl.setOnClickListener(null);
                answer_3_rl.setOnClickListener(null);

                // The chosen row is painted red first; if it is also the correct one, the green
                // painting below overwrites it.
                int clickedAnswer = (int) BTT_AnswerMap.get(currentQuestion);
                if (clickedAnswer == 1) {

                    answer_1_tv.setTypeface(null, Typeface.BOLD);
                    answer_1_tv.setTextColor(Color.WHITE);
                    answer_1_rl.setBackgroundColor(Color.RED);

                } else if (clickedAnswer == 2) {

                    answer_2_tv.setTypeface(null, Typeface.BOLD);
                    answer_2_tv.setTextColor(Color.WHITE);
                    answer_2_rl.setBackgroundColor(Color.RED);

                } else if (clickedAnswer == 3) {

                    answer_3_tv.setTypeface(null, Typeface.BOLD);
                    answer_3_tv.setTextColor(Color.WHITE);
                    answer_3_rl.setBackgroundColor(Color.RED);
                }

                APIUtil.BTT_Dto dto = (APIUtil.BTT_Dto) BTT_QuestionMap.get(currentQuestion);

                // Only the first option whose IS_CORRECT_ANSWER flag is true is painted green;
                // index 0, 1, 2 maps to rows 1, 2, 3. The flag is unboxed, so each option needs a
                // non-null Boolean.
                for (int i = 0; i < dto.answerList.size(); i++) {

                    Boolean isCorrectAnswer = (Boolean) ((TreeMap) dto.answerList.get(i)).get(APIUtil.IS_CORRECT_ANSWER);

                    if (isCorrectAnswer) {
                        if (i == 0) {
                            answer_1_tv.setTypeface(null, Typeface.BOLD);
                            answer_1_tv.setTextColor(Color.BLACK);
                            answer_1_rl.setBackgroundColor(Color.GREEN);
                        } else if (i == 1) {
                            answer_2_tv.setTypeface(null, Typeface.BOLD);
                            answer_2_tv.setTextColor(Color.BLACK);
                            answer_2_rl.setBackgroundColor(Color.GREEN);
                        } else if (i == 2) {
                            answer_3_tv.setTypeface(null, Typeface.BOLD);
                            answer_3_tv.setTextColor(Color.BLACK);
                            answer_3_rl.setBackgroundColor(Color.GREEN);
                        }
                        break;
                    }
                }

            } else {

                // Outside mock mode the saved choice is only shown in gray, and the listeners from
                // setQuestion stay attached so the answer can still be changed.
                int clickedAnswer = (int) BTT_AnswerMap.get(currentQuestion);
                if (clickedAnswer == 1) {

                    answer_1_tv.setTypeface(null, Typeface.BOLD);
                    answer_1_tv.setTextColor(Color.WHITE);
                    answer_1_rl.setBackgroundColor(Color.GRAY);
                } else if (clickedAnswer == 2) {

                    answer_2_tv.setTypeface(null, Typeface.BOLD);
                    answer_2_tv.setTextColor(Color.WHITE);
                    answer_2_rl.setBackgroundColor(Color.GRAY);
                } else if (clickedAnswer == 3) {

                    answer_3_tv.setTypeface(null, Typeface.BOLD);
                    answer_3_tv.setTextColor(Color.WHITE);
                    answer_3_rl.setBackgroundColor(Color.GRAY);
                }
            }
            // With an answer on record, this shows End Test on the last question and Next on any
            // other.
            checkSelectedAnswer(v);
        }

        // Ads shown later, at timer expiry or for an error report, are taken from
        // MyAdmobUtil.advertiseMap.
        MyAdmobUtil.setupInterstitialAds(getContext());
    }

    /**
     * Cancels the countdown so its ticks stop updating the timer text after the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        System.out.println("!!!!!!!!!!!onDestroy");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Replaces any running countdown with one of pTimerDuration milliseconds that ticks every
     * second, writes mm : ss into the timer text and keeps balanceTime in step.
     */
    private void startTimer(@Nullable View v, long pTimerDuration) {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new CountDownTimer(pTimerDuration, 1000) {

            public void onTick(long millisUntilFinished) {

                // Example: 125400 ms left gives minutes = 2 and seconds = (125400 - 120000) / 1000
                // = 5, shown as "02 : 05".
                long minutes = millisUntilFinished / 60000;
                long seconds = (millisUntilFinished - minutes * 60000) / 1000;

                // Stored on every tick, so a resume restarts from a value at most about one tick
                // old.
                balanceTime = millisUntilFinished;
                String display = String.format("%02d : %02d", minutes, seconds);
                TextView timerTv = v.findViewById(R.id.test_tv_timer);
                timerTv.setText(display);
            }

            // On expiry the display shows 00 : 00 and balanceTime becomes 0. If an ad is available
            // it is shown and the countdown stays stopped, because the ad callbacks set with
            // fromErrorReporting false do not restart it; with no ad, a fresh countdown of the
            // full duration starts at once.
            public void onFinish() {

                balanceTime = 0;
                TextView timerTv = v.findViewById(R.id.test_tv_timer);
                timerTv.setText("00 : 00");
                boolean didNotShowAds = true;

                // Only the first entry of the shared ad map is shown; the loop always breaks after
                // one. The callback removes the shown ad from the map, as after an error report.
                Iterator<String> iterator = MyAdmobUtil.advertiseMap.keySet().iterator();

                while (iterator.hasNext()) {

                    String adsId = iterator.next();

                    InterstitialAd mInterstitialAd = MyAdmobUtil.advertiseMap.get(adsId);
                    // The callback is set before show so the dismissal or failure of this exact ad
                    // unit is caught and that entry is removed from the shared map.
                    setAdsCallBack(mInterstitialAd, mInterstitialAd.getAdUnitId(), false, null);
                    mInterstitialAd.show(getActivity());
                    didNotShowAds = false;
                    break;
                }

                if (didNotShowAds) {
                    System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!didNotShowAds=" + didNotShowAds);
                    startTimer(v, timerDuration);
                }
            }
        }.start();
    }

    /**
     * Sends an error text to APIUtil.SERVER_URL as a form POST with action REPORT_SYSTEM_ERROR and
     * input set to a JSON object holding errorMessage. Responses, network errors and JSON
     * exceptions are all ignored, so callers never wait on or learn about the outcome.
     */
    private final void ReportSystemError(String errorMessage) {

        try {
            JSONObject input = new JSONObject();
            input.put("errorMessage", errorMessage);

            AndroidNetworking.post(APIUtil.SERVER_URL)
                    .addBodyParameter("action", "REPORT_SYSTEM_ERROR")
                    .addBodyParameter("input", input.toString())
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsString(new StringRequestListener() {
                        @Override
                        public void onResponse(String response) {
                        }

                        @Override
                        public void onError(ANError anError) {
                        }
                    });

        } catch (Exception e) {
        }
    }

    /**
     * Draws question questionNum: restarts the timer, hides Next and End Test until an answer is
     * picked, finds the dto in the cache or database, shows the text and image (fetching missing
     * ones), fills the three options with fresh listeners and starts prefetching the next
     * question.
     */
    private void setQuestion(View v, int questionNum, boolean changeQuestion) {

        System.out.println("!!!!!!!!!!!setQuestion=" + questionNum + "|" + totalQuestionCount);

        // A new question always gets the full duration; a redraw of the same question continues
        // from balanceTime. Example: with 42000 ms left, the countdown restarts at 42 seconds; if
        // balanceTime is 0 because the timer never ran or had expired, it restarts at the full
        // duration.
        if (changeQuestion) {
            startTimer(v, timerDuration);
        } else {
            if (balanceTime == 0) {
                startTimer(v, timerDuration);
            } else {
                startTimer(v, balanceTime);
            }
        }

        // Both buttons stay hidden until an answer click or a restored answer calls
        // checkSelectedAnswer.
        Button nextButton = v.findViewById(R.id.test_btn_next);
        nextButton.setVisibility(View.INVISIBLE);

        Button endTestButton = v.findViewById(R.id.test_btn_end_test);
        endTestButton.setVisibility(View.GONE);

        TextView questionNumTv = v.findViewById(R.id.test_tv_question_num);
        String display = "Question No : " + questionNum + " / " + totalQuestionCount;
        questionNumTv.setText(display);

        APIUtil.BTT_Dto dto = null;

        // If the lookup throws, an isDtoNull=false report is sent, a toast is shown and the
        // fragment is popped, but execution carries on with dto still null, so the database
        // fallback below still runs.
        try {
            dto = (APIUtil.BTT_Dto) BTT_QuestionMap.get(questionNum);
        } catch (Exception ex) {

            String systemError = "isDtoNull=false;totalQuestionCount=" + totalQuestionCount;
            systemError += ";questionNum=" + questionNum;
            systemError += ";sizeOfArray=" + BTT_QuestionMap.size();
            systemError += ";versionCode=" + BuildConfig.VERSION_CODE;
            systemError += ";versionName=" + BuildConfig.VERSION_NAME;
            ReportSystemError(systemError);

            Toast.makeText(getContext(), "There is a problem with your app. We have send a report and trying to fix it. " +
                    "Please restart your app again. Sorry for the inconvenience caused.", Toast.LENGTH_LONG).show();

            getActivity().getSupportFragmentManager().popBackStack();
        }

        APIIntDB myDB = new APIIntDB(getContext());

        // On a cache miss the question is loaded alone from the database and cached for later
        // redraws.
        if (dto == null) {

            dto = myDB.getSingleQuestionDto(questionNum);
            if (dto != null) {
                BTT_QuestionMap.put(questionNum, dto);
            }
        }

        // With no dto from either source the question cannot be drawn: the failure is reported,
        // the user is told to restart, and the test screen is closed.
        if (dto == null) {

            String systemError = "isDtoNull=true;totalQuestionCount=" + totalQuestionCount;
            systemError += ";questionNum=" + questionNum;
            systemError += ";sizeOfArray=" + BTT_QuestionMap.size();
            systemError += ";versionCode=" + BuildConfig.VERSION_CODE;
            systemError += ";versionName=" + BuildConfig.VERSION_NAME;
            ReportSystemError(systemError);

            Toast.makeText(getContext(), "There is a problem with your app. We have send a report and trying to fix it. " +
                    "Please restart your app again. Sorry for the inconvenience caused.", Toast.LENGTH_LONG).show();

            getActivity().getSupportFragmentManager().popBackStack();
            return;
        }

        TextView question_tv = v.findViewById(R.id.test_tv_question);
        // A null or empty question text hides the text view and starts an asynchronous server
        // fetch, and it also sends a report naming which of the two cases occurred together with
        // the question's test_sn.
        if (dto.test_question != null && !dto.test_question.isEmpty()) {

            question_tv.setText(dto.test_question);
            question_tv.setVisibility(View.VISIBLE);
        } else {

            String systemError = "";
            question_tv.setText("");
            question_tv.setVisibility(View.GONE);
            getTestQuestionFromServer(dto, question_tv);

            if (dto.test_question == null) {
                systemError = "Test question is NULL";
            } else if (dto.test_question.isEmpty()) {
                systemError = "Test question is EMPTY";
            }

            systemError += ";test_sn=" + dto.test_sn;
            systemError += ";versionCode=" + BuildConfig.VERSION_CODE;
            systemError += ";versionName=" + BuildConfig.VERSION_NAME;
            ReportSystemError(systemError);
        }

        // The image view starts hidden on every redraw so a previous question's picture never
        // stays visible.
        ImageView imageView = v.findViewById(R.id.text_image_question_image);
        imageView.setVisibility(View.GONE);

        if (!dto.test_image_name.isEmpty()) {
            // Upper-casing the name keeps keys consistent with getImageFromServer and
            // checkNextQuestion, which store entries the same way.
            String imageKey = dto.test_image_name.toUpperCase();
            TreeMap map = (TreeMap) BTT_ImageMap.get(imageKey);
            if (map != null) {
                imageView.setImageBitmap((Bitmap) map.get("bitmapImage"));
                imageView.setVisibility(View.VISIBLE);
            } else {
                System.out.println("!!!!!!!!!!!!!!!!!!!image is null need to get from database again");
                // Called from the UI thread here, so runOnUiThread runs the Runnable immediately
                // rather than later.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // The dto is read back from the cache by number; it is there because it
                        // was either found there or put there earlier in setQuestion.
                        APIUtil.BTT_Dto dto = (APIUtil.BTT_Dto) BTT_QuestionMap.get(questionNum);
                        // Fallback order is the single image by test_sn from the database, then
                        // the server, which also caches the result in BTT_ImageMap.
                        Bitmap bmp = myDB.getSingleImage(dto.test_sn);
                        if (bmp != null) {
                            imageView.setImageBitmap(bmp);
                            imageView.setVisibility(View.VISIBLE);
                        } else {
                            getImageFromServer(dto, imageView);
                        }
                    }
                });
            }
        } else {
            // Questions without an image clear the bitmap so the hidden view holds no previous
            // picture.
            imageView.setImageBitmap(null);
            imageView.destroyDrawingCache();
        }

        // Exactly the first three options are used, and at least three must exist; list index 0,
        // 1, 2 corresponds to the rows numbered 1, 2, 3 by the listeners below.
        TreeMap answer_1_map = (TreeMap) dto.answerList.get(0);
        TreeMap answer_2_map = (TreeMap) dto.answerList.get(1);
        TreeMap answer_3_map = (TreeMap) dto.answerList.get(2);

        TextView answer_1_tv = v.findViewById(R.id.test_tv_answer_1);
        answer_1_tv.setText((String) answer_1_map.get(APIUtil.ANSWER_OPTION));
        // Style and background are reset on every redraw because the same views keep the red,
        // green or gray highlight of the previous question.
        answer_1_tv.setTypeface(null, Typeface.NORMAL);
        answer_1_tv.setTextColor(Color.BLACK);

        TextView answer_2_tv = v.findViewById(R.id.test_tv_answer_2);
        answer_2_tv.setText((String) answer_2_map.get(APIUtil.ANSWER_OPTION));
        answer_2_tv.setTypeface(null, Typeface.NORMAL);
        answer_2_tv.setTextColor(Color.BLACK);

        TextView answer_3_tv = v.findViewById(R.id.test_tv_answer_3);
        answer_3_tv.setText((String) answer_3_map.get(APIUtil.ANSWER_OPTION));
        answer_3_tv.setTypeface(null, Typeface.NORMAL);
        answer_3_tv.setTextColor(Color.BLACK);

        RelativeLayout answer_1_rl = v.findViewById(R.id.test_layout_answer_1);
        answer_1_rl.setBackgroundColor(Color.TRANSPARENT);
        // Each row gets a listener carrying this question's dto and its 1-based option number,
        // replacing any listener removed by mock mode.
        answer_1_rl.setOnClickListener(new CheckSelectAnswerListener(v, dto, 1));

        RelativeLayout answer_2_rl = v.findViewById(R.id.test_layout_answer_2);
        answer_2_rl.setBackgroundColor(Color.TRANSPARENT);
        answer_2_rl.setOnClickListener(new CheckSelectAnswerListener(v, dto, 2));

        RelativeLayout answer_3_rl = v.findViewById(R.id.test_layout_answer_3);
        answer_3_rl.setBackgroundColor(Color.TRANSPARENT);
        answer_3_rl.setOnClickListener(new CheckSelectAnswerListener(v, dto, 3));

        // Prefetching runs after the question is drawn, so the next Next press usually finds its
        // data already cached.
        checkNextQuestion(questionNum);
    }

    /**
     * Shows the question-text spinner and posts action GET_QUESTION_ONLY with a JSON input holding
     * test_sn. The response's test_question is put into the view, or the view is hidden when it is
     * empty or the request fails. The fetched text is not written back into dto, so a later redraw
     * of this question fetches it again.
     */
    private void getTestQuestionFromServer(APIUtil.BTT_Dto dto, TextView question_tv) {

        ProgressBar spinner = getView().findViewById(R.id.progressBar_questionText);
        spinner.setVisibility(View.VISIBLE);

        try {
            JSONObject input = new JSONObject();
            input.put("test_sn", dto.test_sn);

            AndroidNetworking.post(APIUtil.SERVER_URL)
                    .addBodyParameter("action", "GET_QUESTION_ONLY")
                    .addBodyParameter("input", input.toString())
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsString(new StringRequestListener() {
                        @Override
                        public void onResponse(String response) {
                            System.out.println(response);
                            try {
                                JSONObject answerJson = new JSONObject(response);
                                String test_question = answerJson.getString("test_question");
                                if (test_question.isEmpty()) {
                                    question_tv.setText("");
                                    question_tv.setVisibility(View.GONE);
                                } else {
                                    question_tv.setText(test_question);
                                    question_tv.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Runs whether or not the JSON parse succeeded, so a malformed
                            // response still removes the spinner.
                            spinner.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(ANError anError) {

                            question_tv.setText("");
                            question_tv.setVisibility(View.GONE);

                            spinner.setVisibility(View.GONE);
                        }
                    });

        } catch (Exception e) {
        }
    }

    /**
     * Downloads dto.filePath + dto.test_image_name as a bitmap, resizes it with
     * APIUtil.getResizedBitmap, and caches it under the upper-cased name. A null ivImage means a
     * prefetch: no spinner, no view update and no error toast, but a failure is still reported.
     */
    private void getImageFromServer(APIUtil.BTT_Dto dto, ImageView ivImage) {

        ProgressBar spinner = getView().findViewById(R.id.progressBar_image);

        if (ivImage != null) {
            spinner.setVisibility(View.VISIBLE);
        } else {
            spinner.setVisibility(View.GONE);
        }

        String fetchImageUrl = dto.filePath + dto.test_image_name;
        System.out.println("!!!!!!!!!!!!!!!!!!!get image from server="+fetchImageUrl);
        AndroidNetworking.get(fetchImageUrl)
                .setTag("imageRequestTag")
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsBitmap(new BitmapRequestListener() {
                    @Override
                    public void onResponse(Bitmap bmp) {

                        Bitmap bitmap = APIUtil.getResizedBitmap(bmp);

                        if (ivImage != null) {
                            ivImage.setImageBitmap(bitmap);
                            ivImage.setVisibility(View.VISIBLE);
                        }

                        spinner.setVisibility(View.GONE);

                        // The cache entry has the same four keys as the database-built entries in
                        // checkNextQuestion, and setQuestion reads only "bitmapImage" from it.
                        TreeMap map = new TreeMap<>();
                        map.put("test_sn", dto.test_sn);
                        map.put("filePath", dto.filePath);
                        map.put("test_image_name", dto.test_image_name);
                        map.put("bitmapImage", bitmap);

                        String imageKey = dto.test_image_name.toUpperCase();
                        BTT_ImageMap.put(imageKey, map);
                    }

                    @Override
                    public void onError(ANError anError) {

                        spinner.setVisibility(View.GONE);

                        if (ivImage != null) {
                            Toast.makeText(getContext(), "Cannot load image. An error has been report.", Toast.LENGTH_SHORT).show();
                        }
                        String systemError = "Cannot load image from server";
                        systemError += ";test_sn=" + dto.test_sn;
                        systemError += ";test_image_name=" + dto.test_image_name;
                        systemError += ";versionCode=" + BuildConfig.VERSION_CODE;
                        systemError += ";versionName=" + BuildConfig.VERSION_NAME;
                        ReportSystemError(systemError);
                    }
                });
    }

    /**
     * Reads the stored question number and shows End Test instead of Next on the last question.
     * Example: with totalQuestionCount 50, question 50 shows End Test and question 49 shows Next.
     */
    private void checkSelectedAnswer(View v) {

        int currentQuestion = APISharedPref.getPref(getContext()).getInt(CURRENT_QUESTION, 0);
        System.out.println("!!!!!!!!!!!checkSelectedAnswer=" + currentQuestion + "|" + totalQuestionCount);

        if (currentQuestion == totalQuestionCount) {

            Button endTestButton = v.findViewById(R.id.test_btn_end_test);
            endTestButton.setVisibility(View.VISIBLE);

            Button nextButton = v.findViewById(R.id.test_btn_next);
            nextButton.setVisibility(View.GONE);

        } else {

            Button endTestButton = v.findViewById(R.id.test_btn_end_test);
            endTestButton.setVisibility(View.GONE);

            Button nextButton = v.findViewById(R.id.test_btn_next);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Prefetches the following question's dto and image on a new thread, only while the current
     * number is below both 50 and totalQuestionCount. Example: at 49 of 50 it loads question 50;
     * at 50 nothing is started, and with a count above 50 nothing past question 50 is ever
     * prefetched.
     */
    private void checkNextQuestion(final int currentQuestionNum) {

        if (currentQuestionNum < 50 && currentQuestionNum < totalQuestionCount) {

            new Thread(new Runnable() {
                public void run() {

                    int nextQnNum = currentQuestionNum + 1;
                    APIUtil.BTT_Dto dto = (APIUtil.BTT_Dto) BTT_QuestionMap.get(nextQnNum);

                    APIIntDB myDB = new APIIntDB(getContext());

                    // A missing database row is only reported here; the user sees the problem when
                    // setQuestion tries the same number.
                    if (dto == null) {

                        dto = myDB.getSingleQuestionDto(nextQnNum);

                        if (dto == null) {

                            String systemError = "Check next question critical error. DTO is null";
                            systemError += ";nextQnNum=" + nextQnNum;
                            systemError += ";versionCode=" + BuildConfig.VERSION_CODE;
                            systemError += ";versionName=" + BuildConfig.VERSION_NAME;
                            ReportSystemError(systemError);
                        }
                    }

                    if (dto != null) {

                        // The dto is cached even when it was already there, so setQuestion for the
                        // next number normally hits the cache.
                        BTT_QuestionMap.put(nextQnNum, dto);

                        // The image lookup goes cache, then the whole database image map, then the
                        // single database image by test_sn, then the server with no view to
                        // update.
                        if (dto.test_image_name != null && !dto.test_image_name.isEmpty()) {

                            String imageKey = dto.test_image_name.toUpperCase();

                            if (BTT_ImageMap.get(imageKey) == null) {

                                System.out.println("!!!!!!!!!!!!!!!!!!!checkNextQuestion image is null need to get from database again");
                                // The images stored in the database are merged into the map before
                                // falling back to one image, then to the server, so images cached
                                // from the server are kept.
                                BTT_ImageMap.putAll(myDB.getImageMap());

                                if (BTT_ImageMap.get(imageKey) == null) {

                                    Bitmap bmp = myDB.getSingleImage(dto.test_sn);

                                    if (bmp == null) {
                                        getImageFromServer(dto, null);
                                    } else {

                                        TreeMap map = new TreeMap<>();
                                        map.put("test_sn", dto.test_sn);
                                        map.put("filePath", dto.filePath);
                                        map.put("test_image_name", dto.test_image_name);
                                        map.put("bitmapImage", bmp);

                                        BTT_ImageMap.put(imageKey, map);
                                    }
                                }
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Only inflates the layout; all wiring happens in onResume, which runs every time the fragment
     * returns to the foreground.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_test_screen, container, false);
    }

    /**
     * Shows the action_alert item, which onOptionsItemSelected handles as a report of a wrong
     * question.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (menu != null) {
            menu.findItem(R.id.action_alert).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_alert) {

            // The screenshot is taken before the dialog is built, so it shows the question screen
            // rather than the confirmation, and it is kept as a Base64 string for the upload.
            final View rootView = this.getActivity().getWindow().getDecorView().getRootView();
            rootView.setDrawingCacheEnabled(true);
            final Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);
            final String base64Bitmap = MyErrorReporting.toBase64(bitmap);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Are you sure you want to report this question has some error?\n\nThis will extend the question time allowance.");
            builder.setTitle("Report Question Error");
            // Reporting requires an ad: the first available interstitial is shown, and the
            // screenshot upload and time bonus happen only in its dismissal callback. With no ad
            // in the map nothing is sent and the user is told to retry.
            builder.setPositiveButton("Yes (Ads)", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    boolean didNotShowAds = true;

                    Iterator<String> iterator = MyAdmobUtil.advertiseMap.keySet().iterator();

                    while (iterator.hasNext()) {

                        String adsId = iterator.next();
                        InterstitialAd mInterstitialAd = MyAdmobUtil.advertiseMap.get(adsId);

                        setAdsCallBack(mInterstitialAd, mInterstitialAd.getAdUnitId(), true, base64Bitmap);

                        didNotShowAds = false;
                        mInterstitialAd.show(getActivity());

                        break;
                    }

                    dialog.dismiss();
                    if (didNotShowAds) {
                        Toast.makeText(getContext(), "Error NOT reported. Please try again", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }

        // The call is passed to the superclass for every item, including the one handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Attaches callbacks to one ad. When the ad is dismissed after an error report, the screenshot
     * and the current dto are uploaded and the countdown restarts with five extra minutes. After
     * any dismissal or display failure, the ad is removed from the shared map by adsId and ads are
     * set up again.
     */
    private void setAdsCallBack(InterstitialAd mInterstitialAd, final String adsId, final boolean fromErrorReporting, final String base64Bitmap) {

        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!onAdDismissedFullScreenContent=" + adsId);

                if (fromErrorReporting) {

                    int currentQuestion = APISharedPref.getPref(getContext()).getInt(CURRENT_QUESTION, 0);
                    APIUtil.BTT_Dto dto = (APIUtil.BTT_Dto) BTT_QuestionMap.get(currentQuestion);
                    MyErrorReporting.PerformScreenshotAndUploadError(base64Bitmap, dto, true);

                    // The countdown keeps running while the ad is on screen, so the bonus is added
                    // to whatever balanceTime remains when the ad is closed.
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }

                    // Example: 30000 ms left becomes 30000 + 300000 = 330000 ms, shown as "05 :
                    // 30".
                    balanceTime += (5 * 60 * 1000);

                    startTimer(getView(), balanceTime);
                    Toast.makeText(getContext(), "Error successfully reported", Toast.LENGTH_SHORT).show();
                }

                MyAdmobUtil.advertiseMap.remove(adsId);
                MyAdmobUtil.setupInterstitialAds(getContext());
            }

            @Override
            public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                // Called when fullscreen content failed to show.

                System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!onAdFailedToShowFullScreenContent=" + adsId);

                // A failed ad gives no upload and no bonus time; only the report path tells the
                // user.
                if (fromErrorReporting) {
                    Toast.makeText(getContext(), "Error NOT reported. Please try again", Toast.LENGTH_SHORT).show();
                }
                MyAdmobUtil.advertiseMap.remove(adsId);
                MyAdmobUtil.setupInterstitialAds(getContext());
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
                System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!onAdShowedFullScreenContent=" + adsId);
            }
        });
    }

    /**
     * Click handler for one answer row, holding the fragment root, the question's dto and the
     * 1-based option it stands for.
     */
    private class CheckSelectAnswerListener implements View.OnClickListener {

        private View view;
        private APIUtil.BTT_Dto dto;
        private int clickAnswer;

        public CheckSelectAnswerListener(View v, APIUtil.BTT_Dto p, int int_clickAnswer) {

            view = v;
            dto = p;
            clickAnswer = int_clickAnswer;
        }

        /**
         * The question number comes from preferences rather than the dto, and it is the key used
         * for both the answer map and the database row. The database write runs on its own thread
         * while the map and the views are updated at once.
         */
        @Override
        public void onClick(View v) {

            final int currentQuestion = APISharedPref.getPref(getContext()).getInt(CURRENT_QUESTION, 0);

            TextView answer_1_tv = view.findViewById(R.id.test_tv_answer_1);
            TextView answer_2_tv = view.findViewById(R.id.test_tv_answer_2);
            TextView answer_3_tv = view.findViewById(R.id.test_tv_answer_3);

            RelativeLayout answer_1_rl = view.findViewById(R.id.test_layout_answer_1);
            RelativeLayout answer_2_rl = view.findViewById(R.id.test_layout_answer_2);
            RelativeLayout answer_3_rl = view.findViewById(R.id.test_layout_answer_3);

            if (BTT_MOCK_TEST.equalsIgnoreCase(testType)) {

                Button nextButton = view.findViewById(R.id.test_btn_next);
                Button endTestButton = view.findViewById(R.id.test_btn_end_test);

                // A visible Next or End Test means this question already has an answer, so further
                // mock clicks are ignored.
                if (nextButton.getVisibility() == View.VISIBLE ||
                        endTestButton.getVisibility() == View.VISIBLE) {
                    return;
                }

                new Thread(new Runnable() {
                    public void run() {

                        APIIntDB myDB = new APIIntDB(getContext());
                        myDB.insertOrUpdateUserAnswer(currentQuestion, clickAnswer);
                    }
                }).start();

                // The cache is updated on the UI thread right away, so a redraw during onResume
                // sees the choice even before the background database write finishes.
                BTT_AnswerMap.put(currentQuestion, clickAnswer);

                if (clickAnswer == 1) {

                    answer_1_tv.setTypeface(null, Typeface.BOLD);
                    answer_1_tv.setTextColor(Color.WHITE);
                    answer_1_rl.setBackgroundColor(Color.RED);

                } else if (clickAnswer == 2) {

                    answer_2_tv.setTypeface(null, Typeface.BOLD);
                    answer_2_tv.setTextColor(Color.WHITE);
                    answer_2_rl.setBackgroundColor(Color.RED);

                } else {

                    answer_3_tv.setTypeface(null, Typeface.BOLD);
                    answer_3_tv.setTextColor(Color.WHITE);
                    answer_3_rl.setBackgroundColor(Color.RED);
                }

                for (int i = 0; i < dto.answerList.size(); i++) {

                    Boolean isCorrectAnswer = (Boolean) ((TreeMap) dto.answerList.get(i)).get(APIUtil.IS_CORRECT_ANSWER);

                    // As in onResume, only the first correct option is painted green, after the
                    // red choice, so a correct pick ends up green.
                    if (isCorrectAnswer) {
                        if (i == 0) {
                            answer_1_tv.setTypeface(null, Typeface.BOLD);
                            answer_1_tv.setTextColor(Color.BLACK);
                            answer_1_rl.setBackgroundColor(Color.GREEN);
                        } else if (i == 1) {
                            answer_2_tv.setTypeface(null, Typeface.BOLD);
                            answer_2_tv.setTextColor(Color.BLACK);
                            answer_2_rl.setBackgroundColor(Color.GREEN);
                        } else {
                            answer_3_tv.setTypeface(null, Typeface.BOLD);
                            answer_3_tv.setTextColor(Color.BLACK);
                            answer_3_rl.setBackgroundColor(Color.GREEN);
                        }
                        break;
                    }
                }

                // Removing the listeners locks the mock answer until setQuestion attaches new ones
                // for another question.
                answer_1_rl.setOnClickListener(null);
                answer_2_rl.setOnClickListener(null);
                answer_3_rl.setOnClickListener(null);

            } else {

                // Outside mock mode every click overwrites the stored answer, so the last option
                // clicked is the one kept.
                new Thread(new Runnable() {
                    public void run() {

                        APIIntDB myDB = new APIIntDB(getContext());
                        myDB.insertOrUpdateUserAnswer(currentQuestion, clickAnswer);
                    }
                }).start();

                BTT_AnswerMap.put(currentQuestion, clickAnswer);

                // All rows are reset first because a previous choice on this question may still be
                // highlighted in gray.
                answer_1_tv.setTextColor(Color.BLACK);
                answer_1_tv.setTypeface(null, Typeface.NORMAL);
                answer_2_tv.setTextColor(Color.BLACK);
                answer_2_tv.setTypeface(null, Typeface.NORMAL);
                answer_3_tv.setTextColor(Color.BLACK);
                answer_3_tv.setTypeface(null, Typeface.NORMAL);

                answer_1_rl.setBackgroundColor(Color.TRANSPARENT);
                answer_2_rl.setBackgroundColor(Color.TRANSPARENT);
                answer_3_rl.setBackgroundColor(Color.TRANSPARENT);

                if (clickAnswer == 1) {

                    answer_1_tv.setTypeface(null, Typeface.BOLD);
                    answer_1_tv.setTextColor(Color.WHITE);
                    answer_1_rl.setBackgroundColor(Color.GRAY);
                } else if (clickAnswer == 2) {

                    answer_2_tv.setTypeface(null, Typeface.BOLD);
                    answer_2_tv.setTextColor(Color.WHITE);
                    answer_2_rl.setBackgroundColor(Color.GRAY);
                } else {

                    answer_3_tv.setTypeface(null, Typeface.BOLD);
                    answer_3_tv.setTextColor(Color.WHITE);
                    answer_3_rl.setBackgroundColor(Color.GRAY);
                }

            }
            // Runs for each answered click, in both modes, and shows Next or End Test depending on
            // whether this is the last question.
            checkSelectedAnswer(view);
        }
    }
}
