package com.google.android.gms.ads.reward;

/** Stand-in for the Google Mobile Ads reward; the app reads nothing from it. */
public interface RewardItem {
}
