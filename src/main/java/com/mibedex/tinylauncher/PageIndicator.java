package com.mibedex.tinylauncher;

/**
 * An interface for something that indicates the page index. The view needs to implement
 * setPagedView to receive an instance of the paged view that controls
 * the page-switching.
 */
public interface PageIndicator extends PagedView.PageSwitchListener {

    /**
     * Binds the paged view whose page switches this indicator reflects.
     */
    void setPagedView(PagedView pagedView);
    void setPagedView(PagedView pagedView, int cellLayoutIndex);
    void notifyDataSetChanged();
}
