/*
 * Sets up the app's single window. On a fresh start it puts FragmentMain in the container, starts
 * the banner rotation below it and prepares interstitial ads. The options menu either starts
 * sharing or swaps the question lookup screen in on top of the back stack. The back key goes to
 * the screen in the container when that screen implements MainOnBackPressed; otherwise the normal
 * back handling pops the stack or closes the activity.
 */
package com.jalvalia.traffictheorytest;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Hosts every screen in its container, the rotating banners below it, and the options menu.
 */
public class ActivityMain extends AppCompatActivity {

    /**
     * Milliseconds between two rotating banners.
     */
    public static final int ADMOB_INTERVAL = 30000;

    /**
     * A screen in the container that handles the back key itself, such as a running test.
     */
    public interface MainOnBackPressed {
        /**
         * Called in place of the default back handling, so the screen decides whether to pop
         * itself, for example after asking first.
         */
        void MainOnBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After a recreation the fragment manager restores the container's screen by itself, so
        // adding here again would stack a second FragmentMain.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, FragmentMain.newInstance()).commit();
        }

        RelativeLayout admobLayout = findViewById(R.id.admob_layout);
        // A new banner is requested every ADMOB_INTERVAL milliseconds into admob_layout.
        new MyAdmobUtil.CreateAdmobProcessor(this, admobLayout, 0, ADMOB_INTERVAL).execute();
        MyAdmobUtil.setupInterstitialAds(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            APIUtil.startSharing(this);
            return true;
        }
        if (item.getItemId() == R.id.action_get_question) {
            // Replace plus addToBackStack lets back return to the screen that was showing, instead
            // of closing the app.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentGetTestQnOnly.newInstance("", "")).addToBackStack("GetTestQnOnly").commit();
            return true;
        }
        // Other items, such as the error report item that test screens add, go on to the
        // superclass and from there to the fragments.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // With an empty container the lookup gives null, which fails instanceof and falls through
        // to the default handling.
        if (fragment instanceof MainOnBackPressed) {
            ((MainOnBackPressed) fragment).MainOnBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
