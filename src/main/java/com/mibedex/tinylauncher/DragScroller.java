/*
 * Contract for scrolling pages sideways while a drag enters or leaves a scroll area.
 */
package com.mibedex.tinylauncher;

public interface DragScroller {
    boolean onEnterScrollArea(int x, int y, int direction);
    boolean onExitScrollArea();
    void scrollLeft();
    void scrollRight();
}
