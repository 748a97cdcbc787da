// Stand-in for the Google Mobile Ads SDK's interstitial ad, which is not served here. With no ad
// network, loadAd reports onAdLoaded and show reports onAdClosed, each posted to the main thread
// after the call returns, as the real SDK calls back later.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        mainHandler.post(() -> listener.onAdLoaded());
    }

    public void show() {
        mainHandler.post(() -> listener.onAdClosed());
    }
}
