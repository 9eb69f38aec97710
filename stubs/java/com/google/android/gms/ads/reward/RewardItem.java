// Stand-in for the Google Mobile Ads SDK's RewardItem: what a watched rewarded video grants.
package com.google.android.gms.ads.reward;

public class RewardItem {
    private final String mType;
    private final int mAmount;

    public RewardItem(String type, int amount) {
        mType = type;
        mAmount = amount;
    }

    public String getType() {
        return mType;
    }

    public int getAmount() {
        return mAmount;
    }
}
