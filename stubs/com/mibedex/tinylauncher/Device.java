package com.mibedex.tinylauncher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.mibedex.stubs.OtherLauncherProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the device, played under Robolectric: it installs packages, runs other launchers'
 * settings providers (stand-ins) and opens the Launcher. Its start() is the README's start command.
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
     * Robolectric waits for their first use, so this installs them first.
     */
    static Launcher openLauncher() {
        app().getContentResolver()
                .acquireContentProviderClient(LauncherSettings.Favorites.AUTHORITY).close();
        return Robolectric.buildActivity(Launcher.class).setup().get();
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
     * Plays a device that has a few apps and the stock launcher, then opens this launcher twice.
     */
    @Test
    public void start() {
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
    }
}
