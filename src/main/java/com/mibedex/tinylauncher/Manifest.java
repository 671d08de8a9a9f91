package com.mibedex.tinylauncher;

/**
 * Runtime permission names. INSTALL_SHORTCUT uses the com.android.launcher prefix; the others use
 * this package's prefix. These strings must match the declarations and any callers exactly.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Allows an application to install a shortcut in Launcher.
         */
        public static final String INSTALL_SHORTCUT
                = "com.android.launcher.permission.INSTALL_SHORTCUT";

        /**
         * Permission to read the launcher settings.
         */
        public static final String READ_SETTINGS = "com.mibedex.tinylauncher.permission.READ_SETTINGS";

        /**
         * Permission to write the launcher settings.
         */
        public static final String WRITE_SETTINGS = "com.mibedex.tinylauncher.permission.WRITE_SETTINGS";

        /**
         * Permission to preload the workspace for the launcher.
         */
        public static final String PRELOAD_WORKSPACE = "com.mibedex.tinylauncher.permission.PRELOAD_WORKSPACE";
    }

}
