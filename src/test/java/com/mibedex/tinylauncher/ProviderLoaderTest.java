/*
 * Exercises the loader's placement, package, duplicate and range checks, and its step that folds
 * an item which does not fit into a folder. The checks run against in-memory grids and maps, under
 * Robolectric so that installed packages can change during a test. Each test builds ShortcutInfo
 * items with the item helpers and passes the shared occupied grid, workspace list and folder and
 * item maps to the loader. These start empty in every test because JUnit makes a new instance for
 * each test method.
 */
package com.mibedex.tinylauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProviderLoaderTest {
    private static final int DESKTOP = LauncherSettings.Favorites.CONTAINER_DESKTOP;
    private static final int HOTSEAT = LauncherSettings.Favorites.CONTAINER_HOTSEAT;

    private ProviderLoader loader;
    /**
     * Desktop items are indexed by screen row and spatialIndex column, and hotseat items use row
     * 30, so on the desktop index 15 is the last cell and 16 lies past the grid.
     */
    private final ItemInfo[][] occupied = new ItemInfo[31][16];
    private final ArrayList<ItemInfo> workspace = new ArrayList<ItemInfo>();
    private final HashMap<Long, FolderInfo> folders = new HashMap<Long, FolderInfo>();
    private final HashMap<Long, ItemInfo> items = new HashMap<Long, ItemInfo>();

    @Before
    public void setUp() {
        loader = new JideLauncherProviderLoader(Device.app(), Device.app(), new HashMap<Object, CharSequence>());
    }

    /**
     * Sets only the placement fields and the intent, so itemType keeps its default; tests that
     * need a type set it afterwards.
     */
    private static ShortcutInfo item(int container, int screen, int spatialIndex, Intent intent) {
        ShortcutInfo item = new ShortcutInfo();
        item.container = container;
        item.screen = screen;
        item.spatialIndex = spatialIndex;
        item.intent = intent;
        return item;
    }

    private static ShortcutInfo item(int container, int screen, int spatialIndex) {
        return item(container, screen, spatialIndex, app("com.example.mail"));
    }

    /**
     * An explicit component whose package stays uninstalled until Device.installApp adds it.
     */
    private static Intent app(String packageName) {
        return new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(packageName, packageName + ".Main"));
    }

    @Test
    public void placementChecksCapacityTakenCellsAndContainers() {
        ShortcutInfo last = item(DESKTOP, 2, 15);
        assertTrue(loader.checkItemPlacement(occupied, last));
        assertSame(last, occupied[2][15]);
        // The same cell is refused once taken, and index 16 is refused as past the last of 16
        // cells.
        assertFalse(loader.checkItemPlacement(occupied, item(DESKTOP, 2, 15)));
        assertFalse(loader.checkItemPlacement(occupied, item(DESKTOP, 2, 16)));

        ShortcutInfo seated = item(HOTSEAT, 0, 3);
        assertTrue(loader.checkItemPlacement(occupied, seated));
        assertSame(seated, occupied[30][3]);
        // The hotseat takes slots 0 to 3 only, so slot 4 fails even though the desktop allows
        // index 15.
        assertFalse(loader.checkItemPlacement(occupied, item(HOTSEAT, 0, 4)));

        // An item in a folder passes and claims no cell.
        assertTrue(loader.checkItemPlacement(occupied, item(7, 0, 0)));
        assertNull(occupied[0][0]);
    }

    @Test
    public void packageMustBeInstalledUnlessSchemeOrTypedAction() {
        // The http scheme lets this shortcut pass although no package handles it.
        ShortcutInfo web = item(DESKTOP, 0, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com")));
        web.itemType = LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT;
        assertTrue(loader.checkItemPackageExists(web));

        // A typed ACTION_SEND with no component also passes without any install.
        ShortcutInfo typed = item(DESKTOP, 0, 0, new Intent(Intent.ACTION_SEND).setType("text/plain"));
        assertTrue(loader.checkItemPackageExists(typed));

        ShortcutInfo missing = item(DESKTOP, 0, 0);
        assertFalse(loader.checkItemPackageExists(missing));
        Device.installApp("com.example.mail", "Mail");
        assertTrue(loader.checkItemPackageExists(missing));

        // With the package now installed, the folder item type alone makes the check fail.
        missing.itemType = LauncherSettings.Favorites.ITEM_TYPE_FOLDER;
        assertFalse(loader.checkItemPackageExists(missing));
    }

    @Test
    public void duplicatesShareAFilterOrAComponent() {
        items.put(1L, item(DESKTOP, 0, 0));
        // Same intent as the stored item; the next case differs in action but shares the component
        // and still counts as a duplicate.
        assertTrue(ProviderLoader.checkItemDuplicate(items, item(DESKTOP, 0, 1)));
        Intent sameComponent = new Intent(Intent.ACTION_VIEW).setComponent(app("com.example.mail").getComponent());
        assertTrue(ProviderLoader.checkItemDuplicate(items, item(DESKTOP, 0, 1, sameComponent)));
        assertFalse(ProviderLoader.checkItemDuplicate(items, item(DESKTOP, 0, 1, app("com.example.calc"))));
        assertTrue(ProviderLoader.checkItemDuplicate(items, new FolderInfo()));
    }

    @Test
    public void outOfRangeByHotseatSlotOrDesktopCell() {
        // Hotseat range depends on the slot (the screen argument) only, so cells 9,9 pass in slot
        // 3; desktop limits cellX and cellY to 0..3 whatever the screen; any other container, here
        // 5, is never out of range.
        assertTrue(loader.isOutOfRange(HOTSEAT, 4, 0, 0));
        assertFalse(loader.isOutOfRange(HOTSEAT, 3, 9, 9));
        assertTrue(loader.isOutOfRange(DESKTOP, 0, 4, 0));
        assertTrue(loader.isOutOfRange(DESKTOP, 0, 0, 4));
        assertFalse(loader.isOutOfRange(DESKTOP, 9, 3, 3));
        assertFalse(loader.isOutOfRange(5, 9, 9, 9));
    }

    @Test
    public void putInFolderUsesTheLastCellThenAFolderThere() {
        // Index 40 is past the grid, so the item is moved to the last desktop cell (15) of its own
        // screen.
        ShortcutInfo first = item(DESKTOP, 2, 40);
        loader.putInFolder(first, folders, occupied, workspace, items);
        assertEquals(15, first.spatialIndex);
        assertEquals(2, first.screen);
        assertEquals(DESKTOP, first.container);
        assertSame(first, occupied[2][15]);

        workspace.add(first);
        // The last cell is now held by first, so this overflow makes a folder stored under key
        // 1002 with second then first. That folder replaces first in the workspace list, the item
        // map and cell [2][15].
        ShortcutInfo second = item(DESKTOP, 2, 50);
        loader.putInFolder(second, folders, occupied, workspace, items);
        FolderInfo folder = folders.get(1002L);
        assertEquals(List.of(second, first), folder.contents);
        assertEquals(1002L, first.container);
        assertEquals(List.of(folder), workspace);
        assertSame(folder, items.get(1002L));
        assertSame(folder, occupied[2][15]);

        // The preset hotseat slot 3 makes an overflow from slot 5 fold into a folder under key 999
        // with both items.
        ShortcutInfo seated = item(HOTSEAT, 3, 3);
        occupied[30][3] = seated;
        loader.putInFolder(item(HOTSEAT, 5, 5), folders, occupied, workspace, items);
        assertEquals(2, folders.get(999L).contents.size());
        assertEquals(999L, seated.container);
    }
}
