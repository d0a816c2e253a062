/*
 * Handles every ad in the app. Banner ads come from a fixed list of 25 banner ids. addAdvertisment
 * adds one banner with a random id, while CreateAdmobProcessor adds banners one after another on a
 * timer, up to a count kept in preferences. Interstitial ads for ten ids are loaded into the
 * static advertiseMap keyed by ad unit id, which FragmentTestDisplay reads and removes from when
 * it shows one. A failed interstitial load is retried straight away, and each lifecycle event of a
 * chained banner is posted to a server with a numeric code.
 */
package com.jalvalia.traffictheorytest;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.widget.RelativeLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONObject;

public class MyAdmobUtil
{
    /**
     * Filled only when a load succeeds, so it holds just the ads that are ready. The key is the ad
     * unit id, and as a TreeMap it iterates in sorted id order.
     */
    public static TreeMap<String, InterstitialAd> advertiseMap = new TreeMap<>();

    /**
     * Adds one banner, with no listener, to the given layout; each call appends another AdView.
     */
    public static final void addAdvertisment(Context ctx, RelativeLayout relative_layout)
    {
        AdView adView = new AdView(ctx);
        adView.setAdSize(AdSize.BANNER);
        ArrayList admobList = MyAdmobUtil.getAdmobList();
        // nextInt(size) picks an index from 0 to 24 of the 25 ids, so every id can be chosen.
        String admobId = (String)admobList.get(new Random().nextInt(admobList.size()));
        adView.setAdUnitId(admobId);
        AdRequest.Builder builder = new AdRequest.Builder();
        adView.loadAd(builder.build());
        relative_layout.addView(adView);
    }

    /**
     * Builds a new list on each call; the order matters because getAdmobId picks by index.
     */
    public static final ArrayList getAdmobList()
    {
        ArrayList admobList = new ArrayList();
        admobList.add("YOUR_BANNER_AD_UNIT_ID_01");
        admobList.add("YOUR_BANNER_AD_UNIT_ID_02");
        admobList.add("YOUR_BANNER_AD_UNIT_ID_03");
        admobList.add("YOUR_BANNER_AD_UNIT_ID_04");
        admobList.add("YOUR_BANNER_AD_UNIT_ID_05");
        admobList.add("YOUR_BANNER_AD_UNIT_ID_06");
        admobList.add("YOUR_BANNER_AD_UNIT_ID_07");
        admobList.add("YOUR_BANNER_AD_UNIT_ID_08");
        admobList.add("YOUR_BANNER_AD_UNIT_ID_09");
        admobList.add("YOUR_BANNER_AD_UNIT_ID_10");
        admobList.add("YOUR_BANNER_AD_UNIT_ID_11");
        admobList.add("YOUR_BANNER_AD_UNIT_ID_12");
        admobList.add("YOUR_BANNER_AD_UNIT_ID_13");
        admobList.add("YOUR_BANNER_AD_UNIT_ID_14");
        admobList.add("YOUR_BANNER_AD_UNIT_ID_15");

        admobList.add("YOUR_BANNER_AD_UNIT_ID_16");
        admobList.add("YOUR_BANNER_AD_UNIT_ID_17");
        admobList.add("YOUR_BANNER_AD_UNIT_ID_18");
        admobList.add("YOUR_BANNER_AD_UNIT_ID_19");
        admobList.add("YOUR_BANNER_AD_UNIT_ID_20");

        admobList.add("YOUR_BANNER_AD_UNIT_ID_21");
        admobList.add("YOUR_BANNER_AD_UNIT_ID_22");
        admobList.add("YOUR_BANNER_AD_UNIT_ID_23");
        admobList.add("YOUR_BANNER_AD_UNIT_ID_24");
        admobList.add("YOUR_BANNER_AD_UNIT_ID_25");

        return admobList;
    }

    /**
     * A count past the end falls back to the first id: count 3 gives the fourth id, and count 25
     * or more gives the first. A negative count throws.
     */
    public static final String getAdmobId(int count)
    {
        ArrayList admobList = getAdmobList();
        if(count >= admobList.size())
        {
            return (String)admobList.get(0);
        }
        else
        {
            return (String)admobList.get(count);
        }
    }

    /**
     * Starts an asynchronous load for each of the ten ids; results arrive later through setupAd's
     * callbacks. Calling this again replaces a stored ad with the newly loaded one for the same
     * id.
     */
    public static void setupInterstitialAds(final Context context)
    {
        ArrayList adUnitIdList =  new ArrayList();
        adUnitIdList.add("YOUR_INTERSTITIAL_AD_UNIT_ID_01");
        adUnitIdList.add("YOUR_INTERSTITIAL_AD_UNIT_ID_02");
        adUnitIdList.add("YOUR_INTERSTITIAL_AD_UNIT_ID_03");
        adUnitIdList.add("YOUR_INTERSTITIAL_AD_UNIT_ID_04");
        adUnitIdList.add("YOUR_INTERSTITIAL_AD_UNIT_ID_05");

        adUnitIdList.add("YOUR_INTERSTITIAL_AD_UNIT_ID_06");
        adUnitIdList.add("YOUR_INTERSTITIAL_AD_UNIT_ID_07");
        adUnitIdList.add("YOUR_INTERSTITIAL_AD_UNIT_ID_08");
        adUnitIdList.add("YOUR_INTERSTITIAL_AD_UNIT_ID_09");
        adUnitIdList.add("YOUR_INTERSTITIAL_AD_UNIT_ID_10");

        // The field is set at declaration, so this guard only acts if something has set it to
        // null.
        if(advertiseMap == null)
        {
            advertiseMap = new TreeMap();
        }

        for(int i=0; i < adUnitIdList.size(); i++)
        {
            setupAd(context,(String)adUnitIdList.get(i));
        }
    }

    /**
     * Puts a loaded ad in advertiseMap under its id. On a load failure it requests the same id
     * again at once, with no delay and no retry limit, until a load succeeds.
     */
    public static void setupAd(final Context context, final String adUnitId)
    {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(context,adUnitId, adRequest,
                new InterstitialAdLoadCallback()
                {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd)
                    {
                        advertiseMap.put(adUnitId,interstitialAd);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError)
                    {
                        setupAd(context,adUnitId);
                    }
                });
    }

    /**
     * Reports each banner event with a code: 0 loaded, 1 failed to load, 2 impression, 3 closed, 4
     * clicked, 5 opened. sn and remainder appear only in console output.
     */
    private static final class AdmobListener extends AdListener
    {
        private String admobId;
        private int sn, remainder;
        private String packageName;
        public AdmobListener(int sn, int remainder, String admobId, String packageName)
        {
            System.out.println("!!!!!!!!!!!!!!!!admobId="+sn+"|"+remainder+"|"+admobId);
            this.sn = sn;
            this.remainder = remainder;
            this.admobId = admobId;
            this.packageName = packageName;
        }

        @Override
        public void onAdClicked()
        {
            super.onAdClicked();
            insertAdvertisementStatus(packageName,admobId,4, "onAdClicked");
        }

        @Override
        public void onAdClosed()
        {
            super.onAdClosed();
            insertAdvertisementStatus(packageName,admobId,3, "onAdClosed");
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError)
        {
            super.onAdFailedToLoad(loadAdError);
            System.out.println("!!!!!!!!!!!!!!!!onAdFailedToLoad="+sn+"|"+remainder+"|"+admobId);
            // The failure message includes the response info as text, which reads "null" when
            // there is none.
            insertAdvertisementStatus(packageName,admobId,1, "onAdFailedToLoad="+String.valueOf(loadAdError.getResponseInfo()));
        }

        @Override
        public void onAdImpression()
        {
            super.onAdImpression();
            insertAdvertisementStatus(packageName,admobId,2, "onAdImpression");
        }

        @Override
        public void onAdLoaded()
        {
            super.onAdLoaded();
            System.out.println("!!!!!!!!!!!!!!!!onAdLoaded="+sn+"|"+remainder+"|"+admobId);
            insertAdvertisementStatus(packageName,admobId,0, "onAdLoaded");
        }

        @Override
        public void onAdOpened()
        {
            super.onAdOpened();
            insertAdvertisementStatus(packageName,admobId,5, "onAdOpened");
        }

        /**
         * Posts one status record with the platform, package, id, code, message and the device's
         * local time from Date.toString. The result is ignored and any exception is dropped;
         * callers pass the listener's own fields as arguments.
         */
        public void insertAdvertisementStatus(String pkg, String admobId, int errorCode, String errorMessage)
        {
            try
            {
                JSONObject mainJson = new JSONObject();
                mainJson.put("platform","android");
                mainJson.put("package_name",pkg);
                mainJson.put("ad_type","admob");
                mainJson.put("advertisement_id",admobId);
                mainJson.put("error_code",errorCode);
                mainJson.put("error_message",errorMessage);
                mainJson.put("datetime",new Date().toString());

                AndroidNetworking.post("https://www.quizserver.example/projects/lta/news_system.php")
                        .addBodyParameter("action", "INSERT_ADVERTISEMENT_STATUS")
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

    /**
     * Adds banners to one layout in a chain. doInBackground does nothing, so onPostExecute runs
     * right after execute, on the main thread. Each run adds one banner and, if more are allowed,
     * schedules the next processor after timerTime milliseconds.
     */
    public static final class CreateAdmobProcessor extends AsyncTask
    {
        private Context context;
        private RelativeLayout admob_layout;
        private int count, timerTime;

        public CreateAdmobProcessor(Context context, RelativeLayout admob_layout, int count, int timerTime)
        {
            this.context = context;
            this.admob_layout = admob_layout;
            this.count = count;
            this.timerTime = timerTime;
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {

            return null;
        }

        @Override
        protected void onPostExecute(Object objects)
        {
            // The chain position picks the id; with a numberOfAdsToLoad setting above 25, the
            // extra banners fall back to the first id.
            String admobId = MyAdmobUtil.getAdmobId(count);
            AdView adView = new AdView(context);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(admobId);
            AdRequest.Builder builder = new AdRequest.Builder();
            // A random digit 0 to 9 taken modulo 2, so it is 0 or 1; it is used only in the
            // listener's log output.
            int remainder = ((int)(Math.random()*10)) % 2;
            adView.loadAd(builder.build());
            adView.setAdListener(new MyAdmobUtil.AdmobListener(count,remainder, admobId, context.getPackageName()));
            admob_layout.addView(adView);

            SharedPreferences pref = APISharedPref.getPref(context);
            // Defaults to five banners when the preference is missing.
            int numberOfAdsToLoad = pref.getInt(APIUtil.numberOfAdsToLoad,5);

            // Increments count before the comparison, so the next processor starts at the next
            // index. With the default of 5 and a start at 0, banners 0 to 4 are added and the
            // chain stops once count reaches 5.
            if(++count < numberOfAdsToLoad)
            {
                (new CountDownTimer(timerTime, 1000)
                {
                    // The timer ticks once a second but does nothing per tick; only onFinish
                    // matters.
                    public void onTick(long millisUntilFinished)
                    {

                    }

                    // Starts the next link with the incremented count and the same layout and
                    // delay.
                    public void onFinish()
                    {
                        (new MyAdmobUtil.CreateAdmobProcessor(context,admob_layout,count,timerTime)).execute();
                    }
                }).start();
            }
        }
    }
}
