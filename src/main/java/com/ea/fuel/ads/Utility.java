package com.ea.fuel.ads;

import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.ea.ironmonkey.GameActivity;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ironsource.mediationsdk.IronSource;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.mediation.VungleConsent;
import com.vungle.warren.Vungle;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * This is a static bridge between the native game and rewarded video ads. Ad SDK work runs on the
 * UI thread, and results return through the native callbacks below.
 */
public class Utility {
    // log tag
    private static final String LOG_TAG = "com.ea.fuel.ads.Utility";

    // whether debug output is logged
    private final static boolean verbose = BuildConfig.DEBUG;

    // ad unit id the server sends when ads are disabled
    private static final String DISABLED_AD_UNIT_ID = "ffffffff";

    // the video listener
    private static VideoListener s_videoListener = null;

    private static String s_adUnit = null;

    private static String s_uid = null;

    private static boolean s_initialized = false;

    private static boolean s_isEligibleAge = false;

    private static boolean s_isEU = false;

    private static boolean s_trackingEnabled = true;

    private static boolean s_useTestContent = false;

    private static String s_testDeviceId = null;

    private static boolean s_needsLoad = true;

    private static RewardedVideoAd s_rewardedVideoAd = null;

    private static String s_rewardItem = null;

    private static int s_rewardAmount = 0;

    private static void debugPrint(String debug) {
        if (verbose)
            Log.d(LOG_TAG, debug);
    }

    /**
     * This returns true only when availability is exactly SUCCESS. Any other status disables ads.
     */
    private static boolean checkPlayServices() {
        // check that the device has google play installed before trying to use it
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(GameActivity.GetActivity());
        if (result == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }

    }

    // kicks over to the UI thread to do the actual work
    public static void initializeAds(final String adUnit, final String uid,
            final boolean useTestContent, final boolean isEligibleAge, final boolean isEU,
            final boolean trackingEnabled) {
        debugPrint(
                "initializeAds, " + adUnit + ", " + uid + ", " + useTestContent + ", " + isEligibleAge
                        + ", " + isEU + ", " + trackingEnabled);

        // Without Play Services, every later entry point returns early because s_initialized stays
        // false.
        if (!checkPlayServices()) {
            debugPrint("Device does not have google play installed.");
            s_initialized = false;
            return;
        }

        // A missing or disabled unit returns without touching s_initialized, so an earlier
        // initialisation stays in effect.
        if (adUnit == null || adUnit.equals(DISABLED_AD_UNIT_ID)) {
            debugPrint("Ads disabled by server setting");
            return;
        }

        // if we are already initialized..
        if (s_initialized) {
            // When the unit and user match the current ones, nothing is re-initialised. The game
            // just gets a loaded notice again, or a load is started.
            if (adUnit.equals(s_adUnit) && uid.equals(s_uid)) {
                // we are initialized and its the same user id and ad ... dont need to do anything
                debugPrint("Ads already initialized");
                // so all we do here is report the loaded ad or start loading one
                GameActivity.GetActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (s_rewardedVideoAd != null) {
                            if (s_rewardedVideoAd.isLoaded())
                                NativeOnVideoAdLoaded();
                            else
                                loadAd(s_adUnit);
                        }
                    }

                });
                return;
            } else {
                // we are init for a different user id or ad unit
                debugPrint("Ads are initialized with wrong user - shutting down");
                shutdownAds();
            }
        }

        s_adUnit = adUnit;
        s_uid = uid;
        s_isEligibleAge = isEligibleAge;
        s_isEU = isEU;
        s_trackingEnabled = trackingEnabled;

        // create our listener
        s_videoListener = new VideoListener();

        // create our ad and start it loading
        debugPrint("Initializing Mobile Ads and preloading rewarded video ad. Activity is " +
                GameActivity.GetActivity().getClass().getName());
        MobileAds.initialize(GameActivity.GetActivity());

        // This is set before the UI-thread work below has created the ad, so other calls may run
        // while s_rewardedVideoAd is still null. That is why they null-check it.
        s_initialized = true;

        GameActivity.GetActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                createRewardedVideo();
                // This is set on the UI thread before loadAd, so the first request already uses
                // it. Posted loadAd work reads it on the same thread.
                s_useTestContent = useTestContent;

                debugPrint("INIT COMPLETE");
                loadAd(s_adUnit);
            }
        });


    }

    public static void loadAd(final String adUnit) {
        if (!s_initialized) {
            return;
        }

        if (!adUnit.equals(s_adUnit)) {
            s_needsLoad = true;
            s_adUnit = adUnit;
        }

        // s_needsLoad is cleared before the request is posted, so repeated calls before it
        // completes do not queue a second request. Only a close, a load failure, onDestroy or a
        // tracking change sets it back to true.
        if (!s_needsLoad) {
            debugPrint("loadAd() - Ad already loaded, backing out...");
            return;
        }

        s_needsLoad = false;

        // kick over
        GameActivity.GetActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                createRewardedVideo();
                NativeOnVideoAdRequested();

                PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();
                if (s_useTestContent) {
                    if (s_testDeviceId == null) {
                        // the test device id is the upper case MD5 hex of the android id
                        String android_id = Settings.Secure.getString(
                                GameActivity.GetActivity().getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                        StringBuffer sb = new StringBuffer();
                        try {
                            final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                            messageDigest.update(android_id.getBytes());
                            byte[] digest = messageDigest.digest();

                            for (int i = 0; i < digest.length; i++) {
                                // Forcing a ninth bit keeps a leading zero, so every byte becomes
                                // exactly two hex digits: 0x0A becomes 0x10A, "10a", then "0a".
                                // The 16 MD5 bytes give 32 characters, upper-cased below.
                                sb.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1, 3));
                            }

                        } catch (NoSuchAlgorithmException exception) {
                            debugPrint("Could not digest : " + exception.getMessage());
                        }
                        s_testDeviceId = sb.toString().toUpperCase();
                    }

                    debugPrint("Creating AdRequest with deviceId : " + s_testDeviceId);
                    adRequestBuilder.addTestDevice(s_testDeviceId);
                }

                // Personalised ads and third-party consent need both an eligible age and tracking
                // enabled. If either is false, every flag below goes to its restrictive value. For
                // example, eligible age with tracking off gives coppa "no", optout "yes" and npa
                // "1".
                IronSource.setConsent(s_isEligibleAge && s_trackingEnabled);
                if (s_isEligibleAge && s_trackingEnabled) {
                    VungleConsent.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
                }

                // set COPPA flag for all
                adRequestBuilder.tagForChildDirectedTreatment(!s_isEligibleAge);
                adRequestBuilder.addCustomTargeting("coppa", !s_isEligibleAge ? "yes" : "no");
                adRequestBuilder.addCustomTargeting("optout", !s_trackingEnabled ? "yes" : "no");

                Bundle extras = new Bundle();
                // npa = non personalized ads flag - 1 = non personalized 0 = personalized
                extras.putString("npa", s_isEligibleAge && s_trackingEnabled ? "0" : "1");
                // npa is "0" for personalised ads and "1" for non-personalised ads.
                adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

                // Outside the EU, no GDPR metadata or under-age-of-consent tag is sent. Inside it,
                // consent follows the same age-and-tracking rule as npa.
                if (s_isEU) {
                    // if we are EU now is the time to tell the ad part just what we
                    // know about this chicken

                    MetaData gdprMetaData = new MetaData(GameActivity.GetActivity());

                    gdprMetaData.set("gdpr.consent", s_isEligibleAge && s_trackingEnabled);
                    gdprMetaData.commit();

                    if (!s_isEligibleAge) {
                        adRequestBuilder.setTagForUnderAgeOfConsent(PublisherAdRequest.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE);
                        adRequestBuilder.addCustomTargeting("underage", "yes");
                    } else {
                        adRequestBuilder.setTagForUnderAgeOfConsent(PublisherAdRequest.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE);
                        adRequestBuilder.addCustomTargeting("underage", "no");
                    }
                }

                PublisherAdRequest adRequest = adRequestBuilder.build();

                s_rewardedVideoAd.loadAd(adUnit, adRequest);
            }
        });

    }

    /**
     * The instance is created only once and reused. The listener and user id are attached only at
     * creation, so s_videoListener and s_uid must already be set before the first call.
     */
    static void createRewardedVideo() {
        if (s_rewardedVideoAd == null) {
            s_rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(GameActivity.GetActivity());
            s_rewardedVideoAd.setRewardedVideoAdListener(s_videoListener);
            // set the user id
            s_rewardedVideoAd.setUserId(s_uid);
        }
    }

    static void shutdownAds() {
        debugPrint("shutdown");
        if (!s_initialized)
            return;

        // The ad keeps the user id and listener it was created with, so it is destroyed and
        // dropped. The next initialisation then creates and loads one for the new user.
        GameActivity.GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                destroyRewardedVideo();
            }
        });
    }

    /**
     * Dropping the instance and setting s_needsLoad makes the next loadAd create a fresh ad and
     * request it. Runs on the UI thread.
     */
    static void destroyRewardedVideo() {
        if (s_rewardedVideoAd != null) {
            s_rewardedVideoAd.destroy(GameActivity.GetActivity());
            s_rewardedVideoAd = null;
        }
        s_needsLoad = true;
    }

    static void onResume() {
        debugPrint("onResume");
        if (s_initialized == false)
            return;

        GameActivity.GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (s_rewardedVideoAd != null) {
                    s_rewardedVideoAd.resume(GameActivity.GetActivity());
                }
            }
        });
    }

    static void onPause() {
        debugPrint("onPause");
        if (s_initialized == false)
            return;

        GameActivity.GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (s_rewardedVideoAd != null) {
                    s_rewardedVideoAd.pause(GameActivity.GetActivity());
                }
            }
        });
    }

    static void onDestroy() {
        debugPrint("onDestroy");
        if (s_initialized == false)
            return;

        if (GameActivity.GetActivity().isDestroyed() || GameActivity.GetActivity().isFinishing()) {
            return;
        }

        GameActivity.GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The game is told the ad closed without a reward.
                destroyRewardedVideo();
                NativeOnVideoAdClosed(false);
            }
        });
    }

    /**
     * This returns true only when ads are initialised and an ad is loaded.
     */
    static boolean getAdsAvailable() {
        boolean returnValue = false;

        // So we wrap the call into a FutureTask that we hand to runOnUiThread()
        FutureTask<Boolean> futureResult = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (!s_initialized) {
                    debugPrint("Ads Not initialized - no ads will be served");
                    return false;
                }

                return (s_rewardedVideoAd != null && s_rewardedVideoAd.isLoaded());
            }
        });

        GameActivity.GetActivity().runOnUiThread(futureResult);

        // Wait for result.

        try {
            // This blocks the calling thread until the UI thread has run the task. When called on
            // the UI thread, runOnUiThread runs it at once, so this does not deadlock. An
            // exception or interruption reports no ad available.
            returnValue = futureResult.get();
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            Log.e("Error", "Call has thrown an exception", cause);
            returnValue = false;
        } catch (InterruptedException ex) {
            Throwable cause = ex.getCause();
            Log.e("Error", "Call has thrown an exception", cause);
            returnValue = false;
        }
        return returnValue;
    }

    static void showMovie(final String customData) {
        if (!s_initialized)
            return;

        debugPrint("showMovie");
        // kick over
        GameActivity.GetActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (s_rewardedVideoAd != null && s_rewardedVideoAd.isLoaded()) {
                    // Clearing the reward before showing means only onRewarded for this viewing
                    // can mark it rewarded.
                    s_rewardItem = null;
                    s_rewardAmount = 0;
                    s_rewardedVideoAd.setCustomData(customData);
                    s_rewardedVideoAd.show();
                }
            }
        });
    }

    static void enableTracking(final boolean enable) {
        debugPrint("enableTracking - " + enable);

        // only act if tracking actually changes
        if (s_trackingEnabled != enable) {
            s_trackingEnabled = enable;
            // if we are initted reload the ad with the new setting
            if (s_initialized) {
                s_needsLoad = true;
                loadAd(s_adUnit);
            }
        }
    }

    // callback methods
    public static native void NativeOnVideoAdLoaded();

    public static native void NativeOnVideoAdRequested();

    public static native void NativeOnVideoAdOpened();

    public static native void NativeOnVideoAdStarted();

    public static native void NativeOnVideoAdClosed(boolean IsWatchedToEnd);

    public static native void NativeOnVideoAdRewarded(int AmountRewarded, String TypeRewarded);

    public static native void NativeOnVideoAdLeftApplication();

    public static native void NativeOnVideoAdError(String ErrorDescription);

    /**
     * These callbacks forward ad events to the game and keep the reward state and s_needsLoad
     * current.
     */
    static class VideoListener implements RewardedVideoAdListener {

        @Override
        public void onRewarded(RewardItem reward) {
            // we were just granted a hit of admob that was actually successful
            String rewardName = reward.getType();
            int rewardAmount = reward.getAmount();
            debugPrint("onRewarded : rewardName=" + rewardName + ", rewardAmount=" + rewardAmount);
            s_rewardItem = rewardName;
            s_rewardAmount = rewardAmount;
        }

        @Override
        public void onRewardedVideoAdClosed() {
            // the crowd hunger for ads has been sated
            // now its time to go back to the game
            debugPrint("onRewardedVideoAdClosed");
            // A reward counts only if onRewarded fired during this viewing, because showMovie
            // clears the reward state before showing. The game always hears about the close first
            // and the reward second.
            boolean wasRewarded = s_rewardItem != null;
            NativeOnVideoAdClosed(wasRewarded);
            if (wasRewarded) {
                // we were able to get more than a black box to watch
                // game needs to know
                NativeOnVideoAdRewarded(s_rewardAmount, s_rewardItem);
            }
            s_rewardItem = null;
            s_rewardAmount = 0;
            // we can only use an ad request once
            // so now that game time is back need to get a new ad request set up
            // and loading.
            s_needsLoad = true;
            loadAd(s_adUnit);
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            // something went wrong - oops
            String errorCodeString;
            switch (errorCode) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    errorCodeString = "ERROR_CODE_INTERNAL_ERROR";
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    errorCodeString = "ERROR_CODE_INVALID_REQUEST";
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    errorCodeString = "ERROR_CODE_NETWORK_ERROR";
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    errorCodeString = "ERROR_CODE_NO_FILL";
                    break;
                default:
                    errorCodeString = "UNKNOWN_ERROR";
                    break;
            }
            debugPrint(
                    "onRewardedVideoAdFailedToLoad - " + errorCode + " (" + errorCodeString + ")");

            // fire off message to game
            NativeOnVideoAdError(
                    "AdsUtility::onRewardedVideoAdFailedToLoad (ErrorCode=" + errorCodeString + ")");

            // we can only use an ad request once
            // so need a new ad request set up
            // and loading.
            s_needsLoad = true;
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            // users left the app for something - can never e sure
            // what its for ... don't care
            debugPrint("onRewardedVideoAdLeftApplication");

            NativeOnVideoAdLeftApplication();
        }

        @Override
        public void onRewardedVideoAdLoaded() {
            debugPrint("onRewardedVideoAdLoaded");

            // fire off message to game
            NativeOnVideoAdLoaded();
        }

        @Override
        public void onRewardedVideoAdOpened() {
            // the crowd is waiting!
            // your moving game back to the sidelines
            debugPrint("onRewardedVideoAdOpened");

            // fire off message to game
            NativeOnVideoAdOpened();
        }

        @Override
        public void onRewardedVideoCompleted() {
            // all done!
            debugPrint("onRewardedVideoCompleted");
        }

        @Override
        public void onRewardedVideoStarted() {
            // ok fans
            // just ... shut up ... we are starting
            // wait for it ...
            debugPrint("onRewardedVideoStarted");

            // fire off message to game
            NativeOnVideoAdStarted();
        }

    }
}
