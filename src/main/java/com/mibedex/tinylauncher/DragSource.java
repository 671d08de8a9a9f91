/*
 * Contract for a drag's origin: whether fling-to-delete is supported, and callbacks after a fling
 * delete or a drop finishes.
 */
package com.mibedex.tinylauncher;

import android.view.View;

public interface DragSource {
    boolean supportsFlingToDelete();

    void onFlingToDeleteCompleted();

    void onDropCompleted(View target, DropTarget.DragObject d, boolean success, boolean resultIsInHotseat);
}
