// Stand-in for the Google Mobile Ads SDK's RewardedVideoAd; ad services are not rebuilt. A load succeeds at
// once, and show() plays a stand-in ad that grants one reward.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public class RewardedVideoAd {
    private static final String TAG = "RewardedVideoAd";

    private RewardedVideoAdListener mListener;
    private boolean mLoaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        Log.d(TAG, "setRewardedVideoAdListener");
        mListener = listener;
    }

    public void setUserId(String userId) {
        Log.d(TAG, "setUserId: " + userId);
    }

    public void setCustomData(String customData) {
        Log.d(TAG, "setCustomData: " + customData);
    }

    public void loadAd(String adUnitId, PublisherAdRequest request) {
        Log.d(TAG, "loadAd: unit=" + adUnitId + " " + request);
        mLoaded = true;
        mListener.onRewardedVideoAdLoaded();
    }

    public boolean isLoaded() {
        Log.d(TAG, "isLoaded: " + mLoaded);
        return mLoaded;
    }

    public void show() {
        Log.d(TAG, "show");
        mListener.onRewardedVideoAdOpened();
        mListener.onRewardedVideoStarted();
        mListener.onRewardedVideoCompleted();
        mListener.onRewarded(new RewardItem("reward", 1));
        // Used up before the close is reported, so a load started from onRewardedVideoAdClosed stands.
        mLoaded = false;
        mListener.onRewardedVideoAdClosed();
    }

    public void pause(Context context) {
        Log.d(TAG, "pause");
    }

    public void resume(Context context) {
        Log.d(TAG, "resume");
    }

    public void destroy(Context context) {
        Log.d(TAG, "destroy");
    }
}
