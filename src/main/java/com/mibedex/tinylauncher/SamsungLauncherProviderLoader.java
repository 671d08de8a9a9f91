/*
 * Imports home-screen items from another launcher's content provider into this launcher's own
 * favorites database. loadProvider reads every row of CONTENT_URI, then backs up and resets the
 * local provider. It turns each application or shortcut row into a ShortcutInfo, places it by
 * container and cell, and records accepted items in the collections the caller passes in. Once the
 * cursor is closed, every entry in bgItemsIdMap is inserted into Favorites.CONTENT_URI and the
 * import flag is set. Folder and widget rows are only logged.
 */
package com.mibedex.tinylauncher;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

public class SamsungLauncherProviderLoader extends  ProviderLoader  {
    private static final String TAG = "SamsungLauncherProviderLoader";

    public SamsungLauncherProviderLoader(Context context,
            LauncherApplication app, HashMap<Object, CharSequence> labelCache) {
        super(context, app, labelCache);
    }

    /**
     * The provider that this loader reads.
     */
    public static final Uri CONTENT_URI = LauncherSettings.Favorites.CONTENT_URI_SAMSUNG_LAUNCHER;

    /**
     * Fills the caller's collections in place: occupied is the grid that checkItemPlacement and
     * putInFolder consult, bgWorkspaceItem takes top-level items, and bgItemsIdMap keys every
     * accepted item by id. Nothing is returned, and errors are only logged.
     */
    @Override
    public void loadProvider(ItemInfo[][] occupied,
            ArrayList<ItemInfo> bgWorkspaceItem,
            HashMap<Long, FolderInfo> bgFolders,
            HashMap<Long, ItemInfo> bgItemsIdMap,
            HashMap<Object, byte[]> bgDbIconCache) {
        Context context = mContext;
        final PackageManager manager = context.getPackageManager();
        LauncherApplication app = (LauncherApplication)context.getApplicationContext();

        try {
        String selection = null;
        final String[] selectionArgs = null;
        // Null projection, selection, arguments and sort order ask for every column of every row,
        // in whatever order the source provider gives.
        final Cursor c = LauncherModel.ContentResolverHelper.query(mContext,CONTENT_URI,null, selection, selectionArgs,
                null);

        try {
            // The column lookups come before the backup and reset, so a source without one of
            // these columns throws here and leaves the local database unreset. The finally block
            // still runs its inserts and still sets the import flag.
            final int idIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites._ID);
            final int intentIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.INTENT);
            final int titleIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.TITLE);
            final int iconTypeIndex = c.getColumnIndexOrThrow(
                    LauncherSettings.Favorites.ICON_TYPE);
            final int iconIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.ICON);
            final int iconPackageIndex = c.getColumnIndexOrThrow(
                    LauncherSettings.Favorites.ICON_PACKAGE);
            final int iconResourceIndex = c.getColumnIndexOrThrow(
                    LauncherSettings.Favorites.ICON_RESOURCE);
            final int containerIndex = c.getColumnIndexOrThrow(
                    LauncherSettings.Favorites.CONTAINER);
            final int itemTypeIndex = c.getColumnIndexOrThrow(
                    LauncherSettings.Favorites.ITEM_TYPE);
            final int appWidgetIdIndex = c.getColumnIndexOrThrow(
                    LauncherSettings.Favorites.APPWIDGET_ID);
            final int screenIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.SCREEN);
            final int cellXIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.CELLX);
            final int cellYIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.CELLY);
            final int spanXIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.SPANX);
            final int spanYIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.SPANY);

            ShortcutInfo info;
            String intentDescription;
            int container;
            long id;
            Intent intent;

            // The backup runs before the reset, so whatever it saves is taken before resetDB runs.
            backupJideProvider();
            mApp.getLauncherProvider().resetDB();
            while (c.moveToNext()) {
                try {
                    int itemType = c.getInt(itemTypeIndex);
                    id = c.getLong(idIndex);
                    // Runs for every row, before the type is checked, so ids from rows that are
                    // skipped later still count toward the maximum.
                    app.getLauncherProvider().updateMaxId(id);
                    switch (itemType) {
                    case LauncherSettings.Favorites.ITEM_TYPE_APPLICATION:
                    case LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT:
                        intentDescription = c.getString(intentIndex);
                        try {
                            intent = Intent.parseUri(intentDescription, 0);
                        } catch (URISyntaxException e) {
                            // A row whose intent string cannot be parsed is dropped without a log
                            // entry.
                            break;
                        }

                        // Application rows are resolved through the PackageManager and the shared
                        // label cache. Shortcut rows take their title and icon from the cursor's
                        // icon type, package, resource and blob columns.
                        if (itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION) {
                            info = mModel.getShortcutInfo(manager, intent, context, c, iconIndex,
                                    titleIndex, mLabelCache);
                        } else {
                            info = mModel.getShortcutInfo(c, context, iconTypeIndex,
                                    iconPackageIndex, iconResourceIndex, iconIndex,
                                    titleIndex);

                            // App shortcuts that used to be automatically added to Launcher
                            // didn't always have the correct intent flags set, so do that
                            // here
                            if (intent.getAction() != null &&
                                intent.getCategories() != null &&
                                intent.getAction().equals(Intent.ACTION_MAIN) &&
                                intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)){
                                // Only intents that have both ACTION_MAIN and CATEGORY_LAUNCHER
                                // get these flags. Other shortcut intents keep their flags as
                                // stored.
                                intent.addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            }
                        }

		       if (info != null) {
                          int cellX = c.getInt(cellXIndex);
                          int cellY = c.getInt(cellYIndex);
                          int screen = c.getInt(screenIndex);
                          info.intent = intent;
                          info.id = id;
    			  container = c.getInt(containerIndex);
    			  info.container = container;
                          info.screen = screen;
  			  // Convert container into grid coordinate
    			  switch (container) {
                          case LauncherSettings.Favorites.CONTAINER_DESKTOP:
                          // Row-major cell index on the desktop grid. For example, with 4 columns,
                          // cellX 2 and cellY 3 give 3 * 4 + 2 = 14.
                          info.spatialIndex = cellY * LauncherModel.getCellCountX() + cellX;
                          break;
                          case LauncherSettings.Favorites.CONTAINER_HOTSEAT:
		          // For hotseat rows the screen column holds the slot position, so it serves
		          // directly as the index.
		          info.spatialIndex = screen;
                          break;
                          default:
                          // Any other container, such as a folder id, skips the row entirely: the
                          // continue moves the while loop to the next row, so the item is neither
                          // stored nor logged.
                          continue;
                          }

                          // Three kinds of item are dropped: those in this launcher's own package,
                          // those whose package fails checkItemPackageExists, and those that
                          // checkItemDuplicate finds already in bgItemsIdMap.
                          if (!mApp.getApplicationInfo().packageName.equals(info.getPackageName())) {
                            if (!checkItemPackageExists(info))
                               continue;
  		            else {
                               if (checkItemDuplicate(bgItemsIdMap,info)) {
                                   // Skip duplicates
                                   continue;
                               }
                            }
                          } else {
                            continue;
                          }

		          // The out-of-range test uses the raw source screen and cell values. putInFolder
		          // may change info.container, which is what the later container comparison
		          // detects.
		          if (isOutOfRange(container, screen, cellX, cellY))
			      putInFolder(info,bgFolders,occupied,bgWorkspaceItem,bgItemsIdMap);

                          // An item that cannot be placed is dropped, even when putInFolder has
                          // just handled it.
                          if (!checkItemPlacement(occupied, info))
     			    continue;
  
                          // An item that putInFolder moved into a folder is in that folder already.
                          if (info.container == container)
                              bgWorkspaceItem.add(info);
                          // Folder-bound items are recorded here too, so the final insert loop
                          // writes them along with top-level items.
                          bgItemsIdMap.put(info.id,info);
                          mModel.queueIconToBeChecked(bgDbIconCache, info, c, iconIndex);
                        } 
                        else {
                            // Failed to load the shortcut
                            id = c.getLong(idIndex);
                            // Reads the same id again only for the error log.
                            Log.e(TAG, "SamsungLauncher Error loading shortcut " + id + ".");
                        }
                        break;

                    case LauncherSettings.Favorites.ITEM_TYPE_FOLDER:
                    Log.w(TAG, "SamsungLauncher : ITEM_TYPE_FOLDER is not support now");
                        break;

                    case LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET:
                        Log.w(TAG, "SamsungLauncher : ITEM_TYPE_APPWIDGET is not support now");
                        break;
                    }
                } catch (Exception e) {
                   // A failure in one row is logged and the loop moves on to the next row.
                   Log.w(TAG, "SamsungLauncher : Desktop items loading interrupted:", e);
                 }
            }
        } finally {
            c.close();
            for (ItemInfo info : bgItemsIdMap.values()) {
                 ContentValues values = new ContentValues();
                 info.onAddToDatabase(values);
                 // The source row's id is written explicitly, so imported items keep their
                 // original ids.
                 values.put(LauncherSettings.Favorites._ID,info.id);
                 LauncherModel.ContentResolverHelper.insert(context,LauncherSettings.Favorites.CONTENT_URI,values);
            }
            // Because it sits in finally, the flag is set even when loading stopped partway.
            mApp.getLauncherProvider().setFlagToImportedOtherLauncherProvider();
        }
        } catch (Exception e) {
            Log.w(TAG, "load uri :", e);
        }
    }
}
