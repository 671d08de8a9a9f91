package com.mibedex.tinylauncher;

import android.view.View;

/**
 * provide methods to operate a "page" implements, in order to seperate actual layout
 * from a page.
 *
 */
interface Page {
    /**
     * Return the child(view) indexed by the input parameter.
     * @param index  index of the child
     * @return The view of the child
     */
    View getChildOnPageAt(int index);
    /**
     * Remove child(view) indexed by the input parameter.
     * @param index  index of the child
     */
    void removeViewOnPageAt(int index);
    /**
     * Remove all the children
     */
    void removeAllViewsOnPage();
    /**
     * Get the children count
     * @return children count
     */
    int getPageChildCount();
    /**
     * Find the index of the input view, return -1 if it doesn't exist in this page.
     * @param v A view.
     * @return The index of the view
     */
    int indexOfChildOnPage(View v);
}
