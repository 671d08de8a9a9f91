/*
 * A folder item whose type is fixed to ITEM_TYPE_FOLDER when it is made; it keeps its shortcuts in
 * the order they were added, and only its title joins the base columns when saved.
 */
package com.mibedex.tinylauncher;

import android.content.ContentValues;

import java.util.ArrayList;

/**
 * A folder on the home screen and the shortcuts in it.
 */
class FolderInfo extends ItemInfo {
    CharSequence title;
    ArrayList<ShortcutInfo> contents = new ArrayList<ShortcutInfo>();

    FolderInfo() {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_FOLDER;
    }

    void add(ShortcutInfo item) {
        contents.add(item);
    }

    @Override
    void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put(LauncherSettings.Favorites.TITLE, title != null ? title.toString() : null);
    }
}
