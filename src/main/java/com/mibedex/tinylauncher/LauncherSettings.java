/*
 * Names shared by the provider, the model and the importers: column names, item-type and container
 * codes, and the URIs of this launcher's table and of the two other launchers' tables it reads.
 */
package com.mibedex.tinylauncher;

import android.net.Uri;

/**
 * The columns, values and URIs of the favorites tables: this launcher's own and the ones it
 * imports from.
 */
class LauncherSettings {
    static final class Favorites {
        static final String _ID = "_id";
        static final String INTENT = "intent";
        static final String TITLE = "title";
        static final String ICON_TYPE = "iconType";
        static final String ICON = "icon";
        static final String ICON_PACKAGE = "iconPackage";
        static final String ICON_RESOURCE = "iconResource";
        static final String CONTAINER = "container";
        static final String ITEM_TYPE = "itemType";
        static final String APPWIDGET_ID = "appWidgetId";
        static final String SCREEN = "screen";
        /**
         * cellX and cellY appear only in the imported tables; this launcher's table keeps
         * spatialIndex instead, so cellX 2 and cellY 1 on a grid four cells wide give 1 * 4 + 2 =
         * 6.
         */
        static final String CELLX = "cellX";
        static final String CELLY = "cellY";
        static final String SPANX = "spanX";
        static final String SPANY = "spanY";
        /**
         * This launcher's own place of an item: the cell index on its screen, or its hotseat slot.
         */
        static final String SPATIAL_INDEX = "spatialIndex";

        static final int ITEM_TYPE_APPLICATION = 0;
        static final int ITEM_TYPE_SHORTCUT = 1;
        static final int ITEM_TYPE_FOLDER = 2;
        static final int ITEM_TYPE_APPWIDGET = 4;

        /**
         * Container codes are negative, so a container that is not one of them is a folder's _id.
         */
        static final int CONTAINER_DESKTOP = -100;
        static final int CONTAINER_HOTSEAT = -101;

        static final String AUTHORITY = "com.mibedex.tinylauncher.settings";
        static final String TABLE_FAVORITES = "favorites";
        static final String PARAMETER_NOTIFY = "notify";

        /**
         * The URI carries notify=true, so inserts, updates and deletes made through it announce
         * their changes.
         */
        static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
                + TABLE_FAVORITES + "?" + PARAMETER_NOTIFY + "=true");

        static final Uri CONTENT_URI_STOCK_LAUNCHER =
                Uri.parse("content://com.android.launcher2.settings/favorites?notify=true");

        static final Uri CONTENT_URI_SAMSUNG_LAUNCHER =
                Uri.parse("content://com.sec.android.app.launcher.settings/favorites?notify=true");

        /**
         * The URI of one row.
         */
        static Uri getContentUri(long id, boolean notify) {
            // For id 7 and false, the path is favorites/7 and the query is notify=false; the two
            // path segments make the provider select _id = 7 without announcing the change.
            return Uri.parse("content://" + AUTHORITY + "/" + TABLE_FAVORITES + "/" + id + "?"
                    + PARAMETER_NOTIFY + "=" + notify);
        }
    }
}
