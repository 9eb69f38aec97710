// Stand-in for the Google Mobile Ads SDK's MobileAds entry point; ad services are not rebuilt.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    private static final String TAG = "MobileAds";

    public static void initialize(Context context) {
        Log.d(TAG, "initialize: " + context.getPackageName());
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        Log.d(TAG, "getRewardedVideoAdInstance");
        return new RewardedVideoAd();
    }
}
