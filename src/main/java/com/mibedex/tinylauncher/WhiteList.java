package com.mibedex.tinylauncher;

import java.util.HashSet;

public class WhiteList {
    /**
     * Package names placed in SET_PACKAGENAME.
     */
    static final Object[] ALL_PACKAGENAME = { "com.android.stk" };
    static HashSet<String> SET_PACKAGENAME = new HashSet<String>();
    static {
        for(Object packageName : ALL_PACKAGENAME) {
            SET_PACKAGENAME.add((String)packageName);
        }

    }
}
