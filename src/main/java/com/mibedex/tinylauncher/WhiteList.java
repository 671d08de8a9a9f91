/*
 * Holds a fixed set of package names, which the static initializer copies from ALL_PACKAGENAME
 * into SET_PACKAGENAME for constant-time lookups.
 */
package com.mibedex.tinylauncher;

import java.util.HashSet;

public class WhiteList {
    static final String[] ALL_PACKAGENAME = { "com.android.stk" };
    static HashSet<String> SET_PACKAGENAME = new HashSet<String>();
    static {
        for(String packageName : ALL_PACKAGENAME) {
            SET_PACKAGENAME.add(packageName);
        }

    }
}
