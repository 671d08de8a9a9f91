package com.mibedex.tinylauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import com.mibedex.stubs.OtherLauncherProvider;
import com.mibedex.stubs.UpdateServer;
import com.mibedex.updateservice.UpdateService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

/**
 * Stand-in for the device, played under Robolectric: it installs packages, runs other launchers'
 * settings providers (stand-ins), sets the network and battery status, opens the Launcher, binds,
 * starts and ends the update service, and fires its alarm. Its start() is the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
    static final String STOCK_AUTHORITY = LauncherSettings.Favorites.CONTENT_URI_STOCK_LAUNCHER.getAuthority();
    static final String SAMSUNG_AUTHORITY = LauncherSettings.Favorites.CONTENT_URI_SAMSUNG_LAUNCHER.getAuthority();

    static LauncherApplication app() {
        return (LauncherApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Installs a package with one launchable activity, packageName + ".Main", under that label.
     */
    static void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".Main";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = info.applicationInfo;
        info.activities = new ActivityInfo[] { activity };
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /**
     * The intent that starts the package's activity.
     */
    static String appIntent(String packageName) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(packageName, packageName + ".Main")).toUri(0);
    }

    /**
     * Runs another launcher's settings provider under its authority.
     */
    static void installOtherLauncher(String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        Robolectric.buildContentProvider(OtherLauncherProvider.class).create(info);
    }

    /**
     * Adds a row of column names and values to the favorites behind uri.
     */
    static void addRow(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            values.put((String) columnsAndValues[i], value == null ? null : value.toString());
        }
        app().getContentResolver().insert(uri, values);
    }

    /**
     * Opens the Launcher. Android installs the manifest's providers when the process starts;
     * Robolectric waits for their first use, so this installs them first. The update service that
     * the Launcher binds is made for the binding and ends when it is unbound.
     */
    static Launcher openLauncher() {
        app().getContentResolver()
                .acquireContentProviderClient(LauncherSettings.Favorites.AUTHORITY).close();
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), UpdateService.class), service.get().onBind(null));
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
        return launcher;
    }

    /**
     * Sets the active network, the battery (a sticky ACTION_BATTERY_CHANGED) and ANDROID_ID.
     */
    static void setStatus(int networkType, int batteryStatus, int batteryPercent) {
        ConnectivityManager connectivity =
                (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, networkType, 0, true, NetworkInfo.State.CONNECTED));
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, batteryStatus)
                .putExtra(BatteryManager.EXTRA_LEVEL, batteryPercent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        // ANDROID_ID is the same fixed value on every run, unlike a device, where it differs from
        // device to device.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5d1f0c3e2b4a6978");
    }

    /**
     * Sends the broadcast of the alarm that was set, then runs each service that it started.
     */
    static void fireAlarm() throws Exception {
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The alarm is sent at once, whatever its trigger time or interval, whereas AlarmManager
        // on a device waits for it. This throws if no alarm was set.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
            runService(started);
        }
    }

    /**
     * Starts a new UpdateService with the intent, waits for its pass, and ends it.
     */
    static void runService(Intent intent) {
        ServiceController<UpdateService> service =
                Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
        idleLoopers();
        // The service is destroyed after one pass. On a device a started service runs until it
        // stops itself or is stopped.
        service.destroy();
    }

    /**
     * Waits until every looper, the service's background one too, has run what it was sent.
     */
    static void idleLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    /**
     * The notification posted last, or null.
     */
    static Notification notification() {
        NotificationManager notifications =
                (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getNotification(0);
    }

    static String describe(ItemInfo item) {
        String title = item instanceof ShortcutInfo ? "" + ((ShortcutInfo) item).title
                : "folder " + ((FolderInfo) item).title;
        return title + " container=" + item.container + " screen=" + item.screen
                + " spatialIndex=" + item.spatialIndex;
    }

    static void printWorkspace(String heading) {
        LauncherModel model = app().getModel();
        System.out.println(heading);
        for (ItemInfo item : model.mWorkspaceItems) {
            System.out.println("  " + describe(item));
            if (item instanceof FolderInfo) {
                for (ShortcutInfo child : ((FolderInfo) item).contents) {
                    System.out.println("      " + describe(child));
                }
            }
        }
    }

    static void printRows(String heading) {
        System.out.println(heading);
        try (Cursor c = app().getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI,
                null, null, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(" ");
                for (String column : new String[] { "_id", "title", "itemType", "container", "screen",
                        "spatialIndex" }) {
                    row.append(' ').append(column).append('=')
                            .append(c.getString(c.getColumnIndexOrThrow(column)));
                }
                System.out.println(row);
            }
        }
    }

    /**
     * Plays a device that has a few apps and the stock launcher, then opens this launcher twice,
     * and runs the update check that the alarm starts against the update server's stand-in.
     */
    @Test
    public void start() throws Exception {
        for (String name : new String[] { "Mail", "Maps", "Calc", "Clock", "Camera" }) {
            installApp("com.example." + name.toLowerCase(), name);
        }
        installOtherLauncher(STOCK_AUTHORITY);
        Uri stock = LauncherSettings.Favorites.CONTENT_URI_STOCK_LAUNCHER;
        addRow(stock, "_id", 1, "itemType", 0, "intent", appIntent("com.example.mail"),
                "container", -100, "screen", 0, "cellX", 1, "cellY", 0);
        addRow(stock, "_id", 2, "itemType", 0, "intent", appIntent("com.example.maps"),
                "container", -101, "screen", 3, "cellX", 3, "cellY", 0);
        addRow(stock, "_id", 3, "itemType", 2, "title", "Tools",
                "container", -100, "screen", 1, "cellX", 0, "cellY", 0);
        addRow(stock, "_id", 4, "itemType", 0, "intent", appIntent("com.example.calc"),
                "container", 3, "screen", 0, "cellX", 0, "cellY", 0);
        addRow(stock, "_id", 5, "itemType", 0, "intent", appIntent("com.example.clock"),
                "container", 3, "screen", 0, "cellX", 1, "cellY", 0);
        addRow(stock, "_id", 6, "itemType", 0, "intent", appIntent("com.example.camera"),
                "container", -100, "screen", 0, "cellX", 5, "cellY", 5);
        addRow(stock, "_id", 7, "itemType", 0, "intent", appIntent("com.example.notinstalled"),
                "title", "Gone", "container", -100, "screen", 0, "cellX", 2, "cellY", 0);
        addRow(stock, "_id", 8, "itemType", 4, "appWidgetId", 1,
                "container", -100, "screen", 0, "cellX", 0, "cellY", 1);

        openLauncher();
        printWorkspace("Workspace after importing the stock launcher's layout:");
        printRows("This launcher's rows:");

        openLauncher();
        printWorkspace("Workspace loaded from this launcher's rows at the next start:");

        File packages = Files.createTempDirectory("packages").toFile();
        File update = new File(packages, "stable/" + app().getPackageName() + "-2.apk");
        update.getParentFile().mkdirs();
        Files.write(update.toPath(), new byte[4096]);
        setStatus(ConnectivityManager.TYPE_WIFI, BatteryManager.BATTERY_STATUS_DISCHARGING, 80);
        HttpServer server = UpdateServer.start(packages);
        try {
            fireAlarm();
        } finally {
            server.stop(0);
        }
        Notification notification = notification();
        File downloaded = new File(shadowOf(notification.contentIntent).getSavedIntent().getData().getPath());
        System.out.println("Update notification after the alarm's check:");
        System.out.println("  title: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        System.out.println("  text: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("  opens: " + downloaded + " (" + downloaded.length() + " bytes)");
    }
}
