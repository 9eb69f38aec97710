// Stand-in for the Google Mobile Ads SDK's PublisherAdRequest; it keeps what the request carries so a load
// can log it.
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Only records the builder's settings: build() joins them into one string that toString() returns
 * for a load to log, where a real request carries them to the ad servers.
 */
public class PublisherAdRequest {
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE = 0;
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE = 1;

    private final String mContents;

    private PublisherAdRequest(String contents) {
        mContents = contents;
    }

    @Override
    public String toString() {
        return mContents;
    }

    public static class Builder {
        private final List<String> mTestDevices = new ArrayList<>();
        private final Map<String, String> mTargeting = new LinkedHashMap<>();
        private final Map<String, Bundle> mExtras = new LinkedHashMap<>();
        private Boolean mChildDirected;
        private Integer mUnderAgeOfConsent;

        public Builder addTestDevice(String deviceId) {
            mTestDevices.add(deviceId);
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean childDirected) {
            mChildDirected = childDirected;
            return this;
        }

        public Builder addCustomTargeting(String key, String value) {
            mTargeting.put(key, value);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            mExtras.put(adapter.getSimpleName(), extras);
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(int tag) {
            mUnderAgeOfConsent = tag;
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest("testDevices=" + mTestDevices + " customTargeting=" + mTargeting
                    + " childDirected=" + mChildDirected + " underAgeOfConsent=" + mUnderAgeOfConsent
                    + " networkExtras=" + mExtras);
        }
    }
}
