/*
 * Fetches the app's settings and its full question bank from one PHP endpoint and caches them on
 * the device. GetConfiguration copies the server settings into shared preferences.
 * GetBasicTheoryTestQuestion wipes the local question, image and answer tables, reinserts each
 * returned question, and starts one PopulateImage task per question that has an image.
 * PopulateImage downloads that image, shrinks it with getResizedBitmap and stores it as Base64
 * text from BitMapToString, which StringToBitMap turns back into a bitmap. Both requests are
 * asynchronous, so their callers return before any data is stored.
 */
package com.jalvalia.traffictheorytest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Base64;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIUtil {

    public static String ANSWER_OPTION = "ANSWER_OPTION";
    public static String IS_CORRECT_ANSWER = "IS_CORRECT_ANSWER";

    /**
     * Every request in this app posts to this one URL and picks the operation with the "action"
     * body parameter.
     */
    public static final String SERVER_URL = "https://www.quizhost.example/projects/lta/theory_test_system.php";

    /**
     * Each of these names is both the JSON field read from the configuration response and the
     * shared-preferences key it is saved under, so renaming one changes both.
     */
    public static final String showInterstitialAd = "showInterstitialAd";
    public static final String currentVersion = "currentVersion";
    public static final String timerDuration = "timerDuration";
    public static final String numberOfAdsToLoad = "numberOfAdsToLoad";
    public static final String totalNumberOfQuestionsInServer = "totalNumberOfQuestionsInServer";
    public static final String messageToDisplayAtProgress = "messageToDisplayAtProgress";
    public static final String showProgressAnimation = "showProgressAnimation";


    /**
     * Bounding box for getResizedBitmap: images are scaled up or down to fit inside it, keeping
     * their aspect ratio.
     */
    public static final int MAX_WIDTH = 800;
    public static final int MAX_HEIGHT = 400;

    public static final void GetConfiguration(final Context context){
        AndroidNetworking.post(SERVER_URL)
                .addBodyParameter("action", "GET_ANDROID_CONFIG")
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A missing field or a wrong type throws before commit(), so this call
                            // commits none of the values and the earlier stored settings stay in
                            // effect.
                            JSONObject json = new JSONObject(response);

                            SharedPreferences.Editor editor = APISharedPref.getEditor(context);
                            editor.putString(showInterstitialAd,json.getString(showInterstitialAd));
                            editor.putString(currentVersion,json.getString(currentVersion));
                            editor.putLong(timerDuration,json.getLong(timerDuration));
                            editor.putInt(numberOfAdsToLoad,json.getInt(numberOfAdsToLoad));
                            editor.putInt(totalNumberOfQuestionsInServer,json.getInt(totalNumberOfQuestionsInServer));
                            editor.putString(messageToDisplayAtProgress,json.getString(messageToDisplayAtProgress));
                            editor.putBoolean(showProgressAnimation,json.getBoolean(showProgressAnimation));
                            // commit() writes synchronously on the callback's thread and returns
                            // only after the preferences are saved.
                            editor.commit();
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(ANError anError) {

                    }
                });
    }

    public static final void GetBasicTheoryTestQuestion(final Context context){
        AndroidNetworking.post(SERVER_URL)
                .addBodyParameter("action", "RETRIEVE_BTT_TEST_QUESTIONS")
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);
                        // All three tables are cleared before the response is parsed, so a
                        // response that fails to parse leaves them empty until the next successful
                        // download.
                        APIIntDB intDB = new APIIntDB(context);
                        intDB.deleteAllTestQuestion();
                        intDB.deleteAllQuestionImage();
                        intDB.deleteAllUserAnswer();

                        try {
                            JSONObject json = new JSONObject(response);
                            String filePath = json.getString("filePath");

                            JSONArray retrievedArray = json.getJSONArray("result");
                            // Positions are stored 1-based (index + 1). A question without test_sn
                            // or test_image_name throws and stops the loop. The rows inserted up
                            // to that point stay, including the failing question's own row,
                            // because its row is inserted before those fields are read.
                            for (int index = 0; index < retrievedArray.length(); index++) {
                                JSONObject jo = retrievedArray.getJSONObject(index);
                                intDB.insertTestQuestion(index + 1, jo, filePath);

                                String testSn = jo.getString("test_sn");
                                String imageName = jo.getString("test_image_name");

                                // Only questions with a non-empty image name start a download.
                                // Each download runs as its own task and may finish after this
                                // handler returns.
                                if (!imageName.isEmpty()) {
                                    PopulateImage populateImage = new PopulateImage(context, testSn, filePath, imageName);
                                    populateImage.execute();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {

                    }
                });
    }

    /**
     * Plain holder for one question. Every string starts as "" rather than null, and the
     * constructor creates answerList as an empty raw list.
     */
    public static class BTT_Dto {

        public BTT_Dto() {
            answerList = new ArrayList();
        }

        public String test_sn = "";
        public String test_type = "";
        public String test_category = "";
        public String test_question = "";
        public String test_image_name = "";
        public String test_answer_1 = "";
        public String test_answer_2 = "";
        public String test_correct_ans = "";
        public String filePath = "";
        public ArrayList answerList;
    }

    /**
     * Background task that fetches one question image, resizes it and saves it under its test
     * serial. The execute() parameters are not read, and the result is always null.
     */
    public static final class PopulateImage extends AsyncTask<String, String, String> {
        private Context context;
        private String testSn;
        private String filePath;
        private String fileName;

        public PopulateImage(Context context, String testSn, String filePath, String fileName) {
            this.context = context;
            this.testSn = testSn;
            this.filePath = filePath;
            this.fileName = fileName;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // filePath and fileName are joined with no separator, so filePath must end with
                // one. A URL that is not https fails the cast below, and the catch absorbs the
                // error.
                URL url = new URL(filePath + fileName);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();
                // Only a 200 or 304 response leads to storing the image; any other status stores
                // nothing. If decoding fails, decodeStream returns null and getResizedBitmap
                // throws, which the catch absorbs.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK || connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    InputStream inputStream = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, bmOptions);
                    inputStream.close();
                    Bitmap resize_image = getResizedBitmap(bitmap);

                    // Opens its own APIIntDB on the background thread instead of using the one
                    // from the response handler.
                    APIIntDB apiIntDB=new APIIntDB(context);
                    String encodedImage=BitMapToString(resize_image);
                    apiIntDB.insertQuestionImage(testSn, filePath, fileName, encodedImage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    // This method converts bitmap to string
    public static final String BitMapToString(Bitmap bitmap) {
        // PNG is lossless, so the quality argument 100 has no effect. Base64.DEFAULT inserts line
        // breaks, which the matching DEFAULT decode in StringToBitMap accepts.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    // This method converts string to bitmap
    public static final Bitmap StringToBitMap(String encodedString) {
        try {
            // Returns null in two cases: when the text is not valid Base64, which is caught here,
            // and when the bytes do not decode to an image, where decodeByteArray itself returns
            // null.
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }


    /**
     * Uses the smaller of the two ratios so both sides fit. A 1600x400 image gives scaleX 0.5 and
     * scaleY 1.0, so 0.5 is used and the result is 800x200. A 200x100 image gives 4 for both and
     * grows to 800x400.
     */
    public static final Bitmap getResizedBitmap(Bitmap bm) {

        int width = bm.getWidth();

        int height = bm.getHeight();

        float scaleX = ((float) MAX_WIDTH) / width;

        float scaleY = ((float) MAX_HEIGHT) / height;

        Matrix matrix = new Matrix();

        if (scaleY <= scaleX) {
            matrix.postScale(scaleY, scaleY);
        }
        else
        {
            matrix.postScale(scaleX, scaleX);
        }

        // filter false means nearest-neighbour sampling rather than bilinear smoothing when
        // scaling.
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }

    /**
     * Opens the system chooser for a plain-text share. The intent carries no new-task flag, so
     * context should be an Activity.
     */
    public static final void startSharing(Context context) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareSub = "Good things must share";
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
        String shareBody = "This is the best app best for Basic Theory Test (BTT). http://link.example/Basic_Theory_Test";
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        context.startActivity(Intent.createChooser(sharingIntent, "Share using"));
    }
}
