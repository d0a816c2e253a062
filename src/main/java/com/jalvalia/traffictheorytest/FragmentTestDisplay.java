/*
 * Shows one already-answered question for review. The question number and total count come from
 * shared preferences under the same keys that newInstance puts in the arguments. The question, its
 * image and the user's stored answer are loaded from the local database, and the answer rows are
 * coloured: the user's pick is red and the first correct answer is green. The alert menu item
 * captures a screenshot and asks for confirmation. It then shows an interstitial ad taken from
 * MyAdmobUtil.advertiseMap, and the question-error report is uploaded only after that ad is
 * dismissed.
 */
package com.jalvalia.traffictheorytest;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONObject;

public class FragmentTestDisplay extends Fragment
{
    /**
     * These keys name both the fragment arguments and the shared-preference entries that onResume
     * reads.
     */
    public static final String TOTAL_QUESTIONS_COUNT	= "TOTAL_QUESTIONS_COUNT";
    public static final String QUESTION_NUM			= "QUESTION_NUM";

    /**
     * Turning on the options menu here is what makes onCreateOptionsMenu and onOptionsItemSelected
     * run for this fragment.
     */
    public static FragmentTestDisplay newInstance(int question_num, int total_questions_count)
    {
        FragmentTestDisplay fragment = new FragmentTestDisplay();
        fragment.setHasOptionsMenu(true);
        Bundle args = new Bundle();
        args.putInt(QUESTION_NUM,question_num);
        args.putInt(TOTAL_QUESTIONS_COUNT, total_questions_count);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The returned bundle is not kept; onResume reads its numbers from shared preferences
        // instead.
        getArguments();
    }

    /**
     * Builds the whole screen on every resume, after onCreateView, so getView is already set and
     * each visible state is written again each time.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        SharedPreferences pref = APISharedPref.getPref(getContext());
        // Zero is the default for a missing key, so a zero in either value means that entry was
        // never stored.
        int question_num						= pref.getInt(QUESTION_NUM,0);
        int total_questions_count				= pref.getInt(TOTAL_QUESTIONS_COUNT,0);
        if(question_num == 0 || total_questions_count == 0)
        {
            // Sends a system error report, shows a toast and pops this fragment off the back
            // stack.
            ReportSystemError(question_num,total_questions_count);
            Toast.makeText(getContext(),"There is a problem with your app. We have send a report and trying to fix it. Sorry for the inconvenience caused.",Toast.LENGTH_SHORT).show();
            getActivity().getSupportFragmentManager().popBackStack();
        }

        APIIntDB myDB         			= new APIIntDB(getContext());
        // The returned map holds the question object under "questionDto", an image map under
        // "imageMap", and the stored answer under "userAnswer".
        TreeMap quesAndAnsMap			= myDB.getQuestionAndAnswerForDisplay(question_num,true);
        APIUtil.BTT_Dto bttDto 			= (APIUtil.BTT_Dto)quesAndAnsMap.get("questionDto");
        TreeMap imageMap				= (TreeMap)quesAndAnsMap.get("imageMap");
        // userAnswer is 1-based (1 to 3); any other value leaves every row unmarked as the user's
        // pick.
        int userSelection				= ((Integer)quesAndAnsMap.get("userAnswer")).intValue();

        getActivity().setTitle("Display Question");
        View v = getView();

        // Starts loading interstitial ads into the shared map so that one can be ready when the
        // user reports an error.
        MyAdmobUtil.setupInterstitialAds(getContext());

        // The layout is the shared test screen, so its timer, end-test and next controls are
        // hidden in this review mode.
        final TextView timer = v.findViewById(R.id.test_tv_timer);
        timer.setVisibility(View.GONE);
        Button end_test = v.findViewById(R.id.test_btn_end_test);
        end_test.setVisibility(View.GONE);
        Button next_btn = v.findViewById(R.id.test_btn_next);
        next_btn.setVisibility(View.GONE);

        // Back only pops the back stack; this screen changes no stored answer.
        Button back_btn = v.findViewById(R.id.test_btn_back);
        back_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        TextView tv_question_num = v.findViewById(R.id.test_tv_question_num);
        tv_question_num.setText("Question No : "+question_num+" / "+total_questions_count);

        TextView tv_question = v.findViewById(R.id.test_tv_question);
        String question = bttDto.test_question;
        // GONE rather than INVISIBLE, so an image-only question takes no space for an empty text
        // line.
        if(!question.isEmpty())
        {
            tv_question.setText(question);
            tv_question.setVisibility(View.VISIBLE);
        }
        else
        {
            tv_question.setText("");
            tv_question.setVisibility(View.GONE);
        }

        final ImageView ivImage = v.findViewById(R.id.text_image_question_image);
        ivImage.setVisibility(View.GONE);

        // A preloaded bitmap from imageMap is used first; if none is there, the image is read from
        // the database by the question's test_sn.
        if(!bttDto.test_image_name.isEmpty())
        {
            Bitmap tmpBitmap = (Bitmap)imageMap.get("bitmapImage");
            if(tmpBitmap != null)
            {
                ivImage.setImageBitmap(tmpBitmap);
                ivImage.setVisibility(View.VISIBLE);
            }
            else
            {
                // Called from onResume on the main thread, so runOnUiThread runs this block at
                // once rather than later.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Bitmap tmpBitmap = myDB.getSingleImage(bttDto.test_sn);
                        ivImage.setImageBitmap(tmpBitmap);
                        ivImage.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
        else
        {
            // Clears any bitmap left on this view from an earlier resume when the question has no
            // image.
            ivImage.setImageBitmap(null);
            ivImage.destroyDrawingCache();
        }

        // Assumes answerList has at least three entries; the three fixed rows map to indexes 0, 1
        // and 2.
        TreeMap tmpAnwser1 = (TreeMap)bttDto.answerList.get(0);
        TreeMap tmpAnwser2 = (TreeMap)bttDto.answerList.get(1);
        TreeMap tmpAnwser3 = (TreeMap)bttDto.answerList.get(2);

        // Each row is reset to normal black text first, so bold or white text from an earlier
        // resume does not carry over.
        TextView tv_answer1 = v.findViewById(R.id.test_tv_answer_1);
        tv_answer1.setText((String)tmpAnwser1.get(APIUtil.ANSWER_OPTION));
        tv_answer1.setTypeface(null, Typeface.NORMAL);
        tv_answer1.setTextColor(Color.BLACK);

        TextView tv_answer2 = v.findViewById(R.id.test_tv_answer_2);
        tv_answer2.setText((String)tmpAnwser2.get(APIUtil.ANSWER_OPTION));
        tv_answer2.setTypeface(null, Typeface.NORMAL);
        tv_answer2.setTextColor(Color.BLACK);

        TextView tv_answer3 = v.findViewById(R.id.test_tv_answer_3);
        tv_answer3.setText((String)tmpAnwser3.get(APIUtil.ANSWER_OPTION));
        tv_answer3.setTypeface(null, Typeface.NORMAL);
        tv_answer3.setTextColor(Color.BLACK);

        RelativeLayout ll_answer1 = v.findViewById(R.id.test_layout_answer_1);
        RelativeLayout ll_answer2 = v.findViewById(R.id.test_layout_answer_2);
        RelativeLayout ll_answer3 = v.findViewById(R.id.test_layout_answer_3);

        // The user's pick is marked before the correct answer, so a right pick ends up green. For
        // example, userSelection 2 with answerList index 1 correct gives row 2 red with white
        // text, then green with black text.
        if(userSelection == 1)
        {
            tv_answer1.setTypeface(null, Typeface.BOLD);
            tv_answer1.setTextColor(Color.WHITE);
            ll_answer1.setBackgroundColor(Color.RED);
        }
        else if(userSelection == 2)
        {
            tv_answer2.setTypeface(null, Typeface.BOLD);
            tv_answer2.setTextColor(Color.WHITE);
            ll_answer2.setBackgroundColor(Color.RED);
        }
        else if(userSelection == 3)
        {
            tv_answer3.setTypeface(null, Typeface.BOLD);
            tv_answer3.setTextColor(Color.WHITE);
            ll_answer3.setBackgroundColor(Color.RED);
        }

        // The loop index is 0-based while userSelection is 1-based, so index i maps to row i + 1.
        for(int i=0; i < bttDto.answerList.size(); i++)
        {
            TreeMap tmpAnswerMap = (TreeMap)bttDto.answerList.get(i);
            boolean isCorrectAnswer = ((Boolean)tmpAnswerMap.get(APIUtil.IS_CORRECT_ANSWER)).booleanValue();
            if(isCorrectAnswer)
            {
                if(i == 0)
                {
                    tv_answer1.setTypeface(null, Typeface.BOLD);
                    tv_answer1.setTextColor(Color.BLACK);
                    ll_answer1.setBackgroundColor(Color.GREEN);
                }
                else if(i == 1)
                {
                    tv_answer2.setTypeface(null, Typeface.BOLD);
                    tv_answer2.setTextColor(Color.BLACK);
                    ll_answer2.setBackgroundColor(Color.GREEN);
                }
                else if(i == 2)
                {
                    tv_answer3.setTypeface(null, Typeface.BOLD);
                    tv_answer3.setTextColor(Color.BLACK);
                    ll_answer3.setBackgroundColor(Color.GREEN);
                }

                // Stops at the first correct entry, so only one row is ever marked green.
                break;
            }
        }



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_test_screen,container,false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Shows the alert item, which the host's menu must already contain under
        // R.id.action_alert.
        if(menu != null)
        {
            MenuItem menu_error = menu.findItem(R.id.action_alert);
            menu_error.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handle item selection

        int id = item.getItemId();
        if (id == R.id.action_alert)
        {

            // The screenshot is taken before the dialog is built, so it shows the question screen
            // and not the dialog.
            View rootView = getActivity().getWindow().getDecorView().getRootView();
            rootView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);
            // The bitmap is PNG-encoded to text now, and the inner listeners keep the string until
            // the report is sent.
            String base64 = MyErrorReporting.toBase64(bitmap);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Chain together various setter methods to set the dialog characteristics
            builder.setMessage("Are you sure you want to report this question has some error?");
            builder.setTitle("Report Question Error");

            // Yes only shows an ad here; the report itself goes out from the ad's dismiss callback
            // set in setAdsCallBack.
            builder.setPositiveButton("Yes (Ads)", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    boolean isErrorNotPerformed = true;
                    // The TreeMap iterates in sorted ad unit id order, so the first loaded ad by
                    // id is used, and the loop breaks after one.
                    Iterator tmpIter = MyAdmobUtil.advertiseMap.keySet().iterator();
                    while(tmpIter.hasNext())
                    {
                        String adUnitId = (String)tmpIter.next();
                        InterstitialAd ad = MyAdmobUtil.advertiseMap.get(adUnitId);

                        // The callback is attached before show so that the dismiss and failure
                        // events reach it.
                        setAdsCallBack(ad, ad.getAdUnitId(),true,base64);

                        ad.show(getActivity());
                        isErrorNotPerformed = false;
                        break;
                    }
                    dialog.dismiss();
                    // Stays true only when advertiseMap was empty, meaning no ad was loaded yet.
                    if(isErrorNotPerformed)
                    {
                        Toast.makeText(getContext(),"Error NOT reported. Please try again",Toast.LENGTH_SHORT).show();
                    }
                }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
        // The superclass result is returned for every item, including the alert item handled
        // above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Links one shown ad to the report flow. When the ad is dismissed with isPerformErrorReporting
     * set, the report is uploaded. The used ad is removed from advertiseMap and every interstitial
     * id is requested again. When the ad fails to show, it is removed and reloaded the same way.
     */
    private void setAdsCallBack(final InterstitialAd ad, final String adUnitId, final boolean isPerformErrorReporting, final String base64)
    {
        ad.setFullScreenContentCallback(new FullScreenContentCallback()
        {
            @Override
            public void onAdDismissedFullScreenContent()
            {
                // Called when fullscreen content is dismissed.
                if(isPerformErrorReporting)
                {
                    // The database read runs off the main thread; the upload inside it is itself
                    // asynchronous through AndroidNetworking.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Reads the question number again from preferences, so the report
                            // names the question stored there when the ad closes.
                            int questionNum = APISharedPref.getPref(getContext()).getInt(QUESTION_NUM, 0);
                            APIIntDB myDB   = new APIIntDB(getContext());
                            TreeMap quesAndAnsMap = myDB.getQuestionAndAnswerForDisplay(questionNum,false);
                            APIUtil.BTT_Dto bttDto   = (APIUtil.BTT_Dto)quesAndAnsMap.get("questionDto");
                            MyErrorReporting.PerformScreenshotAndUploadError(base64,bttDto,false);
                        }
                    }).start();

                    Toast.makeText(getContext(),"Error successfully reported",Toast.LENGTH_SHORT).show();
                    // Removing the shown ad means the next report uses a different loaded ad;
                    // setupInterstitialAds then refills the map.
                    MyAdmobUtil.advertiseMap.remove(adUnitId);
                    MyAdmobUtil.setupInterstitialAds(getContext());
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError)
            {
                // Called when fullscreen content failed to show.
                if(isPerformErrorReporting)
                {
                    Toast.makeText(getContext(),"Error NOT reported. Please try again",Toast.LENGTH_SHORT).show();
                }
                // Runs whether or not this ad was for a report, so a failed ad is never offered
                // again.
                MyAdmobUtil.advertiseMap.remove(adUnitId);
                MyAdmobUtil.setupInterstitialAds(getContext());
            }

            @Override
            public void onAdShowedFullScreenContent()
            {
                // Called when fullscreen content is shown.

            }
        });
    }

    /**
     * Sends the zero question number and total count with the build's version to the server as an
     * error message. The response and any network error are ignored, and any exception is caught
     * and dropped.
     */
    private final void ReportSystemError(int question_num,int total_questions_count)
    {
        try
        {
            StringBuilder sbf = new StringBuilder();
            // The message format is
            // ":currentQuestion=0;totalQuestionCount=5;versionCode=26;versionName=0.0.26", with
            // the version fields taken from BuildConfig.
            sbf.append(":currentQuestion="+question_num);
            sbf.append(";totalQuestionCount="+total_questions_count);
            sbf.append(";versionCode=" + BuildConfig.VERSION_CODE);
            sbf.append(";versionName=" + BuildConfig.VERSION_NAME);

            JSONObject mainJson = new JSONObject();
            // The message string goes in as the single errorMessage field of the JSON object sent
            // as "input".
            mainJson.put("errorMessage",sbf.toString());

            // Posted as form fields: "action" selects the server handler, and "input" carries the
            // JSON text.
            AndroidNetworking.post("https://www.quizserver.example/projects/lta/traffic_theory_test_system.php")
                    .addBodyParameter("action", "REPORT_SYSTEM_ERROR")
                    .addBodyParameter("input",mainJson.toString())
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsString(new StringRequestListener()
                    {
                        @Override
                        public void onResponse(String response)
                        {

                        }

                        @Override
                        public void onError(ANError anError)
                        {

                        }
                    });
        }
        catch(Exception e)
        {

        }
    }
}
