package com.mibedex.tinylauncher;

import android.content.Intent;

/**
 * An application of the all-apps list.
 */
class ApplicationInfo extends ItemInfo {
    /**
     * Not written by onAddToDatabase, which this class inherits unchanged from ItemInfo.
     */
    Intent intent;
}
