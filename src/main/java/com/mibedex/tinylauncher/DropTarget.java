package com.mibedex.tinylauncher;

/**
 * Something that a dragged item can be dropped on.
 */
public interface DropTarget {
    /**
     * What a drag carries to its target.
     */
    class DragObject {
    }
}
