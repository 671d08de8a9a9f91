/*
 * Base for loaders that rebuild the launcher's in-memory model from a content provider. It holds
 * the context, the application, the application's model and a label cache for subclasses. Its
 * helpers check rows before they are kept, against state shared with the caller: an occupancy grid
 * indexed by screen with the hotseat on row 30, plus maps of accepted items and folders. Placement
 * claims grid cells, so it must run after any check that can still reject the item. putInFolder
 * writes to the same grid, maps and workspace list, moving an item to its container's last cell or
 * into a folder there.
 */
package com.mibedex.tinylauncher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ProviderLoader {

    private static String TAG = "ProviderLoader-DEBUG";
    protected Context mContext;
    protected LauncherApplication mApp;
    protected LauncherModel mModel;
    protected HashMap<Object, CharSequence> mLabelCache;
    protected Uri mUri;

    /**
     * Base for the ids of folders that putInFolder creates: the hotseat folder gets base − 1
     * (999), and desktop screen s gets base + s, so screen 2 gives 1002.
     */
    protected int NEW_FOLDER_ID_INCREMENTAL = 1000;

    public ProviderLoader(Context context, LauncherApplication application,
                          HashMap<Object, CharSequence> labelCache) {
        mContext = context;
        mApp = application;
        // The model is taken once at construction, so subclasses use whichever model the
        // application held then.
        mModel = application.getModel();
        mLabelCache = labelCache;
    }

    public abstract void loadProvider(ItemInfo[][] occupied, ArrayList<ItemInfo> bgWorkspaceItem,
                                      HashMap<Long, FolderInfo> bgFolders,
                                      HashMap<Long, ItemInfo> bgItemsIdMap,
                                      HashMap<Object, byte[]> bgDbIconCache);


    /**
     * Returns false if spatialIndex is not below the container's capacity or the cell is already
     * taken by another item. On success it claims the cell. With a 4x4 grid the capacity is 16, so
     * indices 0..15 fit.
     */
    protected boolean checkItemPlacement(ItemInfo[][] occupied, ItemInfo item) {
        int containerIndex;
        int screen = item.screen;
        int spatialIndex = item.spatialIndex;
        final int screenCapacity;
        final String containerName;
        boolean result = true;

        // The item's container selects the grid row and capacity. A 4-slot by 1-row hotseat has
        // capacity 4, and a 4x4 desktop has capacity 16.
        switch ((int) item.container) {
            case LauncherSettings.Favorites.CONTAINER_HOTSEAT:
                // Hotseat items occupy the row after the workspace screens
                containerIndex = 30;
                screenCapacity = LauncherModel.getHotseatX() * LauncherModel.getHotseatY();
                containerName = "hotseat";
                break;
            case LauncherSettings.Favorites.CONTAINER_DESKTOP:
                containerIndex = screen;
                screenCapacity = LauncherModel.getCellCountX() * LauncherModel.getCellCountY();
                containerName = "workspace";
                break;
            // Items in any other container, such as a folder id, are accepted without claiming a
            // cell. Only negative values log a warning.
            default:
                if (item.container < 0) {
                    Log.w(TAG, "Warning loading shortcut into container" + item.container);
                }
                return result;
        }

        // Placing the same object again in the cell it already holds counts as success. Only a
        // different item there fails.
        if (spatialIndex >= screenCapacity){
            result = false;
            Log.w(TAG, "Error loading shortcut into " + containerName + " " +
                    item + " into position (" + spatialIndex + "/" + screenCapacity + ")" +
                    " is illegal");
        } else if (occupied[containerIndex][spatialIndex] != null
                && occupied[containerIndex][spatialIndex] != item) {
            result = false;
            Log.w(TAG, "Error loading shortcut into " + containerName + " " +
                    item + " into position (" + screen + ":" + spatialIndex + ")" +
                    " occupied by " + occupied[containerIndex][spatialIndex]);
        } else {
            occupied[containerIndex][spatialIndex] = item;
        }

        return result;
    }

    /**
     * Returns true when the item should be kept: an intent with a URI scheme, an intent with no
     * package that carries a type and an action, or one whose package the package manager knows.
     * Any item type other than application or shortcut returns false.
     */
    protected boolean checkItemPackageExists(ShortcutInfo item) {
        boolean result = true;

        switch (item.itemType) {
            case LauncherSettings.Favorites.ITEM_TYPE_APPLICATION:
            case LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT:
                if (item.intent.getScheme() != null) {
                    Log.d(TAG, "scheme intent : " + item.toString());
                    break;
                }
                if (item.getPackageName().equals("") &&
                        item.intent.getType() != null && item.intent.getAction() != null) {
                    // Keep items without a package that carry a type and an action
                    break;
                }
                try {
                    PackageManager pm = mContext.getPackageManager();
                    // Only whether the lookup throws matters. The returned package info is
                    // discarded.
                    pm.getPackageInfo(item.getPackageName(), PackageManager.GET_ACTIVITIES);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d(TAG, "checkItemPackageExist item package (" + item.getPackageName() + ") " +
                            "not exist");
                    result = false;

                }
                break;
            default:
                Log.e(TAG, "checkItemPackageExist item.itemType (" + item.itemType + ") illegal");
                result = false;
                break;
        }

        return result;
    }

    /**
     * Reports a duplicate when an accepted item's intent matches under Intent.filterEquals, or
     * names the same component. An item that is neither a ShortcutInfo nor an ApplicationInfo is
     * reported as a duplicate, so callers drop it. Map entries of other kinds, such as folders,
     * are skipped. The scan is linear in the number of accepted items.
     */
    public static boolean checkItemDuplicate(HashMap<Long, ItemInfo> bgItemsIdMap,
                                              ItemInfo item) {
        Intent intentToBeChecked;

        if (item instanceof ShortcutInfo) {
            intentToBeChecked = ((ShortcutInfo) item).intent;
        } else if (item instanceof ApplicationInfo){
            intentToBeChecked = ((ApplicationInfo) item).intent;
        } else {
            Log.e(TAG, "(item is not ShortcutInfo or ApplicationInfo) " +
                    "item:" + item.getClass().getName());
            return true;
        }

        for (ItemInfo matchingInfo : bgItemsIdMap.values()) {
            Intent intent;
            if (matchingInfo instanceof ShortcutInfo) {
                intent = ((ShortcutInfo) matchingInfo).intent;
            } else if (matchingInfo instanceof ApplicationInfo){
                intent = ((ApplicationInfo) matchingInfo).intent;
            } else {
                continue;
            }

            if (intent.filterEquals(intentToBeChecked) || (null != intentToBeChecked.getComponent()
                    && intentToBeChecked.getComponent().equals(intent.getComponent()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * In the hotseat, the slot is read from screen and must be below getHotseatX(). On the
     * desktop, cellX and cellY must be below the cell counts. Any other container is never out of
     * range.
     */
    protected boolean isOutOfRange(int container, int screen, int cellX, int cellY) {
        switch (container) {
            case LauncherSettings.Favorites.CONTAINER_HOTSEAT:
                if (screen >= LauncherModel.getHotseatX()) {
                    Log.d(TAG, "out of range");
                    return true;
                }
                break;
            case LauncherSettings.Favorites.CONTAINER_DESKTOP:
                if (cellX >= LauncherModel.getCellCountX() || cellY >= LauncherModel.getCellCountY()) {
                    Log.d(TAG, "out of range");
                    return true;
                }
            default:
                break;
        }
        return false;
    }

    /**
     * Moves the item to the last cell of its container: the last hotseat slot, or the last cell of
     * its desktop screen. If that cell is free, the item moves there and claims it. Otherwise the
     * item goes into a folder at that cell, and the folder is created if none exists.
     */
    protected void putInFolder(final ShortcutInfo item, HashMap<Long, FolderInfo> bgFolders,
                               ItemInfo[][] occupied, ArrayList<ItemInfo> bgWorkspaceItem,
                               HashMap<Long, ItemInfo> bgItemsIdMap) {

        int containerIndex;
        int spatialIndex;
        int fixSpatialIndex;
        int fixScreen;
        int folderId;
        // The target is the container's last cell. With 5 hotseat slots that is index 4 on screen
        // 4; with a 4x4 desktop it is index 15 on the item's own screen.
        switch ((int) item.container) {
            case LauncherSettings.Favorites.CONTAINER_HOTSEAT:
                containerIndex = 30;
                spatialIndex = LauncherModel.getHotseatX() - 1;
                fixSpatialIndex = spatialIndex;
                fixScreen = LauncherModel.getHotseatX() - 1;
                folderId = NEW_FOLDER_ID_INCREMENTAL - 1;
                break;
            case LauncherSettings.Favorites.CONTAINER_DESKTOP:
                containerIndex = item.screen;
                spatialIndex = LauncherModel.getCellCountX() * LauncherModel.getCellCountY() - 1;
                fixSpatialIndex = spatialIndex;
                fixScreen = item.screen;
                folderId = NEW_FOLDER_ID_INCREMENTAL + item.screen;
                break;
            default:
                Log.w(TAG,"already in folder");
                return;
        }

        // An item that ends up inside a folder keeps spatialIndex 0. The free-cell branch
        // overwrites it.
        item.spatialIndex = 0;
        final ItemInfo fixedItem = occupied[containerIndex][fixSpatialIndex];
        if (fixedItem == null) {
            item.spatialIndex = fixSpatialIndex;
            item.screen = fixScreen;
            occupied[containerIndex][fixSpatialIndex] = item;
        } else {
            // An existing folder is looked up by the item's container, screen and the target cell
            // before a new one is made.
            FolderInfo folderInfo = LauncherModel.findFolder(bgFolders, (int)item.container,
                    item.screen, spatialIndex);

            if (folderInfo == null) {
                // A new folder gets the fixed id for its container and is added to the workspace
                // list and both maps, like a loaded folder.
                folderInfo = mModel.findOrMakeFolder(bgFolders, folderId);
                folderInfo.id = folderId;
                bgWorkspaceItem.add(folderInfo);
                bgItemsIdMap.put(folderInfo.id, folderInfo);
                bgFolders.put(folderInfo.id, folderInfo);
                Log.d(TAG,"createFolder");
            }

            if (folderInfo.title == null) {
                folderInfo.title = ""; // default to an empty title
            }

            // The folder must take the item's original container before item.container is switched
            // to the folder id. In the other order, the folder would point at itself.
            folderInfo.container = item.container;
            folderInfo.screen = fixScreen;
            folderInfo.spatialIndex = spatialIndex;
            folderInfo.add(item);
            item.container = folderInfo.id;

            // A shortcut that held the cell leaves the workspace list and joins the folder. If the
            // occupant is a folder, nothing is moved.
            if (fixedItem instanceof ShortcutInfo) {
                bgWorkspaceItem.remove(fixedItem);
                fixedItem.container = folderInfo.id;
                folderInfo.add((ShortcutInfo)fixedItem);
            }

            // The folder replaces the previous occupant in the grid cell.
            occupied[containerIndex][folderInfo.spatialIndex] = folderInfo;
        }
    }

    /**
     * Delegates the backup to the application's launcher provider.
     */
    protected void backupJideProvider() {
        mApp.getLauncherProvider().backupDB();
    }
}
