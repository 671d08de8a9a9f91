/*
 * Runs loadWorkspace through an opened launcher against seeded favorites tables, then checks the
 * model's maps, the grid and the rows left in this launcher's table. Each test installs the apps
 * it needs, adds rows to the own, stock or SAMSUNG table, opens the launcher and reads the model
 * that the application then holds. The expected cells assume a grid four cells wide, so cellY 1
 * and cellX 2 land at index 6, and row 30 of mOccupied is the hotseat.
 */
package com.mibedex.tinylauncher;

import static com.mibedex.tinylauncher.Device.addRow;
import static com.mibedex.tinylauncher.Device.appIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherModelTest {
    private static final Uri OWN = LauncherSettings.Favorites.CONTENT_URI;
    private static final Uri STOCK = LauncherSettings.Favorites.CONTENT_URI_STOCK_LAUNCHER;
    private static final Uri SAMSUNG = LauncherSettings.Favorites.CONTENT_URI_SAMSUNG_LAUNCHER;
    private static final String MAIL = "com.example.mail";
    private static final String CALC = "com.example.calc";

    private static LauncherModel model() {
        return Device.app().getModel();
    }

    private static String title(ItemInfo item) {
        // The "" + turns a missing title into the text null instead of throwing, so a lost title
        // shows up in the failure message.
        return "" + (item instanceof FolderInfo ? ((FolderInfo) item).title : ((ShortcutInfo) item).title);
    }

    private static List<String> titles(List<? extends ItemInfo> items) {
        List<String> titles = new ArrayList<String>();
        for (ItemInfo item : items) {
            titles.add(title(item));
        }
        return titles;
    }

    private static List<Long> ids(Cursor c) {
        List<Long> ids = new ArrayList<Long>();
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        // The cursor is closed here, so each query or rawQuery result can be passed straight in.
        c.close();
        return ids;
    }

    private static List<Long> ownIds() {
        return ids(Device.app().getContentResolver().query(OWN, new String[] { "_id" }, null, null, "_id"));
    }

    private static boolean imported() {
        return Device.app().getLauncherProvider().isImportedOtherLauncherProvider();
    }

    private static void installApps() {
        Device.installApp(MAIL, "Mail");
        Device.installApp(CALC, "Calc");
    }

    @Test
    public void ownLayoutLoadsAtTheStart() {
        installApps();
        // Row 1 sits on screen 0 at cell 5, row 2 is a folder in hotseat slot 1, and row 3 names
        // row 2 as its container.
        addRow(OWN, "_id", 1, "itemType", 0, "intent", appIntent(MAIL), "container", -100, "screen", 0, "spatialIndex", 5);
        addRow(OWN, "_id", 2, "itemType", 2, "title", "Tools", "container", -101, "screen", 1, "spatialIndex", 1);
        addRow(OWN, "_id", 3, "itemType", 1, "title", "Sum", "intent", appIntent(CALC), "container", 2, "screen", 0, "spatialIndex", 0);

        Device.openLauncher();

        // Only top-level items reach mWorkspaceItems; Sum appears only in folder 2's contents, and
        // the hotseat folder lands in row 30 of mOccupied.
        assertEquals(List.of("Mail", "Tools"), titles(model().mWorkspaceItems));
        assertSame(model().mItemsIdMap.get(1L), model().mOccupied[0][5]);
        assertSame(model().mFolders.get(2L), model().mOccupied[30][1]);
        assertEquals(List.of("Sum"), titles(model().mFolders.get(2L).contents));
        // With no other launcher's table to read, the flag stays false and the own rows are what
        // loads.
        assertFalse(imported());
    }

    @Test
    public void ownLoadKeepsDeletesAndSkipsRowsByItsRules() {
        installApps();
        // Row 2's package is never installed, row 4 repeats row 3's app, row 5 wants cell 2, which
        // row 3 already holds, row 6 names screen 31, past the 31 rows of mOccupied, and row 10 is
        // a folder on that same taken cell.
        addRow(OWN, "_id", 1, "itemType", 0, "title", "SIM", "intent", appIntent("com.android.stk"), "container", -100, "screen", 0, "spatialIndex", 0);
        addRow(OWN, "_id", 2, "itemType", 0, "intent", appIntent("com.example.gone"), "container", -100, "screen", 0, "spatialIndex", 1);
        addRow(OWN, "_id", 3, "itemType", 0, "intent", appIntent(MAIL), "container", -100, "screen", 0, "spatialIndex", 2);
        addRow(OWN, "_id", 4, "itemType", 0, "intent", appIntent(MAIL), "container", -100, "screen", 0, "spatialIndex", 3);
        addRow(OWN, "_id", 5, "itemType", 0, "intent", appIntent(CALC), "container", -100, "screen", 0, "spatialIndex", 2);
        addRow(OWN, "_id", 6, "itemType", 0, "intent", appIntent(CALC), "container", -100, "screen", 31, "spatialIndex", 0);
        addRow(OWN, "_id", 7, "itemType", 1, "title", "Sum", "intent", appIntent(CALC), "container", 9, "screen", 0, "spatialIndex", 0);
        addRow(OWN, "_id", 9, "itemType", 2, "title", "Tools", "container", -100, "screen", 0, "spatialIndex", 4);
        addRow(OWN, "_id", 10, "itemType", 2, "title", "Late", "container", -100, "screen", 0, "spatialIndex", 2);

        Device.openLauncher();

        // Not installed, duplicate and misplaced rows are deleted; screen 31 and the folder on a
        // taken cell are only left out.
        assertEquals(List.of(1L, 3L, 6L, 7L, 9L, 10L), ownIds());
        // Row 1 loads with its stored title and is marked so that deleting it uninstalls its
        // package; row 7 loads into folder 9, which occupies cell 4.
        assertEquals(List.of("SIM", "Mail", "Tools"), titles(model().mWorkspaceItems));
        assertTrue(((ShortcutInfo) model().mItemsIdMap.get(1L)).deleteTriggerUninstall);
        assertSame(model().mItemsIdMap.get(7L), model().mFolders.get(9L).contents.get(0));
        assertSame(model().mFolders.get(9L), model().mOccupied[0][4]);
        // Row 10 stays in the table but is never loaded, so the id map has no entry for it.
        assertNull(model().mItemsIdMap.get(10L));
    }

    @Test
    public void stockLayoutIsImportedOnce() {
        installApps();
        // Row 40 is in the own table before the import, so the test can show that it is backed up
        // and then removed.
        addRow(OWN, "_id", 40, "itemType", 0, "intent", appIntent(CALC), "container", -100, "screen", 0, "spatialIndex", 0);
        Device.installOtherLauncher(Device.STOCK_AUTHORITY);
        addRow(STOCK, "_id", 7, "itemType", 0, "intent", appIntent(MAIL), "container", -100, "screen", 1, "cellX", 2, "cellY", 1);

        Device.openLauncher();

        File backup = Device.app().getDatabasePath("launcher.db.bak");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The backup still holds row 40, so the copy was taken before the own table was emptied.
        assertEquals(List.of(40L), ids(db.rawQuery("SELECT _id FROM favorites", null)));
        db.close();
        // The imported row keeps its stock _id 7, and screen 1 with cellY 1 and cellX 2 gives
        // index 1 * 4 + 2 = 6.
        assertEquals(List.of(7L), ownIds());
        assertEquals("Mail", title(model().mOccupied[1][6]));
        assertTrue(imported());

        // Once the flag is set, a new stock row is ignored on the next open and only the own table
        // loads.
        addRow(STOCK, "_id", 8, "itemType", 0, "intent", appIntent(CALC), "container", -100, "screen", 0, "cellX", 0, "cellY", 0);
        Device.openLauncher();

        assertEquals(List.of(7L), ownIds());
        assertEquals(List.of("Mail"), titles(model().mWorkspaceItems));
    }

    @Test
    public void stockImportShiftsTheHotseatMergesOverflowFoldersAndIgnoresWidgets() {
        installApps();
        Device.installApp("com.example.maps", "Maps");
        Device.installApp("com.example.clock", "Clock");
        Device.installOtherLauncher(Device.STOCK_AUTHORITY);
        // Hotseat rows on screens 1 and 3 must fill slots 1 and 2, rows 3 and 4 lie outside the
        // grid, and row 6 is a widget.
        addRow(STOCK, "_id", 1, "itemType", 0, "intent", appIntent(MAIL), "container", -101, "screen", 1, "cellX", 1, "cellY", 0);
        addRow(STOCK, "_id", 2, "itemType", 0, "intent", appIntent(CALC), "container", -101, "screen", 3, "cellX", 3, "cellY", 0);
        addRow(STOCK, "_id", 3, "itemType", 0, "intent", appIntent("com.example.maps"), "container", -100, "screen", 0, "cellX", 9, "cellY", 9);
        addRow(STOCK, "_id", 4, "itemType", 0, "intent", appIntent("com.example.clock"), "container", -100, "screen", 0, "cellX", 8, "cellY", 8);
        addRow(STOCK, "_id", 5, "itemType", 2, "title", "Work", "container", -100, "screen", 0, "cellX", 3, "cellY", 3);
        addRow(STOCK, "_id", 6, "itemType", 4, "appWidgetId", 3, "container", -100, "screen", 0, "cellX", 0, "cellY", 0);

        Device.openLauncher();

        assertEquals("Mail", title(model().mOccupied[30][1]));
        assertEquals("Calc", title(model().mOccupied[30][2]));
        // The overflow folder made at the last cell for the two out-of-range items is merged into
        // the folder whose row names that cell.
        FolderInfo work = model().mFolders.get(5L);
        // Cell 3,3 is index 3 * 4 + 3 = 15, so the Work row names the last cell.
        assertSame(work, model().mOccupied[0][15]);
        assertEquals(List.of("Clock", "Maps"), titles(work.contents));
        // The merged items take the surviving folder's _id as their container.
        assertEquals(5L, work.contents.get(1).container);
        // Nothing is kept under id 1000 after the merge.
        assertNull(model().mFolders.get(1000L));
        assertEquals(List.of("Mail", "Calc", "Work"), titles(model().mWorkspaceItems));
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L), ownIds());
    }

    @Test
    public void samsungLayoutIsImportedWithoutFoldersOrOverlaps() {
        installApps();
        addRow(OWN, "_id", 40, "itemType", 0, "intent", appIntent(CALC), "container", -100, "screen", 0, "spatialIndex", 0);
        Device.installOtherLauncher(Device.SAMSUNG_AUTHORITY);
        // Row 1 is a folder holding row 2, row 3 sits in hotseat slot 1, and rows 4 and 5 share
        // cell 1,1.
        addRow(SAMSUNG, "_id", 1, "itemType", 2, "title", "Box", "container", -100, "screen", 0, "cellX", 0, "cellY", 0);
        addRow(SAMSUNG, "_id", 2, "itemType", 0, "intent", appIntent(CALC), "container", 1, "screen", 0, "cellX", 0, "cellY", 0);
        addRow(SAMSUNG, "_id", 3, "itemType", 0, "intent", appIntent(MAIL), "container", -101, "screen", 1, "cellX", 1, "cellY", 0);
        addRow(SAMSUNG, "_id", 4, "itemType", 0, "intent", appIntent(CALC), "container", -100, "screen", 0, "cellX", 1, "cellY", 1);
        addRow(SAMSUNG, "_id", 5, "itemType", 1, "title", "Sum", "intent", "#Intent;action=android.intent.action.VIEW;component=com.example.calc/.Sum;end", "container", -100, "screen", 0, "cellX", 1, "cellY", 1);

        Device.openLauncher();

        // The folder and its content are dropped and row 40 is gone; of the two rows on cell 1,1
        // only the first, row 4, is kept, at index 1 * 4 + 1 = 5.
        assertEquals(List.of(3L, 4L), ownIds());
        assertEquals("Mail", title(model().mOccupied[30][1]));
        assertEquals("Calc", title(model().mOccupied[0][5]));
        assertTrue(model().mFolders.isEmpty());
        assertTrue(imported());
    }
}
