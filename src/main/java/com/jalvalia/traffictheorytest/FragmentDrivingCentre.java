/*
 * Shows a fixed list of driving test centres. onResume sets the title, passes the ad container to
 * MyAdmobUtil, builds an HTML string with each centre's name, address and contact details, and
 * renders that string into one text view.
 */
package com.jalvalia.traffictheorytest;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class FragmentDrivingCentre extends Fragment {

    public FragmentDrivingCentre() {
        // Required empty public constructor
    }

    /**
     * The arguments bundle is left empty, and nothing reads from it.
     */
    public static FragmentDrivingCentre newInstance() {
        FragmentDrivingCentre fragment = new FragmentDrivingCentre();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_driving_centre, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("Testing Centre");

        View view = getView();
        RelativeLayout layout = view.findViewById(R.id.admob_layout);
        MyAdmobUtil.addAdvertisment(getContext(), layout);

        TextView centre_text_information = view.findViewById(R.id.centre_text_information);
        // The string is HTML, not plain text. Html.fromHtml below turns the heading, bold,
        // underline and <br> tags into styled text, and the leading <br> tags add blank space
        // above the first entry.
        String addressBBDC = "<br><br>";
        addressBBDC += "<h1><b><u>Bukit Batok Driving Centre Ltd</u></b></h1><br>";
        addressBBDC += "<h4>815 Bukit Batok West Ave 5, Singapore 659085<br>";
        addressBBDC += "1800 666 8888<br>";
        addressBBDC += "https://info.bbdc.sg/</h4><br>";

        addressBBDC += "<br><br><br>";
        addressBBDC += "<h1><b><u>ComfortDelGro Driving Centre Pte Ltd</u></b></h1><br>";
        addressBBDC += "<h4>205 Ubi Ave 4, Singapore 408805<br>";
        addressBBDC += "https://www.cdc.com.sg/</h4><br>";

        addressBBDC += "<br><br><br>";
        addressBBDC += "<h1><b><u>Singapore Safety Driving Centre</u></b></h1><br>";
        addressBBDC += "<h4>2 Woodlands Industrial Park E4, Singapore 757387<br>";
        addressBBDC += "6482 6060<br>";
        addressBBDC += "https://ssdcl.com.sg/</h4>";

        // The flags overload of Html.fromHtml exists only from API 24, so older devices use the
        // one-argument form. FROM_HTML_MODE_COMPACT separates block elements with a single line
        // break.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            centre_text_information.setText(Html.fromHtml(addressBBDC, Html.FROM_HTML_MODE_COMPACT));
        } else {
            centre_text_information.setText(Html.fromHtml(addressBBDC));
        }

    }
}
