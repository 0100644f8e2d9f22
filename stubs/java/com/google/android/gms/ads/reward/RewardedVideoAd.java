package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for the Google Mobile Ads rewarded video. There is no ad server here, so every load
 * fails with "no fill" on the main thread a moment later; nothing is shown and no reward is given.
 */
public final class RewardedVideoAd {

    private static final int ERROR_CODE_NO_FILL = 3;
    private static final long LOAD_MILLIS = 1000;

    private RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRewardedVideoAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        }, LOAD_MILLIS);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
