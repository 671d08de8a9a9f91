/*
 * Reads the favorites rows from the launcher's own content provider and rebuilds the in-memory
 * workspace model from them. Each application or shortcut row becomes a ShortcutInfo, which must
 * pass a whitelist or package check, a duplicate-intent check and a grid placement check before it
 * joins the workspace list or a folder; most rows that fail are deleted from the database. Folder
 * rows are registered in the shared folder and id maps, and widget rows are only logged. The
 * inherited checks read and fill the same occupancy grid and maps the caller passes in, so row
 * order decides which duplicate or colliding item survives.
 */
package com.mibedex.tinylauncher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

public class JideLauncherProviderLoader extends ProviderLoader {

    private static final String TAG = "JideLauncherProviderLoader";
    /**
     * The provider that this loader reads.
     */
    public static final Uri CONTENT_URI = LauncherSettings.Favorites.CONTENT_URI;

    public JideLauncherProviderLoader(Context context, LauncherApplication application,
                                      HashMap<Object, CharSequence> labelCache) {
        super(context, application, labelCache);
    }

    /**
     * Fills bgWorkspaceItem with desktop and hotseat items, folders with their shortcuts, and
     * bgItemsIdMap with every accepted item by id, and queues icons into bgDbIconCache. Cells
     * claimed in occupied persist across rows, so later rows collide with earlier ones.
     */
    @Override
    public void loadProvider(ItemInfo[][] occupied, ArrayList<ItemInfo> bgWorkspaceItem,
                             HashMap<Long, FolderInfo> bgFolders, HashMap<Long, ItemInfo> bgItemsIdMap,
                             HashMap<Object, byte[]> bgDbIconCache) {

        final Context context = mContext;
        final PackageManager packageManager = context.getPackageManager();
        ShortcutInfo shortcutInfo;
        Intent intent;
        Cursor cursor = null;

        // The outer Throwable catch also covers a failure inside resetDB and errors that are not
        // exceptions, so this method never throws to its caller.
        try {
            try {
                // If the query yields no cursor, the first column lookup throws and the catch
                // below resets the database.
                cursor = LauncherModel.ContentResolverHelper.query(context, CONTENT_URI, null, null, null, null);
                try {
                    // Load Indices of LauncherSettings.Favorites
                    final int indexId = cursor.getColumnIndexOrThrow("_id");
                    final int indexIntent = cursor.getColumnIndexOrThrow("intent");
                    final int indexTitle = cursor.getColumnIndexOrThrow("title");
                    final int indexIconType = cursor.getColumnIndexOrThrow("iconType");
                    final int indexIcon = cursor.getColumnIndexOrThrow("icon");
                    final int indexIconPackage = cursor.getColumnIndexOrThrow("iconPackage");
                    final int indexIconResource = cursor.getColumnIndexOrThrow("iconResource");
                    final int indexContainer = cursor.getColumnIndexOrThrow("container");
                    final int indexItemType = cursor.getColumnIndexOrThrow("itemType");
                    // Columns that are never read are still looked up, so a table lacking
                    // appWidgetId, spanX or spanY throws here and the database is reset.
                    cursor.getColumnIndexOrThrow("appWidgetId");
                    final int indexScreen = cursor.getColumnIndexOrThrow("screen");
                    final int indexSpatialIndex = cursor.getColumnIndexOrThrow("spatialIndex");
                    cursor.getColumnIndexOrThrow("spanX");
                    cursor.getColumnIndexOrThrow("spanY");

                    while (cursor.moveToNext()) {
                        // Each row has its own try, so an exception in one row is logged and
                        // loading continues with the next row.
                        try {
                            int container;
                            // Rows on screens above 30 are skipped but left in the database;
                            // screen 30 itself is still accepted.
                            if (cursor.getInt(indexScreen) > 30) {
                                Log.w(TAG, "screen > SCREEN_MAX:30 skip");
                                continue;
                            }

                            int itemType = cursor.getInt(indexItemType);

                            if (itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION
                                    || itemType == LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT) {

                                String intentString;
                                intentString = cursor.getString(indexIntent);
                                try {
                                    // A malformed intent string skips the row without deleting it.
                                    intent = Intent.parseUri(intentString, 0);
                                } catch (URISyntaxException e) {
                                    continue;
                                }
                                // Application rows are resolved through the package manager and
                                // the label cache; shortcut rows build their icon from the icon
                                // type, package, resource and bitmap columns.
                                if (itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION) {
                                    shortcutInfo = mModel.getShortcutInfo(packageManager, intent, context, cursor, indexIcon,
                                            indexTitle, mLabelCache);
                                } else {
                                    shortcutInfo = mModel.getShortcutInfo(cursor, context,
                                            indexIconType, indexIconPackage,
                                            indexIconResource, indexIcon, indexTitle);
                                    // A shortcut whose intent is MAIN with the LAUNCHER category
                                    // gets the new-task and reset-task-if-needed flags, so it
                                    // opens like an app launch.
                                    if (intent.getAction() != null &&
                                            intent.getCategories() != null &&
                                            intent.getAction().equals(Intent.ACTION_MAIN) &&
                                            intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                    }
                                }

                                if (null != shortcutInfo) {
                                    shortcutInfo.intent = intent;
                                    shortcutInfo.id = cursor.getLong(indexId);
                                    // The container is kept in a local as well, because the switch
                                    // below routes the item by it.
                                    shortcutInfo.container = container = cursor.getInt(indexContainer);
                                    shortcutInfo.screen = cursor.getInt(indexScreen);
                                    shortcutInfo.spatialIndex = cursor.getInt(indexSpatialIndex);

                                    // Whitelisted packages skip the installed-package check and
                                    // are flagged so that deleting them triggers an uninstall. Any
                                    // other item whose package is missing is deleted from the
                                    // database.
                                    if (isInWhiteList(shortcutInfo)) {
                                        shortcutInfo.deleteTriggerUninstall = true;
                                    } else if(!checkItemPackageExists(shortcutInfo)) {
                                        LauncherModel.deleteItemFromDatabase(mContext, shortcutInfo);
                                        continue;
                                    }

                                    // Duplicates are judged only against items accepted earlier in
                                    // this load. The first row with a given intent or component
                                    // wins, and later rows are deleted.
                                    if (checkItemDuplicate(bgItemsIdMap, shortcutInfo)) {
                                        LauncherModel.deleteItemFromDatabase(mContext, shortcutInfo);
                                        continue;
                                    }
                                    // Placement runs last because success claims the grid cell. A
                                    // rejected item must never hold a cell. Items in a folder
                                    // container always pass.
                                    if (!checkItemPlacement(occupied, shortcutInfo)) {
                                        LauncherModel.deleteItemFromDatabase(mContext, shortcutInfo);
                                        continue;
                                    }

                                    switch (container) {
                                        case LauncherSettings.Favorites.CONTAINER_DESKTOP:
                                        case LauncherSettings.Favorites.CONTAINER_HOTSEAT:
                                            bgWorkspaceItem.add(shortcutInfo);
                                            break;
                                        default:
                                            // Any other container is the id of a folder; create it if missing
                                            FolderInfo folderInfo = mModel.findOrMakeFolder(bgFolders, container);
                                            folderInfo.add(shortcutInfo);
                                            break;
                                    }

                                    // Registering the item here makes later duplicate checks see
                                    // it.
                                    bgItemsIdMap.put(shortcutInfo.id, shortcutInfo);

                                    // The icon is queued with the bytes stored in the row, for
                                    // comparison against the current icon.
                                    mModel.queueIconToBeChecked(bgDbIconCache, shortcutInfo, cursor,
                                            indexIcon);

                                } else {
                                    // Failed to load the shortcut; delete its row.
                                    long id = cursor.getLong(indexId);
                                    Log.e(TAG, "Error loading shortcut " + id + ", removing it");
                                    LauncherModel.ContentResolverHelper.delete(context,
                                            LauncherSettings.Favorites.getContentUri(id, false), null, null);
                                }

                            } else if (itemType == LauncherSettings.Favorites.ITEM_TYPE_FOLDER) {
                                // Shortcut rows for this folder may be read before or after this
                                // row; both paths reach the folder through findOrMakeFolder with
                                // the same id.
                                final long id = cursor.getLong(indexId);
                                final FolderInfo folderInfo = mModel.findOrMakeFolder(bgFolders, id);

                                folderInfo.title = cursor.getString(indexTitle);
                                folderInfo.id = id;
                                folderInfo.container = container = cursor.getInt(indexContainer);
                                folderInfo.screen = cursor.getInt(indexScreen);
                                folderInfo.spatialIndex = cursor.getInt(indexSpatialIndex);

                                // A folder that fails placement is left out of the workspace and
                                // both maps, but stays in the database. A folder whose container
                                // is neither desktop nor hotseat still passes and is registered in
                                // the maps, but is never added to the workspace list.
                                if (checkItemPlacement(occupied, folderInfo)) {
                                    switch (container) {
                                        case LauncherSettings.Favorites.CONTAINER_DESKTOP:
                                        case LauncherSettings.Favorites.CONTAINER_HOTSEAT:
                                            bgWorkspaceItem.add(folderInfo);
                                            break;
                                    }

                                    bgItemsIdMap.put(folderInfo.id, folderInfo);
                                    bgFolders.put(folderInfo.id, folderInfo);
                                }
                            } else if (itemType == LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET) {
                                // Widget rows are ignored and kept in the database.
                                Log.w(TAG, "ITEM_TYPE_APPWIDGET is not support now");
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "Desktop items loading interrupted:", e);
                        }
                    }
                } finally {
                    // The cursor is closed before the outer catch runs, whether the loop finished
                    // or threw.
                    if (cursor != null)
                        cursor.close();
                }
            } catch (Exception e) {
                // Only failures outside the per-row try reach here, such as the query, a column
                // lookup or cursor movement; they reset the whole database.
                Log.w(TAG, "load uri :", e);
                mApp.getLauncherProvider().resetDB();
            }
        } catch (Throwable e) {
            // Loading failures are logged; the workspace stays as loaded so far
            Log.w(TAG, "load provider :", e);
        }
    }

    /**
     * Membership is decided by package name alone, so every shortcut of a whitelisted package is
     * treated alike.
     */
    private boolean isInWhiteList(ShortcutInfo shortcutInfo) {
        return WhiteList.SET_PACKAGENAME.contains(shortcutInfo.getPackageName());

    }
}
