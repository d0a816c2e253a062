/*
 * Main menu screen: each time it resumes it sets the title, adds a banner to the admob layout and
 * attaches click handlers. Each handler swaps the activity's container for the about,
 * driving-centre, two test or progress screen and pushes the change on the back stack, so Back
 * returns here. Both test buttons read the question count from the radio group through
 * getNumberOfQuestion and pass it, with a test-type string, to FragmentTestScreen. The progress
 * button goes through the shared interstitial map in MyAdmobUtil. It shows one ad, and the
 * callback installed by setAdsCallBack opens the progress screen when that ad closes, then removes
 * the ad and requests new ones.
 */
package com.jalvalia.traffictheorytest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentMain#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentMain extends Fragment
{
    public FragmentMain() {
        // Required empty public constructor
    }

    /**
     * Stores an empty arguments Bundle, since the fragment takes no parameters.
     */
    public static FragmentMain newInstance()
    {
        FragmentMain fragment = new FragmentMain();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        getActivity().setTitle("Main");

        // The handlers are attached on every resume, so each resume looks the views up again in
        // the layout that onCreateView inflated.
        final View view = getView();

        RelativeLayout admobLayout = view.findViewById(R.id.admob_layout);
        MyAdmobUtil.addAdvertisment(getContext(), admobLayout);

        Button go_to_about_us = view.findViewById(R.id.main_button_about_us);
        go_to_about_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // replace drops the current fragment from the container, and the named back stack
                // entry lets Back bring the menu back.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentAboutUs.newInstance()).addToBackStack("AboutUs").commit();
            }
        });

        Button go_to_driving_centre = view.findViewById(R.id.main_button_driving_centre);
        go_to_driving_centre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentDrivingCentre.newInstance()).addToBackStack("DrivingCentre").commit();
            }
        });

        Button go_to_btt_mock_test = view.findViewById(R.id.main_button_btt_mock_test);
        go_to_btt_mock_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The count is read when the button is clicked, so it reflects the current radio
                // choice rather than the one at resume.
                int numberOfQuestion = getNumberOfQuestion(view);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentTestScreen.newInstance("BTT_MOCK_TEST", numberOfQuestion)).addToBackStack("BttMockTest").commit();
            }
        });

        Button go_to_btt_test = view.findViewById(R.id.main_button_btt_test);
        go_to_btt_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                int numberOfQuestion = getNumberOfQuestion(view);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentTestScreen.newInstance("BTT_TEST", numberOfQuestion)).addToBackStack("BttTest").commit();
            }
        });

        Button view_btt_progress = view.findViewById(R.id.main_button_btt_progress);
        view_btt_progress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Show the first loaded interstitial, the progress page opens once it is dismissed
                boolean noAdvert = true;
                // The loop body runs at most once: it takes whichever ad the map's key order
                // yields first and then breaks, so it acts as a lookup of the first entry, if
                // there is one.
                for (String adId: MyAdmobUtil.advertiseMap.keySet())
                {
                    InterstitialAd ad = MyAdmobUtil.advertiseMap.get(adId);
                    // The callback is set before show() so that the dismissal, which drives
                    // navigation, is caught.
                    setAdsCallBack(ad, ad.getAdUnitId(), true);
                    ad.show(getActivity());
                    noAdvert = false;
                    break;
                }

                // This is reached only when the map holds no ads, and in that case the click does
                // not navigate.
                if (noAdvert)
                {
                    Toast.makeText(getContext(), "App is calculating your progress. Please try again in a short while", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Maps the checked radio button to a question count of 10, 20, 30 or 40. Any other id,
     * including -1 when nothing is checked, falls through to 50.
     */
    public int getNumberOfQuestion(View view)
    {
        RadioGroup radioGroup = view.findViewById(R.id.radio_group);
        int checked = radioGroup.getCheckedRadioButtonId();
        if (checked == R.id.radio_ten)
        {
            return 10;
        }
        else if (checked == R.id.radio_twenty)
        {
            return 20;
        }
        else if (checked == R.id.radio_thirty)
        {
            return 30;
        }
        else if (checked == R.id.radio_forty)
        {
            return 40;
        }
        else return 50;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    private void setAdsCallBack(final InterstitialAd ad, final String adId, boolean showProgress)
    {
        ad.setFullScreenContentCallback(new FullScreenContentCallback()
        {

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError)
            {
                Toast.makeText(getContext(), "Please try again", Toast.LENGTH_SHORT).show();
                // The failed ad is dropped from the shared map and a reload is requested, so a
                // later tap does not try the same ad again.
                MyAdmobUtil.advertiseMap.remove(adId);
                MyAdmobUtil.setupInterstitialAds(getContext());
            }

            @Override
            public void onAdShowedFullScreenContent()
            {
            }

            @Override
            public void onAdDismissedFullScreenContent()
            {
                // Navigation happens only after the ad closes, so the progress page is never shown
                // underneath a visible ad. The ad's own screen may still have this activity stopped,
                // its state saved, so the commit allows state loss.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentProgress.newInstance("", "")).addToBackStack("BttProgress").commitAllowingStateLoss();
                // After navigating, the shown ad is removed so the next tap picks a different one,
                // and setupInterstitialAds is called to refill the map.
                MyAdmobUtil.advertiseMap.remove(adId);
                MyAdmobUtil.setupInterstitialAds(getContext());
            }

        });
    }
}
