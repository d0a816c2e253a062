/*
 * Shows the About Us screen. On each resume it sets the title, passes the ad container to
 * MyAdmobUtil and writes the build's version name and code into a text view.
 */
package com.jalvalia.traffictheorytest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class FragmentAboutUs extends Fragment {

    public FragmentAboutUs() {
        // Required empty public constructor
    }

    /**
     * The arguments bundle is empty, so onCreate finds getArguments() non-null but reads nothing
     * from it.
     */
    public static FragmentAboutUs newInstance() {
        FragmentAboutUs fragment = new FragmentAboutUs();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("About Us");

        // getView() is non-null here because onCreateView always returns an inflated view.
        // onResume runs every time the screen is shown again, so the ad call repeats each time.
        View view = getView();
        RelativeLayout layout = view.findViewById(R.id.admob_layout);
        MyAdmobUtil.addAdvertisment(getContext(), layout);

        String version_value = "\n\nVersion : " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";
        TextView about_textView_version = view.findViewById(R.id.about_textView_version);
        about_textView_version.setText(version_value);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_about_us, container, false);
    }
}
