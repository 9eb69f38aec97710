/*
 * Calls Utility's static ad methods the way the engine does and checks two records. One is the
 * messages logged under each ad network's tag, read back through ShadowLog. The other is the
 * native callbacks, which ShadowAds replaces so that each one appends an entry to told. Each test
 * launches the game first and destroys it afterwards, and told is cleared after launch, so
 * launch-time callbacks don't count. The tests cover loading, showing and reloading per user, then
 * restricted requests, tracking opt-out, lifecycle forwarding and error reporting.
 */
package com.ea.fuel.ads;

import android.provider.Settings;

import com.ea.gp.easportsufc2beta.GameHost;
import com.ea.gp.easportsufc2beta.UFCMainActivity;
import com.google.android.gms.ads.AdRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

// Rewarded video ads called as the engine would, with the game launched.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdsTest.ShadowAds.class)
public class AdsTest
{
    @Implements(Utility.class)
    public static class ShadowAds
    {
        /**
         * Static and shared by both tests; it is cleared in launch() and again before each step
         * whose callbacks are compared.
         */
        static final List<String> told = new ArrayList<>();

        @Implementation
        protected static void NativeOnVideoAdRequested() { told.add("requested"); }

        @Implementation
        protected static void NativeOnVideoAdLoaded() { told.add("loaded"); }

        @Implementation
        protected static void NativeOnVideoAdOpened() { told.add("opened"); }

        @Implementation
        protected static void NativeOnVideoAdStarted() { told.add("started"); }

        @Implementation
        protected static void NativeOnVideoAdClosed(boolean watched) { told.add("closed " + watched); }

        @Implementation
        protected static void NativeOnVideoAdRewarded(int amount, String type) { told.add("rewarded " + amount + " " + type); }

        @Implementation
        protected static void NativeOnVideoAdError(String error) { told.add(error); }
    }

    private ActivityController<UFCMainActivity> game;

    @Before
    public void launch()
    {
        GameHost.arm64Phone(true);
        game = GameHost.launch();
        ShadowAds.told.clear();
    }

    @After
    public void close()
    {
        GameHost.destroy(game);
    }

    // What the ad stand-in logged, by message.
    private static List<String> logged(String tag)
    {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            messages.add(item.msg);
        }
        return messages;
    }

    private static String lastRequest()
    {
        String request = null;
        for (String message : logged("RewardedVideoAd"))
        {
            // Keeps overwriting, so the result is the newest loadAd message, or null when none was
            // logged.
            request = message.startsWith("loadAd:") ? message : request;
        }
        return request;
    }

    @Test
    public void eligibleUserWatchesAnAdThenAnotherUserGetsHisOwn()
    {
        Utility.initializeAds("unit1", "user1", false, true, false, true);
        assertTrue(logged("RewardedVideoAd").contains("setUserId: user1"));
        // The whole request is compared as one string, so any change in field order or formatting
        // of the logged request fails the test.
        assertEquals("loadAd: unit=unit1 testDevices=[] customTargeting={coppa=no, optout=no} childDirected=false"
                + " underAgeOfConsent=null networkExtras={AdMobAdapter=Bundle[{npa=0}]}", lastRequest());
        assertEquals(Arrays.asList("setConsent: true"), logged("IronSource"));
        assertEquals(1, logged("VungleConsent").size());
        assertTrue(logged("MetaData").isEmpty());
        assertEquals(Arrays.asList("requested", "loaded"), ShadowAds.told);
        assertTrue(Utility.getAdsAvailable());
        // The engine asks again for the loaded unit, in a string of its own: nothing is requested.
        ShadowAds.told.clear();
        // new String makes an equal but distinct object, and no request is expected, so the loaded
        // unit must be matched by value, not by reference.
        Utility.loadAd(new String("unit1"));
        assertTrue(ShadowAds.told.isEmpty());

        Utility.showMovie("data");
        // After a completed watch the expected sequence ends with a fresh request and load, so the
        // next ad is ready to show.
        assertEquals(Arrays.asList("opened", "started", "closed true", "rewarded 1 reward", "requested", "loaded"), ShadowAds.told);

        // The old ad is destroyed, a new one carries the new user id.
        ShadowLog.clear();
        ShadowAds.told.clear();
        Utility.initializeAds("unit1", "user2", false, true, false, true);
        List<String> ad = logged("RewardedVideoAd");
        // The list is the failure message. The check needs destroy logged before the new user id,
        // and a missing destroy gives indexOf -1, which fails the first half.
        assertTrue(ad.toString(), ad.indexOf("destroy") >= 0 && ad.indexOf("destroy") < ad.indexOf("setUserId: user2"));
        assertEquals(Arrays.asList("requested", "loaded"), ShadowAds.told);
        // The same user again only hears the ad is loaded.
        ShadowAds.told.clear();
        Utility.initializeAds("unit1", "user2", false, true, false, true);
        assertEquals(Arrays.asList("loaded"), ShadowAds.told);
    }

    @Test
    public void underAgeUserInTheEuGetsRestrictedRequests()
    {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        Utility.initializeAds("unit2", "user3", true, false, true, true);
        // The test device is the upper-case MD5 of the Android id.
        assertEquals("loadAd: unit=unit2 testDevices=[900150983CD24FB0D6963F7D28E17F72] customTargeting={coppa=yes, optout=no,"
                + " underage=yes} childDirected=true underAgeOfConsent=1 networkExtras={AdMobAdapter=Bundle[{npa=1}]}", lastRequest());
        assertEquals(Arrays.asList("setConsent: false"), logged("IronSource"));
        assertTrue(logged("VungleConsent").isEmpty());
        assertTrue(logged("MetaData").contains("set: gdpr.consent=false"));

        // Turning tracking off loads again with the opt-out.
        Utility.enableTracking(false);
        assertTrue(lastRequest().contains("optout=yes"));

        Utility.onPause();
        Utility.onResume();
        ShadowAds.told.clear();
        Utility.onDestroy();
        List<String> ad = logged("RewardedVideoAd");
        // Only the last three logged messages are compared, since the earlier loadAd and setup
        // lines come first.
        assertEquals(Arrays.asList("pause", "resume", "destroy"), ad.subList(ad.size() - 3, ad.size()));
        // told was cleared after resume, so this close with false is the one callback onDestroy is
        // expected to cause.
        assertEquals(Arrays.asList("closed false"), ShadowAds.told);
        assertFalse(Utility.getAdsAvailable());

        new Utility.VideoListener().onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        // A VideoListener is made directly, outside any load. told already holds "closed false" at
        // index 0, so the error text is at index 1, and it names the code by its constant.
        assertEquals("AdsUtility::onRewardedVideoAdFailedToLoad (ErrorCode=ERROR_CODE_NO_FILL)", ShadowAds.told.get(1));
    }
}
