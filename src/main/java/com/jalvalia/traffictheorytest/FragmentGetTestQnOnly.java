/*
 * Lets a user look up a single question by its serial number. The button handler reads the typed
 * serial, and getTestQuestion posts it to the server with action GET_QUESTION_ONLY. The response
 * fills the text views for the question, both answers, the correct answer, the image name and the
 * fixed date. When the question has an image, an ImageDownloadRunner fetches it on a new thread,
 * scales it with getResizedBitmap and sets it on the image view from the UI thread.
 */
package com.jalvalia.traffictheorytest;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class FragmentGetTestQnOnly extends Fragment {

    /**
     * Same 800x400 bounding box as APIUtil, used by this class's own getResizedBitmap.
     */
    public static final int MAX_WIDTH = 800;
    public static final int MAX_HEIGHT = 400;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public FragmentGetTestQnOnly() {
        // Required empty public constructor
    }

    /**
     * Stores the two strings in the arguments bundle; onCreate copies them into mParam1 and
     * mParam2.
     */
    public static FragmentGetTestQnOnly newInstance(String param1, String param2) {
        FragmentGetTestQnOnly fragment = new FragmentGetTestQnOnly();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached on every resume. setOnClickListener replaces the previous
        // listener, so a click still sends only one request.
        final View view = getView();
        Button get_question = view.findViewById(R.id.get_question);
        get_question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText question_num = view.findViewById(R.id.question_num);
                // The typed text is trimmed but not checked, so an empty field still sends a
                // request with an empty serial.
                String question_num_string = question_num.getText().toString().trim();
                getTestQuestion(view, question_num_string);
            }
        });

    }

    public final void getTestQuestion(final View view, String test_sn) {
        try {
            // The serial travels as a JSON object in the "input" body field, for example
            // {"test_sn":"42"}, next to the action name.
            JSONObject inputObject = new JSONObject();
            inputObject.put("test_sn", test_sn);

            AndroidNetworking.post(APIUtil.SERVER_URL)
                    .addBodyParameter("action", "GET_QUESTION_ONLY")
                    .addBodyParameter("input", inputObject.toString())
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsString(new StringRequestListener() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // Every field is read before any view is updated, so a response
                                // missing any one of them throws and leaves all views unchanged.
                                JSONObject json = new JSONObject(response);
                                final String test_sn = json.getString("test_sn");
                                final String test_question = json.getString("test_question");
                                final String test_image_name = json.getString("test_image_name");
                                String test_answer_1 = json.getString("test_answer_1");
                                String test_answer_2 = json.getString("test_answer_2");
                                String test_correct_ans = json.getString("test_correct_ans");
                                String test_fixed_date = json.getString("test_fixed_date");

                                ((TextView)view.findViewById(R.id.fixed_date)).setText(test_fixed_date);

                                ((TextView) view.findViewById(R.id.test_sn)).setText(test_sn);
                                ((TextView) view.findViewById(R.id.test_question)).setText(test_question);
                                ((TextView) view.findViewById(R.id.test_answer_one)).setText(test_answer_1);
                                ((TextView) view.findViewById(R.id.test_answer_two)).setText(test_answer_2);
                                ((TextView) view.findViewById(R.id.test_answer_correct)).setText(test_correct_ans);
                                ((TextView) view.findViewById(R.id.test_image_name)).setText(test_image_name);

                                // An empty image name clears the image view. Otherwise the
                                // previous image stays on screen until the new download finishes.
                                if ("".equalsIgnoreCase(test_image_name)) {
                                    ((ImageView) view.findViewById(R.id.image_view)).setImageBitmap(null);
                                } else {
                                    // Each lookup with an image starts a fresh thread, so two
                                    // quick lookups can finish in either order, and the one that
                                    // finishes last sets the image.
                                    new Thread(new ImageDownloadRunner(view, test_image_name)).start();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(ANError anError) {

                        }
                    });
        } catch (Exception e) {

        }
    }

    /**
     * Performs a one-time image download and updates the image view on the UI thread.
     */
    class ImageDownloadRunner implements Runnable {
        /**
         * The view passed in at lookup time; the downloaded image goes into its image_view.
         */
        final View view;
        final String test_image_name;

        ImageDownloadRunner(final View view, final String test_image_name) {
            this.view = view;
            this.test_image_name = test_image_name;
        }

        @Override
        public void run() {
            try {
                // The image comes from a fixed base path joined with the name from the response,
                // unlike APIUtil.PopulateImage, which uses the filePath sent by the server.
                URL url = new URL("https://www.quizhost.example/projects/lta/TrafficTheoryTest/" + test_image_name);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();
                // Only a 200 or 304 response is decoded. A failed decode gives a null bitmap, so
                // getResizedBitmap throws and the catch below prints the error.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK || connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    InputStream inputStream = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, bmOptions);
                    inputStream.close();
                    final Bitmap resize_image = getResizedBitmap(bitmap);

                    // View updates must happen on the UI thread. If the fragment has been detached
                    // by now, getActivity() returns null and the exception is caught, so nothing
                    // is shown.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ImageView) view.findViewById(R.id.image_view)).setImageBitmap(resize_image);
                        }
                    });
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same fitting rule as APIUtil.getResizedBitmap. A 600x600 image gives scaleX 1.33 and scaleY
     * 0.67; the smaller ratio is used, and the result is 400x400.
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

        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_get_test_qn_only, container, false);
    }
}
