/*
 * Checks what the launched game reads from the device and the system: battery broadcasts, storage
 * state, expansion file names, intent extras, manifest properties, the OBB location, the CPU ABI,
 * the network type, permission requests, APK install, the restart alarm and the FuelMetrics
 * reports. Each test starts through launch, which keeps the controller so the test can end with
 * GameHost.destroy. Device state is set through Robolectric shadows just before each call that
 * reads it. Most calls are static, so they rely on the activity that launch created.
 */
package com.ea.gp.easportsufc2beta;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.util.Base64;

import com.ea.fuel.DeviceMetrics;
import com.ea.fuel.FuelMetrics;
import com.ea.ironmonkey.GameActivity;
import com.ea.ironmonkey.OBBUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the game reads from the device, the app and the system. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest
{
    /**
     * Kept so that each test can hand the activity to GameHost.destroy once its checks are done.
     */
    private ActivityController<UFCMainActivity> controller;

    /** Launches the game with a startup parameter in its intent. */
    private UFCMainActivity launch()
    {
        // Sets up the arm64 ABI and the granted permissions before the activity class is built.
        GameHost.arm64Phone(true);
        // setup runs the lifecycle through resume; the "server" extra is what getStartupParameter
        // returns later.
        controller = Robolectric.buildActivity(UFCMainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("server", "dev")).setup();
        return controller.get();
    }

    /**
     * Sends a sticky broadcast, so the game's latest battery intent holds these values; the scale
     * is always 200 and the temperature 312 tenths of a degree.
     */
    private void battery(UFCMainActivity game, int level, int status)
    {
        game.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra("scale", 200).putExtra("status", status).putExtra("temperature", 312));
    }

    @Test
    public void gameReadsDeviceAndAppInfo() throws Exception
    {
        UFCMainActivity game = launch();
        battery(game, 90, BatteryManager.BATTERY_STATUS_CHARGING);
        // The level is read over the scale, 90 / 200 = 0.45; the temperature is in tenths, 312 /
        // 10 = 31.2.
        assertEquals(0.45f, game.getBatteryLevel(), 1e-6f);
        assertEquals(31.2f, game.getBatteryTemperature(), 1e-6f);
        assertTrue(game.isBatteryCharging());
        // A full battery also counts as charging; only the discharging status reads false.
        battery(game, 200, BatteryManager.BATTERY_STATUS_FULL);
        assertTrue(game.isBatteryCharging());
        battery(game, 200, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertFalse(game.isBatteryCharging());

        ShadowEnvironment.setExternalStorageState("mounted_ro");
        // "mounted_ro" maps to 4, and an unrecognised state such as "lost" maps to -1.
        assertEquals(4, GameActivity.getExternalStorageState());
        ShadowEnvironment.setExternalStorageState("lost");
        assertEquals(-1, GameActivity.getExternalStorageState());

        String pkg = game.getPackageName();
        // The name follows the pattern main|patch . version . package name . obb.
        assertEquals("main.42." + pkg + ".obb", game.getExpansionAPKFileName(game, true, 42));
        assertEquals("patch.3." + pkg + ".obb", game.getExpansionAPKFileName(game, false, 3));
        assertEquals("dev", game.getStartupParameter("server"));
        // A manifest meta-data key, read back as its string value.
        assertEquals("nimble_default", game.getApplicationPropertyString("com.ea.nimble.pushtng.channel.id"));

        // The calculation must run before the two getters; here the expected file is the APK
        // itself at offset 0.
        OBBUtilities.CalculateOBBFilenameAndOffset();
        assertEquals(game.getApplicationInfo().sourceDir, OBBUtilities.GetOBBFilenameFromWithinAPK());
        assertEquals(0, OBBUtilities.GetOBBOffsetInAPK());

        // Each ABI is followed by a comma, the last one included.
        assertEquals("arm64-v8a,", DeviceMetrics.getCpuArch());
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network reports "WiFi"; a disconnected or missing one falls back to
        // "Unknown".
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("WiFi", DeviceMetrics.getNetworkConnectionType());
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals("Unknown", DeviceMetrics.getNetworkConnectionType());
        // a device without Wi-Fi
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertEquals("Unknown", DeviceMetrics.getNetworkConnectionType());

        // The comma-separated names become a single request; idling the looper runs the request,
        // which is posted to the main thread.
        assertTrue(AndroidApiUtility.requestPermissions("android.permission.CAMERA,android.permission.RECORD_AUDIO"));
        shadowOf(game.getMainLooper()).idle();
        assertArrayEquals(new String[] {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"},
                shadowOf(game).getLastRequestedPermission().requestedPermissions);

        // an update downloaded to the private files: the installer may read it, only the game write it
        File apk = new File(game.getFilesDir(), "updates/game.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[] {1});
        // An empty string means success; the install activity gets the package-archive MIME type.
        assertEquals("", AndroidApiUtility.installApk(apk.getPath()));
        assertEquals("application/vnd.android.package-archive", shadowOf(game).getNextStartedActivity().getType());
        for (File f : new File[] {apk, apk.getParentFile()})
        {
            // Both the APK and its directory must end up rwxr-xr-x.
            assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
        }

        // the relaunch is set for the alarm, with the game's parameters, in a form the system accepts
        game.restartApplication(new String[] {"server", "live"});
        // The alarm's PendingIntent must start an activity, be immutable, and carry the passed
        // key/value pairs as extras.
        ShadowPendingIntent relaunch = shadowOf(shadowOf(game.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation);
        assertTrue(relaunch.isActivity() && relaunch.isImmutable());
        assertEquals("live", relaunch.getSavedIntent().getStringExtra("server"));

        // UpsightTest returns true and logs its argument as the second entry under its tag.
        assertTrue(UpsightAndroid.UpsightTest("ping"));
        assertEquals("ping", ShadowLog.getLogsForTag("UpsightAndroid").get(1).msg);
        GameHost.destroy(controller);
    }

    /**
     * The installer name, a Base64 digest of the signing certificate, and a report of packages
     * holding listed permissions.
     */
    @Test
    public void fuelMetricsReportsInstallerSigningAndSuspiciousPackages() throws Exception
    {
        UFCMainActivity game = launch();
        PackageManager pm = game.getPackageManager();
        String pkg = game.getPackageName();
        pm.setInstallerPackageName(pkg, "com.android.vending");
        assertEquals("com.android.vending", FuelMetrics.getIData());

        byte[] cert = {1, 2, 3};
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {new Signature(cert)});
        shadowOf(pm).getInternalMutablePackageInfo(pkg).signingInfo = signing;
        assertEquals(Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(cert), Base64.NO_WRAP),
                FuelMetrics.getSData("SHA-256"));
        // An unknown digest algorithm yields the marker "er:ex" instead of throwing.
        assertEquals("er:ex", FuelMetrics.getSData("no-such-digest"));

        String sms = "android.permission.SEND_SMS";
        shadowOf(pm).installPackage(app("com.bad.app", "/data/app/bad.apk", sms));
        shadowOf(pm).installPackage(app("com.vendor.ok", "/data/app/ok.apk", sms));
        shadowOf(pm).installPackage(app("com.sys.app", "/system/app/sys.apk", sms));
        shadowOf(pm).installPackage(app("com.plain.app", "/data/app/plain.apk", "android.permission.INTERNET"));
        // Arguments are semicolon-separated permissions, package-prefix allow list and path-prefix
        // allow list; com.vendor.ok is allowed by its prefix, com.sys.app by /system, and
        // com.plain.app lacks the permission, so only com.bad.app is listed, with "-" as
        // installer; pc counts all installed packages.
        assertEquals("{pc:" + pm.getInstalledPackages(0).size()
                        + ",sp:[{pk:\"com.bad.app\",vc:5,la:\"Bad App\",sd:\"/data/app/bad.apk\",in:\"-\"}]}",
                FuelMetrics.getPData(sms + ";android.permission.READ_SMS", "com.vendor;com.google", "/system;/vendor"));
        // empty allow lists allow nothing
        assertEquals(4, FuelMetrics.getPData(sms, "", "").split("pk:").length);
        GameHost.destroy(controller);
    }

    /**
     * Every package built here gets version code 5 and the label "Bad App", whatever its name.
     */
    private static PackageInfo app(String name, String dir, String permission)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.setLongVersionCode(5);
        info.requestedPermissions = new String[] {permission};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.sourceDir = dir;
        info.applicationInfo.nonLocalizedLabel = "Bad App";
        return info;
    }
}
