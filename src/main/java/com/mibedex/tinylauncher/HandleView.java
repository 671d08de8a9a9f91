/*
 * An image view whose focus search falls back to the launcher's workspace when no view lies in the
 * requested direction. The orientation comes from the direction style attribute and defaults to
 * horizontal. setLauncher must be called before any focus search that finds nothing, because the
 * fallback dereferences the launcher.
 */
package com.mibedex.tinylauncher;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class HandleView extends ImageView {
    private static final int ORIENTATION_HORIZONTAL = 1;

    private Launcher mLauncher;
    private int mOrientation = ORIENTATION_HORIZONTAL;

    /**
     * Built from code, the handle keeps the horizontal orientation and gets no content
     * description.
     */
    public HandleView(Context context) {
        super(context);
    }

    public HandleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HandleView, defStyle, 0);
        // When the direction attribute is absent the handle is treated as horizontal.
        mOrientation = a.getInt(R.styleable.HandleView_direction, ORIENTATION_HORIZONTAL);
        a.recycle();

        setContentDescription(context.getString(R.string.all_apps_button_label));
    }

    public HandleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public View focusSearch(int direction) {

        View nextFocus = super.focusSearch(direction);

        // With no view in that direction, the workspace receives the move as unhandled and becomes
        // the focus target. A horizontal handle returns itself instead for a downward move, so
        // focus stays on the handle after the workspace has seen the move.
        if (nextFocus == null) {
            final Workspace workspace = mLauncher.getWorkspace();
            nextFocus = workspace;
            workspace.dispatchUnhandledMove(null, direction);
            if (mOrientation == ORIENTATION_HORIZONTAL && direction == View.FOCUS_DOWN) {
                return this;
            }
        }

        return nextFocus;
    }

    void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }
}
