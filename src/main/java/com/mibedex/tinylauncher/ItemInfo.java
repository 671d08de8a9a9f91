package com.mibedex.tinylauncher;

import android.content.ContentValues;

/**
 * An item of the home screen: an application, a shortcut or a folder.
 */
class ItemInfo {
    /**
     * Marks an id or container that has not been assigned yet.
     */
    static final int NO_ID = -1;

    long id = NO_ID;
    int itemType;
    /**
     * CONTAINER_DESKTOP, CONTAINER_HOTSEAT, or the id of the folder that holds the item.
     */
    long container = NO_ID;
    /**
     * The screen on the desktop; in the hotseat, the slot.
     */
    int screen = -1;
    /**
     * The cell index on the screen (cellY * cellCountX + cellX), or the hotseat slot.
     */
    int spatialIndex;

    /**
     * Writes only type and place, and subclasses add their columns after calling this. The id is
     * not written, so the provider's insert assigns the next one.
     */
    void onAddToDatabase(ContentValues values) {
        values.put(LauncherSettings.Favorites.ITEM_TYPE, itemType);
        values.put(LauncherSettings.Favorites.CONTAINER, container);
        values.put(LauncherSettings.Favorites.SCREEN, screen);
        values.put(LauncherSettings.Favorites.SPATIAL_INDEX, spatialIndex);
    }
}
