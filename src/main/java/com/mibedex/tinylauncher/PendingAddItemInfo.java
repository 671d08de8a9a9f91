package com.mibedex.tinylauncher;

import android.content.ComponentName;

/**
 * Represents an item in the launcher which does not exist yet but will be added in the future.
 */
class PendingAddItemInfo extends ItemInfo {
    /**
     * Component of the item to be created once it is added.
     */
    ComponentName componentName;
}
