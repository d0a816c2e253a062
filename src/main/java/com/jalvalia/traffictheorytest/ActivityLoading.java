/*
 * Launch screen that prepares the app and at once hands off to ActivityMain. It starts the Mobile
 * Ads SDK, seeds default settings in shared preferences, logs an analytics event, initialises the
 * networking library and fires the configuration and question downloads. It then opens
 * ActivityMain and finishes itself, while the downloads complete in the background with
 * ActivityLoading still held as their context. onStart and onStop report a view action to Firebase
 * App Indexing.
 */
package com.jalvalia.traffictheorytest;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;

import java.util.Map;

public class ActivityLoading extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        // Initializes the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                System.out.println("!!!!!!!!!!" + initializationStatus.toString());

                // Logs each adapter's name and status description once initialisation completes;
                // nothing else waits on this callback.
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    System.out.println("!!!!!!!!!!" + adapterClass + "|" + status.getDescription());
                }
            }
        });

        SharedPreferences.Editor editor = APISharedPref.getEditor(ActivityLoading.this);
        SharedPreferences sharedPref = APISharedPref.getPref(ActivityLoading.this);

        // A default is written only when the stored value is empty or zero, so a first launch gets
        // the defaults and later launches keep the server values. A server value of 0 for one of
        // the numeric settings is replaced here again on the next launch.
        if ("".equalsIgnoreCase(sharedPref.getString(APIUtil.showInterstitialAd, ""))) {
            editor.putString(APIUtil.showInterstitialAd, "0");
        }
        if ("".equalsIgnoreCase(sharedPref.getString(APIUtil.currentVersion, ""))) {
            editor.putString(APIUtil.currentVersion, "0.0.0");
        }
        if (sharedPref.getLong(APIUtil.timerDuration, 0) == 0) {
            editor.putLong(APIUtil.timerDuration, 600000);
        }
        if (sharedPref.getInt(APIUtil.numberOfAdsToLoad, 0) == 0) {
            editor.putInt(APIUtil.numberOfAdsToLoad, 5);
        }
        if (sharedPref.getInt(APIUtil.totalNumberOfQuestionsInServer, 0) == 0) {
            editor.putInt(APIUtil.totalNumberOfQuestionsInServer, 1000000);
        }
        // Committed before GetConfiguration is sent, so its response, arriving later, overwrites
        // these defaults. messageToDisplayAtProgress and showProgressAnimation get no default
        // here.
        editor.commit();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The same activity name fills the item id, item name and content type of one
        // select_content event.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "ActivityLoading");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "ActivityLoading");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ActivityLoading");

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        // Must run before the two APIUtil requests below, which use the networking library.
        AndroidNetworking.initialize(getApplicationContext());
        APIUtil.GetConfiguration(ActivityLoading.this);
        APIUtil.GetBasicTheoryTestQuestion(ActivityLoading.this);
        // Both requests are asynchronous, so ActivityMain starts before either response arrives
        // and may at first see only the defaults.
        Intent i = new Intent(this, ActivityMain.class);    //  launch the main activity
        startActivity(i);
        finish();

        final Intent intent = getIntent();

        final String appLinkAction = intent.getAction();
        final Uri appLinkData = intent.getData();

    }

    /**
     * onStart and onStop each build this action anew, so end() receives an action equal to the one
     * passed to start().
     */
    public Action getIndexApiAction() {
        return Actions.newView("ActivityLoading", "https://www.quizhost.example");
    }

    @Override
    public void onStart() {
        super.onStart();
        FirebaseAppIndex.getInstance().update(new Indexable.Builder()
                .setName("ActivityLoading")
                .setUrl("https://www.quizhost.example")
                .build());
        FirebaseUserActions.getInstance().start(getIndexApiAction());
    }

    @Override
    public void onStop() {
        FirebaseUserActions.getInstance().end(getIndexApiAction());
        super.onStop();
    }
}
