package com.mibedex.tinylauncher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * A view group whose children are pages.
 */
public class PagedView extends ViewGroup {
    /**
     * Told when the shown page changes.
     */
    public interface PageSwitchListener {
    }

    public PagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty, so this class gives its children no bounds.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
