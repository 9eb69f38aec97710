/*
 * Drives the user-acquisition facade (Utility) and CrashlyticsManager on a launched game, then
 * compares, in order, the messages each SDK logged under its own tag against an expected list. The
 * game is launched first through GameHost, so both services are already initialised when the calls
 * run. The lists are compared with equals, so any extra, missing or reordered SDK call fails the
 * test.
 */
package com.ea.fuel.useracquisition;

import com.ea.fuel.crashlytics.CrashlyticsManager;
import com.ea.gp.easportsufc2beta.GameHost;
import com.ea.gp.easportsufc2beta.UFCMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

// User acquisition and crash reports, called as the engine would once the game is launched; the stand-ins log what they got.
@RunWith(RobolectricTestRunner.class)
public class FuelServicesTest
{
    /**
     * Gathers the text of every log entry under the tag, in the order logged; the list is empty if
     * nothing was logged.
     */
    private static List<String> logged(String tag)
    {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            messages.add(item.msg);
        }
        return messages;
    }

    // One test: the game sets both services up once per process.
    @Test
    public void userAcquisitionAndCrashReporting()
    {
        // Must come before launch, because UFCMainActivity reads the CPU when its class is first
        // loaded.
        GameHost.arm64Phone(true);
        ActivityController<UFCMainActivity> game = GameHost.launch();

        Utility.initialize("key", "secret");
        // Expected to log as an "__iap__" event with sku "coins", empty name and category,
        // quantity 1, and price equal to the amount.
        Utility.sendCustomRevenueEvent("coins", "USD", 2.5f);
        Utility.trackingOptIn(true);
        // Together, the two opt-in calls are expected to log trackingOptIn twice, followed by
        // trackingUnder13.
        Utility.trackingOptIn(false);
        Utility.stopTracking();
        // Each query reaches the SDK, which logs isAllTrackingStopped with the current answer.
        assertTrue(Utility.isTrackingStopped());
        Utility.resumeTracking();
        assertFalse(Utility.isTrackingStopped());
        assertEquals(Arrays.asList("init: apiKey=key",
                "customRevenue: __iap__ USD 2.5 sku=coins name= category= quantity=1 price=2.5",
                "trackingOptIn", "trackingOptIn", "trackingUnder13", "stopAllTracking", "isAllTrackingStopped: true",
                "resumeAllTracking", "isAllTrackingStopped: false"), logged("Singular"));

        CrashlyticsManager.setString("mode", "career");
        CrashlyticsManager.setInt("level", 3);
        CrashlyticsManager.setBool("online", true);
        CrashlyticsManager.setUserId("player1");
        // The expected list opens with setCrashlyticsCollectionEnabled: true, which the game logs
        // during its own set-up before these calls; the int and bool values are logged as text.
        assertFalse(CrashlyticsManager.didCrashDuringPreviousExecution());
        assertEquals(Arrays.asList("setCrashlyticsCollectionEnabled: true", "setCustomKey: mode=career",
                "setCustomKey: level=3", "setCustomKey: online=true", "setUserId: player1",
                "didCrashOnPreviousExecution: false"), logged("FirebaseCrashlytics"));
        GameHost.destroy(game);
    }
}
