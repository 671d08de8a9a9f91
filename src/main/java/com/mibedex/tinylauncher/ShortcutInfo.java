package com.mibedex.tinylauncher;

import android.content.ContentValues;
import android.content.Intent;

/**
 * An application or a shortcut on the home screen.
 */
class ShortcutInfo extends ItemInfo {
    CharSequence title;
    Intent intent;
    /**
     * Deleting the item uninstalls its package.
     */
    boolean deleteTriggerUninstall;

    int iconType;
    String iconPackage;
    String iconResource;
    byte[] icon;

    /**
     * The package of the intent's component, else the intent's package, else "".
     */
    String getPackageName() {
        // intent must be set before this is called. For a component such as com.example.calc/.Sum
        // the result is com.example.calc.
        if (intent.getComponent() != null) {
            return intent.getComponent().getPackageName();
        }
        return intent.getPackage() != null ? intent.getPackage() : "";
    }

    @Override
    void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        // Null fields are stored as SQL NULL. The intent is stored as its toUri(0) string, such as
        // #Intent;...;end.
        values.put(LauncherSettings.Favorites.TITLE, title != null ? title.toString() : null);
        values.put(LauncherSettings.Favorites.INTENT, intent != null ? intent.toUri(0) : null);
        values.put(LauncherSettings.Favorites.ICON_TYPE, iconType);
        values.put(LauncherSettings.Favorites.ICON_PACKAGE, iconPackage);
        values.put(LauncherSettings.Favorites.ICON_RESOURCE, iconResource);
        values.put(LauncherSettings.Favorites.ICON, icon);
    }
}
