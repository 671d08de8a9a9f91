/*
 * Imports home-screen items from another launcher's content provider into this launcher's
 * favorites database, with handling for folders and for a hotseat that reserves an all-apps slot.
 * loadProvider queries CONTENT_URI, backs up and resets the local provider, and walks the rows in
 * order. Shortcut rows are placed on the desktop, on the hotseat or in a parent folder found or
 * made by id. Folder rows claim any placeholder folder already sitting at their position and take
 * over the item that occupies their cell. When the cursor closes, every entry in bgItemsIdMap is
 * inserted into Favorites.CONTENT_URI and the import flag is set.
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

// Import default configuration from other stock launcher
public class StockLauncherProviderLoader extends ProviderLoader  {
    private static final String TAG = "StockLauncherProviderLoader";

    public StockLauncherProviderLoader(Context context,
            LauncherApplication app, HashMap<Object, CharSequence> labelCache) {
        super(context, app, labelCache);
    }

    /**
     * The provider that this loader reads.
     */
    public static final Uri CONTENT_URI = LauncherSettings.Favorites.CONTENT_URI_STOCK_LAUNCHER;

    /**
     * Mutates the caller's occupied grid, workspace list, folder map, id map and icon cache in
     * place. The grid is indexed as occupied[row][spatialIndex], where the row is the screen for
     * desktop items and 30 for hotseat items.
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

        // Hotseat slot index of the all-apps button. Source positions above it shift down by one
        // when imported.
        int allApps = mContext.getResources().getInteger(R.integer.hotseat_all_apps_index);
        try {
        String selection = null;
        final String[] selectionArgs = null;
        final Cursor c = LauncherModel.ContentResolverHelper.query(mContext,CONTENT_URI,null,selection, selectionArgs,
                null);

        try {
            // These lookups throw before backupJideProvider and resetDB run, so a source without
            // one of these columns leaves the database unreset. The finally block still runs its
            // inserts and sets the import flag.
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
            int container, spatialIndex;
            long id;
            Intent intent;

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
                            // A row whose intent cannot be parsed is dropped without logging.
                            break;
                        }

                        // Application rows resolve their title through the PackageManager and the
                        // label cache. Shortcut rows read their icon fields from the cursor.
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
          		  case LauncherSettings.Favorites.CONTAINER_HOTSEAT:
		        	// Example with allApps equal to 2: source slot 3 becomes spatialIndex 2 and
		        	// screen 2, while slot 2 stays 2. The local screen variable keeps the raw
		        	// value 3, and isOutOfRange receives that raw value.
		        	if (screen > allApps) {
		          		info.spatialIndex = screen -1;
                                        info.screen = screen -1;
                                } else {
                                        info.spatialIndex = screen;
                                }
				break;
          		  case LauncherSettings.Favorites.CONTAINER_DESKTOP:
		        	info.spatialIndex = cellY * LauncherModel.getCellCountX() + cellX;
                                break;
			  default:
                                // Items inside folders get index 0 here. Unlike a desktop or
                                // hotseat item, a folder item is not skipped: it is attached to
                                // its folder further down.
                                info.spatialIndex = 0;
    			  }

                          // Three kinds of item are dropped: those in this launcher's own package,
                          // uninstalled packages, and duplicates already present in bgItemsIdMap.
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
		          if (isOutOfRange(container, screen, cellX, cellY))
			      putInFolder(info,bgFolders,occupied,bgWorkspaceItem,bgItemsIdMap);
                         // When the target cell is taken, the item goes into a folder through
                         // putInFolder instead of being dropped.
                         if (!checkItemPlacement(occupied, info))
			    // No Place to hold application
                            putInFolder(info,bgFolders,occupied,bgWorkspaceItem,bgItemsIdMap);
			// An item that putInFolder moved into a folder is in that folder already.
			if (info.container == container)
			switch (container) {
			case LauncherSettings.Favorites.CONTAINER_HOTSEAT:
            		case LauncherSettings.Favorites.CONTAINER_DESKTOP: {
                          bgWorkspaceItem.add(info);
			  break;
			}
			default: {
    			       // The parent folder is looked up by its id, which is the container value,
    			       // and is created if absent. A child row can therefore come before its
    			       // folder row, and the folder row later fills in the same object.
    			       FolderInfo folderInfo = mModel.findOrMakeFolder(bgFolders, container);
			       folderInfo.add(info);
			  }
			
			}
                          // Every accepted item is recorded by id, including items inside folders,
                          // so the final loop writes all of them.
                          bgItemsIdMap.put(info.id,info);
                          mModel.queueIconToBeChecked(bgDbIconCache, info, c, iconIndex);
                        } 
                        else {
                            // Failed to load the shortcut
                            id = c.getLong(idIndex);
                            // Reads the same id again only for the log message.
                            Log.e(TAG, "StockLauncher Error loading shortcut " + id + ".");
                        }
                        break;

                    case LauncherSettings.Favorites.ITEM_TYPE_FOLDER:
                        container = c.getInt(containerIndex);
                        int screen = c.getInt(screenIndex);
                        spatialIndex = 0;
                        // Row and size keep -1 and 0 for any container other than desktop and
                        // hotseat.
                        int row= -1;
                        int size =0;
                        int cellX = c.getInt(cellXIndex);
                        int cellY = c.getInt(cellYIndex);
                        switch (container) {
                        case LauncherSettings.Favorites.CONTAINER_DESKTOP:
                            // Desktop example: with a 4 x 5 grid, cellX 1 and cellY 2 give index
                            // 9, and size is 20.
                            spatialIndex = cellX + cellY*mModel.getCellCountX();
                            row = screen;
                            size = mModel.getCellCountX()*mModel.getCellCountY();
                            break;
                        case LauncherSettings.Favorites.CONTAINER_HOTSEAT:
                            // Positions past the all apps button shift down by one
                            if (screen > allApps)
                                screen--;
                            spatialIndex = screen;
                            row = 30;
                            size = mModel.getHotseatX();
                            break;
                        }
                        // An out-of-range folder is moved to the last cell: index 19 on a 4 x 5
                        // desktop, or hotseat width minus one.
                        if (isOutOfRange( container, screen, cellX, cellY))
                            spatialIndex = size -1;

                        // May return a folder that earlier child rows already created under this
                        // id, with those children inside.
                        FolderInfo folderInfo = mModel.findOrMakeFolder(bgFolders, id);
                        // A folder already sitting at this container, screen and index is treated
                        // as an orphan. Its contents move into this folder and are reparented to
                        // this folder's id.
                        FolderInfo orphanFolder = mModel.findFolder(bgFolders,container,screen,spatialIndex);
			if (orphanFolder != null) {
     			   for (ShortcutInfo s: orphanFolder.contents) {
			        // Update the orphan application parent
                                s.container = folderInfo.id;
				folderInfo.add(s);
                                Log.d(TAG, s.getPackageName());
                           }
		           // The orphan is removed from the id map, the workspace list and the folder map.
		           // Its grid cell is cleared so the new folder can take that spot.
		           bgItemsIdMap.remove(orphanFolder.id);
			   bgWorkspaceItem.remove(orphanFolder);
			   bgFolders.remove(orphanFolder.id);
                           occupied[row][spatialIndex] = null;
			}
                        folderInfo.title = c.getString(titleIndex);
                        folderInfo.id = id;
                        folderInfo.container = container;
                        // Hotseat folders store their slot as screen, matching the convention that
                        // hotseat shortcuts follow.
                        if (container == LauncherSettings.Favorites.CONTAINER_HOTSEAT)
                            folderInfo.screen = spatialIndex;
                        else
                            folderInfo.screen = screen;
                        folderInfo.spatialIndex = spatialIndex;
                        // When the cell is already taken, the occupant is taken off the workspace
                        // and appended to this folder. Its index equals the folder's size before
                        // the add, so a folder holding 2 items gives it index 2. The folder then
                        // takes the cell.
                        if (!checkItemPlacement(occupied, folderInfo)) {
                            // Overlapping info 
                            int folderRow = (folderInfo.container == LauncherSettings.Favorites.CONTAINER_HOTSEAT) ?30:folderInfo.screen;
                            ShortcutInfo previousInfo = (ShortcutInfo)occupied[folderRow][folderInfo.spatialIndex];
                            previousInfo.container = folderInfo.id;
                            previousInfo.spatialIndex = folderInfo.contents.size();
                            bgWorkspaceItem.remove(previousInfo);
                            folderInfo.add(previousInfo);
                            occupied[folderRow][folderInfo.spatialIndex] = folderInfo;
                        }

                        // Only desktop and hotseat folders join the workspace list. Folders in
                        // other containers are logged but still recorded in both maps below.
                        switch (container) {
                        case LauncherSettings.Favorites.CONTAINER_DESKTOP:
                        case LauncherSettings.Favorites.CONTAINER_HOTSEAT: {
                            bgWorkspaceItem.add(folderInfo);
                        }
                        break;
                        default: {
                            Log.w(TAG, "StockLauncher unknown container:" + container);
                        }
			}
                        bgItemsIdMap.put(folderInfo.id,folderInfo);
			bgFolders.put(folderInfo.id, folderInfo);
                        break;

                    case LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET:
                        Log.w(TAG, "StockLauncher : ITEM_TYPE_APPWIDGET is not support now");
                        break;
                    }
                } catch (Exception e) {
                   // A failure in one row is logged and the loop continues with the next row.
                   Log.w(TAG, "StockLauncher : Desktop items loading interrupted:", e);
                 }
            }
        } finally {
 	    c.close();
            for (ItemInfo info : bgItemsIdMap.values()) {
                 ContentValues values = new ContentValues();
                 info.onAddToDatabase(values);
                 // The source id is written explicitly, so imported items keep their original ids.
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
