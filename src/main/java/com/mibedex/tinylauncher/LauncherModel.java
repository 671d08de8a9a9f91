package com.mibedex.tinylauncher;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the home screen's grid sizes, the workspace that the last load filled, and the helpers
 * the loaders use to read and write items.
 */
public class LauncherModel {
    /**
     * Static so the getters answer without a model; each new LauncherModel overwrites them from
     * resources.
     */
    private static int sCellCountX;
    private static int sCellCountY;
    private static int sHotseatX;

    /**
     * The workspace: occupied is indexed [screen][spatialIndex], and row 30 holds the hotseat.
     */
    ItemInfo[][] mOccupied;
    ArrayList<ItemInfo> mWorkspaceItems;
    HashMap<Long, FolderInfo> mFolders;
    HashMap<Long, ItemInfo> mItemsIdMap;
    HashMap<Object, byte[]> mDbIconCache;

    LauncherModel(Context context) {
        final Resources res = context.getResources();
        sCellCountX = res.getInteger(R.integer.cell_count_x);
        sCellCountY = res.getInteger(R.integer.cell_count_y);
        sHotseatX = res.getInteger(R.integer.hotseat_cell_count);
    }

    /**
     * Fills the workspace anew. Until another launcher's layout has been imported, the stock
     * launcher's and then the Samsung launcher's are tried; when neither is imported now, this
     * launcher's own rows are loaded.
     */
    void loadWorkspace(LauncherApplication app) {
        // Rows 0 to 29 are desktop screens and row 30 is the hotseat. With 4 by 4 cells, cellX 2,
        // cellY 1 is index 1*4+2 = 6.
        mOccupied = new ItemInfo[31][sCellCountX * sCellCountY];
        // New collections on every load, so a second load never sees items from the first.
        mWorkspaceItems = new ArrayList<ItemInfo>();
        mFolders = new HashMap<Long, FolderInfo>();
        mItemsIdMap = new HashMap<Long, ItemInfo>();
        mDbIconCache = new HashMap<Object, byte[]>();
        // Shared by every loader of this load, so each component's label is looked up once.
        final HashMap<Object, CharSequence> labelCache = new HashMap<Object, CharSequence>();

        final LauncherProvider provider = app.getLauncherProvider();
        // Once the flag is set, every later start loads only this launcher's own rows.
        if (!provider.isImportedOtherLauncherProvider()) {
            load(new StockLauncherProviderLoader(app, app, labelCache));
            // Checked again because a successful stock import sets the flag, and only one layout
            // is ever imported.
            if (!provider.isImportedOtherLauncherProvider()) {
                load(new SamsungLauncherProviderLoader(app, app, labelCache));
            }
            // An import has just filled the workspace from its rows, so the own loader does not
            // run on top of it.
            if (provider.isImportedOtherLauncherProvider()) {
                return;
            }
        }
        // Also reached when nothing was imported, for example when no other launcher is installed.
        load(new JideLauncherProviderLoader(app, app, labelCache));
    }

    private void load(ProviderLoader loader) {
        loader.loadProvider(mOccupied, mWorkspaceItems, mFolders, mItemsIdMap, mDbIconCache);
    }

    static int getCellCountX() {
        return sCellCountX;
    }

    static int getCellCountY() {
        return sCellCountY;
    }

    static int getHotseatX() {
        return sHotseatX;
    }

    /**
     * The hotseat is one row.
     */
    static int getHotseatY() {
        return 1;
    }

    /**
     * The folder at that place, or null. In the hotseat the place is the slot (spatialIndex) alone.
     */
    static FolderInfo findFolder(HashMap<Long, FolderInfo> folders, int container, int screen,
                                 int spatialIndex) {
        for (FolderInfo folder : folders.values()) {
            // The first match in HashMap order wins, so with two folders at one place either may
            // be returned.
            if (folder.container == container && folder.spatialIndex == spatialIndex
                    && (container == LauncherSettings.Favorites.CONTAINER_HOTSEAT
                    || folder.screen == screen)) {
                return folder;
            }
        }
        return null;
    }

    /**
     * The folder with that id; a new one is made and put into folders under that id if none is
     * there yet.
     */
    FolderInfo findOrMakeFolder(HashMap<Long, FolderInfo> folders, long id) {
        // A caller can meet a folder's contents before the folder's own row and still get one
        // object per id.
        FolderInfo folderInfo = folders.get(id);
        if (folderInfo == null) {
            folderInfo = new FolderInfo();
            folderInfo.id = id;
            folders.put(id, folderInfo);
        }
        return folderInfo;
    }

    /**
     * An application row. Null when the intent names no component. The title is the activity's
     * label, or the row's title when the activity doesn't resolve.
     */
    ShortcutInfo getShortcutInfo(PackageManager manager, Intent intent, Context context, Cursor c,
                                 int iconIndex, int titleIndex,
                                 HashMap<Object, CharSequence> labelCache) {
        final ComponentName componentName = intent.getComponent();
        // With no component there is nothing to resolve or label, so no item is made.
        if (componentName == null) {
            return null;
        }
        final ShortcutInfo info = new ShortcutInfo();
        info.itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;

        // Null when no installed activity matches, for example after the package was removed.
        final ResolveInfo resolveInfo = manager.resolveActivity(intent, 0);
        if (resolveInfo != null) {
            // Cached by component, so rows for the same activity load the label once per load.
            info.title = labelCache.get(componentName);
            if (info.title == null) {
                info.title = resolveInfo.activityInfo.loadLabel(manager);
                labelCache.put(componentName, info.title);
            }
        } else {
            // Falls back to the stored title, which may itself be null.
            info.title = c.getString(titleIndex);
        }
        return info;
    }

    /**
     * A shortcut row, with its title and icon data.
     */
    ShortcutInfo getShortcutInfo(Cursor c, Context context, int iconTypeIndex,
                                 int iconPackageIndex, int iconResourceIndex, int iconIndex,
                                 int titleIndex) {
        // The intent is not read here.
        final ShortcutInfo info = new ShortcutInfo();
        info.itemType = LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT;
        info.title = c.getString(titleIndex);
        info.iconType = c.getInt(iconTypeIndex);
        info.iconPackage = c.getString(iconPackageIndex);
        info.iconResource = c.getString(iconResourceIndex);
        info.icon = c.getBlob(iconIndex);
        return info;
    }

    /**
     * Keeps the row's icon bytes under the item.
     */
    void queueIconToBeChecked(HashMap<Object, byte[]> cache, ShortcutInfo info, Cursor c,
                              int iconIndex) {
        // Keyed by the item object, which does not override equals, so two items with equal ids
        // keep separate entries. A null blob is stored as null.
        cache.put(info, c.getBlob(iconIndex));
    }

    static void deleteItemFromDatabase(Context context, ItemInfo item) {
        // notify is false in this URI, so observers of the row are not told.
        ContentResolverHelper.delete(context,
                LauncherSettings.Favorites.getContentUri(item.id, false), null, null);
    }

    /**
     * Hands each call on to the context's ContentResolver.
     */
    static class ContentResolverHelper {
        static Cursor query(Context context, Uri uri, String[] projection, String selection,
                            String[] selectionArgs, String sortOrder) {
            // The caller must close the cursor, which may be null.
            return context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    sortOrder);
        }

        static Uri insert(Context context, Uri uri, ContentValues values) {
            // Null when the provider rejects the row; LauncherProvider returns null when its
            // insert fails.
            return context.getContentResolver().insert(uri, values);
        }

        static int delete(Context context, Uri uri, String where, String[] selectionArgs) {
            return context.getContentResolver().delete(uri, where, selectionArgs);
        }
    }
}
