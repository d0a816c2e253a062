/*
 * Progress screen: on each resume it reads the question total, a message and an animation flag
 * from shared preferences. It counts the answered questions through APIIntDB and shows the share
 * answered as percentage text and as a progress bar. When the flag is set, a two-second
 * CountDownTimer fills both from zero up to the final value. Otherwise the final value is set at
 * once.
 */
package com.jalvalia.traffictheorytest;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentProgress#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentProgress extends Fragment
{
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public FragmentProgress() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentProgress.
     */
    public static FragmentProgress newInstance(String param1, String param2)
    {
        FragmentProgress fragment = new FragmentProgress();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getActivity().setTitle("My Progress");

        final View view = getView();
        RelativeLayout admobLayout = view.findViewById(R.id.admob_layout);
        MyAdmobUtil.addAdvertisment(getContext(), admobLayout);

        SharedPreferences sp = APISharedPref.getPref(getContext());
        // Falls back to 10000 when the preference holds no value.
        int totalNumberOfQuestions = sp.getInt(APIUtil.totalNumberOfQuestionsInServer, 10000);
        String messageToDisplayAtProgress = sp.getString(APIUtil.messageToDisplayAtProgress, "");
        final boolean showProgressAnimation = sp.getBoolean(APIUtil.showProgressAnimation, false);

        TextView text_progress_from_server = view.findViewById(R.id.progress_text_from_server);
        text_progress_from_server.setText(messageToDisplayAtProgress);

        APIIntDB intDB = new APIIntDB(getContext());
        final int totalQuestionAnswered = intDB.getTotalQuestionAnswered();
        final TextView tvPercentage = view.findViewById(R.id.progress_text_percentage);
        final ProgressBar progressBar = view.findViewById(R.id.progress_bar);

        // Divides in float and then scales to a percentage: for example, 250 answered out of 1000
        // gives 0.25 * 100 = 25.0.
        final double percentage = ((float) totalQuestionAnswered / (float) totalNumberOfQuestions) * 100;
        // This whole number drives the progress bar and is rounded down, so 25.0 gives 25 and 99.9
        // gives 99.
        final int progressResult = (int) Math.floor(percentage);
        // Formats to three decimal places, truncated by RoundingMode.DOWN rather than rounded. So
        // 25.0 prints as 25.000, and a value just under 100 is never shown as 100.000.
        final DecimalFormat df = new DecimalFormat("#.000");
        df.setRoundingMode(RoundingMode.DOWN);

        if (showProgressAnimation)
        {
            // The timer runs for 2000 ms and asks for a tick every 1 ms. Each tick recomputes the
            // value from the time left instead of adding a step, so a skipped tick does not throw
            // the value off.
            new CountDownTimer(2000, 1)
            {

                public void onTick(long millisUntilFinished)
                {
                    float startValue = 0f;
                    float endValue = (float) percentage;
                    //LinearInterpolator between 0 and 1
                    float fraction = 1 - (millisUntilFinished / 2000f);
                    double currentPercentage = startValue + (endValue - startValue) * fraction;

                    tvPercentage.setText(df.format(currentPercentage) + "%");
                    progressBar.setProgress((int) Math.floor(currentPercentage));
                }

                public void onFinish()
                {
                    // onFinish writes the exact final value, because the last tick may stop short
                    // of a fraction of 1. Exactly 100 is shown as "100%" instead of the formatted
                    // "100.000%".
                    if (percentage == 100)
                    {
                        tvPercentage.setText("100%");
                        progressBar.setProgress(100);
                    }
                    else
                    {
                        tvPercentage.setText(df.format(percentage) + "%");
                        progressBar.setProgress(progressResult);
                    }
                }

            }.start();
        }
        else
        {
            // Shows the same final display as onFinish, without the animation.
            if (percentage == 100)
            {
                tvPercentage.setText("100%");
                progressBar.setProgress(100);
            }
            else
            {
                tvPercentage.setText(df.format(percentage) + "%");
                progressBar.setProgress(progressResult);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_progress, container, false);
    }

}
