/*
 * Drives the update service end to end against a local HTTP server that serves packages from a
 * temporary folder laid out as flavor/package-version.apk. Each test starts with the device set to
 * Wi-Fi and charging. The tests cover an alarm pass that downloads the newest package and posts a
 * notification whose tap opens the installer, and registration and reset persisted in the
 * update_service preferences. They also check that an update is notified once across new service
 * instances, that a registration can arrive mid-pass, the network and battery gate with the build
 * flavor, and UpdateStatus JSON round trips.
 */
package com.mibedex.tinylauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Bundle;

import com.mibedex.stubs.UpdateServer;
import com.mibedex.updateservice.StatusCollector;
import com.mibedex.updateservice.UpdateService;
import com.mibedex.updateservice.UpdateStatus;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    private static final String PACKAGE = "com.mibedex.tinylauncher";
    /**
     * The served file content; the downloaded copy is compared with these bytes.
     */
    private static final byte[] APK = "a new package".getBytes();

    @Rule
    public TemporaryFolder packages = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The TemporaryFolder rule wraps @Before, so its root already exists here.
        server = UpdateServer.start(packages.getRoot());
        // Wi-Fi while charging passes the collector's gate, so passes in these tests actually ask
        // the server.
        Device.setStatus(ConnectivityManager.TYPE_WIFI, BatteryManager.BATTERY_STATUS_CHARGING, 50);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private File serve(String name) throws Exception {
        // stable is the flavor reported when the package has no flavor metadata.
        File file = new File(packages.getRoot(), "stable/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), APK);
        return file;
    }

    private static void runPass() {
        // A fresh service gets the intent, the loopers are idled until its pass ends, and then it
        // is destroyed.
        Device.runService(new Intent(Device.app(), UpdateService.class));
    }

    private static JSONArray saved(String key) throws Exception {
        // A missing key reads as "[]", so an absent list counts as empty.
        SharedPreferences prefs = Device.app().getSharedPreferences("update_service", Context.MODE_PRIVATE);
        return new JSONArray(prefs.getString(key, "[]"));
    }

    @Test
    public void alarmPassNotifiesAnUpdateThatOpensTheInstaller() throws Exception {
        // Written out of order; the server picks the highest version above the one asked for, so
        // the tap must name -3.apk.
        serve(PACKAGE + "-1.apk");
        serve(PACKAGE + "-3.apk");
        serve(PACKAGE + "-2.apk");
        Device.openLauncher();

        // fireAlarm reads the next scheduled alarm, so an alarm must already be set when it runs.
        Device.fireAlarm();

        Notification notification = Device.notification();
        assertEquals("Tiny Launcher update available", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("application/vnd.android.package-archive", tap.getType());
        assertEquals(PACKAGE + "-3.apk", tap.getData().getLastPathSegment());
        // The tap opens a local file holding exactly the served bytes, so the package was
        // downloaded before notifying.
        assertArrayEquals(APK, Files.readAllBytes(new File(tap.getData().getPath()).toPath()));
    }

    @Test
    public void registerReplacesAndResetClearsCancelsAndPersists() throws Exception {
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        String dir = Device.app().getApplicationInfo().dataDir;
        service.register(PACKAGE, "Old", 1, dir);
        // Registering the same package again replaces its entry, leaving two entries with
        // versionCode 2 first.
        service.register(PACKAGE, "New", 2, dir);
        service.register("com.example.mail", "Mail", 1, dir);
        service.setAlarm();
        UpdateStatus status = new UpdateStatus(PACKAGE, "New");
        status.setHttpURL("http://update.example/stable/a.apk");
        service.addNotifiedUpdateStatus(status);

        JSONArray registered = saved("registered_app_json");
        assertEquals(2, registered.length());
        assertEquals(2, registered.getJSONObject(0).getInt("versionCode"));
        AlarmManager alarms = (AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE);
        assertEquals(AlarmManager.INTERVAL_HOUR, shadowOf(alarms).getNextScheduledAlarm().interval);

        // Reset must empty both persisted lists and cancel the hourly alarm.
        service.reset();

        assertEquals(0, saved("registered_app_json").length());
        assertEquals(0, saved("notified_status_json").length());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void stateSurvivesANewServiceAndAnUpdateIsNotifiedOnce() throws Exception {
        serve(PACKAGE + "-2.apk");
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        service.register(PACKAGE, "Tiny Launcher", 1, Device.app().getApplicationInfo().dataDir);

        // Each runPass uses a new service instance, so the registration and notified state must
        // come from preferences.
        runPass();
        assertTrue(Device.notification() != null);
        // Clears the first notification so that any repost by the second pass would be seen.
        Device.app().getSystemService(android.app.NotificationManager.class).cancelAll();

        runPass();
        assertNull(Device.notification());
    }

    @Test
    public void aRegistrationDuringThePassLeavesThePassWhole() throws Exception {
        serve(PACKAGE + "-2.apk");
        ServiceController<UpdateService> controller = Robolectric.buildService(UpdateService.class).create();
        UpdateService service = controller.get();
        String dir = Device.app().getApplicationInfo().dataDir;
        service.register("com.example.calc", "Calc", 1, dir);
        service.register(PACKAGE, "Tiny Launcher", 1, dir);
        // A bound client registers while the pass asks about the first package.
        server.createContext("/checkupdate/com.example.calc/", exchange -> {
            service.register("com.example.mail", "Mail", 1, dir);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });

        // The pass continues on the service's own looper, so every looper is idled before
        // checking.
        controller.startCommand(0, 1);
        Device.idleLoopers();

        assertTrue(Device.notification() != null);
        // The launcher update is still notified and all three registrations persist.
        assertEquals(3, saved("registered_app_json").length());
    }

    @Test
    public void checksOnlyOnWifiWithEnoughBatteryAndFallsBackToStableFlavor() {
        StatusCollector collector = new StatusCollector(Device.app());
        // Columns: network type, battery status, percent, expected (1 means check). Mobile never
        // checks; discharging needs at least 30 percent (29 fails, 30 passes); full passes even at
        // 10.
        int[][] cases = {
                { ConnectivityManager.TYPE_MOBILE, BatteryManager.BATTERY_STATUS_CHARGING, 100, 0 },
                { ConnectivityManager.TYPE_WIFI, BatteryManager.BATTERY_STATUS_DISCHARGING, 29, 0 },
                { ConnectivityManager.TYPE_WIFI, BatteryManager.BATTERY_STATUS_DISCHARGING, 30, 1 },
                { ConnectivityManager.TYPE_WIFI, BatteryManager.BATTERY_STATUS_FULL, 10, 1 } };
        for (int[] c : cases) {
            Device.setStatus(c[0], c[1], c[2]);
            collector.collect();
            assertEquals(c[3] == 1, collector.shouldCheckUpdate());
        }
        assertEquals("stable", collector.getAppBuildFlavor());

        Bundle metaData = new Bundle();
        metaData.putString("com.mibedex.tinylauncher.flavor", "beta");
        // Flavor metadata on the installed package is read again by the next collect.
        shadowOf(Device.app().getPackageManager()).getInternalMutablePackageInfo(PACKAGE).applicationInfo.metaData = metaData;
        collector.collect();
        assertEquals("beta", collector.getAppBuildFlavor());
    }

    @Test
    public void noNotificationWithoutAnUpdateOrWhenItsDownloadFails() throws Exception {
        Device.openLauncher();
        // No packages are served, so the check gets 200 without a Location and nothing is posted.
        runPass();
        assertNull(Device.notification());

        // The server names a package that it then can't serve (404).
        new File(packages.getRoot(), "stable/" + PACKAGE + "-2.apk").mkdirs();
        runPass();
        assertNull(Device.notification());
    }

    @Test
    public void sameUpdateComparesEqualAcrossItsJson() throws Exception {
        UpdateStatus status = new UpdateStatus(PACKAGE, "Tiny Launcher");
        status.setHttpURL("http://update.example/stable/" + PACKAGE + "-2.apk");
        status.setShouldUpdate(true);
        // An update rebuilt from its JSON compares equal; a different URL, null, or an empty JSON
        // object (which yields null) do not.
        UpdateStatus restored = UpdateStatus.getUpdateStatus(status.toJsonObject());
        assertTrue(status.compare(restored));

        UpdateStatus other = new UpdateStatus(PACKAGE, "Tiny Launcher");
        other.setHttpURL("http://update.example/stable/" + PACKAGE + "-3.apk");
        other.setShouldUpdate(true);
        assertFalse(status.compare(other));
        assertFalse(status.compare(null));
        assertNull(UpdateStatus.getUpdateStatus(new org.json.JSONObject()));
    }
}
