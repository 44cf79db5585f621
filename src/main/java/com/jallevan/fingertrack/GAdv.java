package com.jallevan.fingertrack;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/** Google interstitial ads: one is loaded ahead, shown on request, and the next loaded on close. */
public class GAdv {
    final InterstitialAd interstitial;
    private final Handler handler = new Handler();

    public GAdv(Context context) {
        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(context.getString(R.string.ad_unit_id));
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                load();
            }
        });
        load();
    }

    private void load() {
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    /** Shows the loaded ad after the delay; without one nothing is shown. */
    public void showAD(int delay) {
        handler.postDelayed(new Runnable() {
            public void run() {
                if (interstitial.isLoaded()) {
                    interstitial.show();
                }
            }
        }, delay);
    }
}
