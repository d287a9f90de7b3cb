package com.mivorio.dev245803.app307233;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A ListView with pull-to-refresh support. While refreshing, its own loading
 * layouts are shown as list header and footer.
 */
public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    private LoadingLayout headerLayout, footerLayout;

    /**
     * Inner list that reports context-menu info publicly and routes empty-view handling back
     * through the outer view.
     */
    final class InternalListView extends ListView implements EmptyViewSupport {

        public InternalListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public final ContextMenu.ContextMenuInfo getContextMenuInfo() {
            return super.getContextMenuInfo();
        }

        @Override
        public final void setEmptyView(View emptyView) {
            // Calls made on the list itself go to the outer view. setEmptyViewInternal is the only
            // path to ListView's own setEmptyView.
            PullToRefreshListView.this.setEmptyView(emptyView);
        }

        @Override
        public final void setEmptyViewInternal(View emptyView) {
            super.setEmptyView(emptyView);
        }

    }

    public PullToRefreshListView(Context context) {
        super(context);

        // Scrolling stays enabled while refreshing
        setDisableScrollingWhileRefreshing(false);
    }

    public PullToRefreshListView(Context context, int mode) {
        super(context, mode);
        setDisableScrollingWhileRefreshing(false);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDisableScrollingWhileRefreshing(false);
    }

    @Override
    public ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // This cast relies on the refreshable view being the one built by createRefreshableView,
        // which always creates an InternalListView.
        return ((InternalListView) getRefreshableView()).getContextMenuInfo();
    }

    @Override
    public void setReleaseLabel(String releaseLabel) {
        // Either list layout is null when the mode leaves out that end.
        super.setReleaseLabel(releaseLabel);

        // Set it for the Header/Footer Layouts
        if (null != headerLayout) {
            headerLayout.setReleaseLabel(releaseLabel);
        }
        if (null != footerLayout) {
            footerLayout.setReleaseLabel(releaseLabel);
        }
    }

    @Override
    public void setPullLabel(String pullLabel) {
        super.setPullLabel(pullLabel);

        // Set it for the Header/Footer Layouts
        if (null != headerLayout) {
            headerLayout.setPullLabel(pullLabel);
        }
        if (null != footerLayout) {
            footerLayout.setPullLabel(pullLabel);
        }
    }

    @Override
    public void setRefreshingLabel(String refreshingLabel) {
        super.setRefreshingLabel(refreshingLabel);

        // Set it for the Header/Footer Layouts
        if (null != headerLayout) {
            headerLayout.setRefreshingLabel(refreshingLabel);
        }
        if (null != footerLayout) {
            footerLayout.setRefreshingLabel(refreshingLabel);
        }
    }

    @Override
    protected final void resetLayouts() {
        final LoadingLayout originalLoadingLayout, listViewLoadingLayout;
        // Pull-down negates this, so a header height of 80 scrolls to -80. Pull-up keeps 80.
        int scrollToHeight = getHeaderHeight();
        final boolean doScroll;

        switch (getCurrentMode()) {
            case MODE_PULL_UP_TO_REFRESH: // pull up to refresh
                originalLoadingLayout = getFooterLayout();
                listViewLoadingLayout = footerLayout;
                doScroll = isReadyForPullUp();
                break;
            default:
                originalLoadingLayout = getHeaderLayout();
                listViewLoadingLayout = headerLayout;
                scrollToHeight *= -1;
                doScroll = isReadyForPullDown();
                break;
        }

        // Always reset the ListView
        originalLoadingLayout.setVisibility(View.VISIBLE);
        if (doScroll) {
            setHeaderScroll(scrollToHeight);
        }
        // The original layout is made visible before the list's copy is hidden, so one loading
        // layout stays on screen throughout.
        listViewLoadingLayout.setVisibility(View.GONE);

        super.resetLayouts();
    }

    @Override
    protected void setRefreshingInternal(boolean doScroll) {
        // Passing false keeps the base class from scrolling; this method does its own scrolling
        // below.
        super.setRefreshingInternal(false);

        final int scrollToY;
        final LoadingLayout origLoadingView, listViewLoadingView;
        final int selection;

        switch (getCurrentMode()) {
            case MODE_PULL_UP_TO_REFRESH: // pull up to refresh
                origLoadingView = getFooterLayout();
                listViewLoadingView = footerLayout;
                selection = refreshableView.getCount() - 1;
                // With scrollY 0 and header height 80, pull-up gives -80 and pull-down gives 80.
                scrollToY = getScrollY() - getHeaderHeight();
                break;
            default:
                origLoadingView = getHeaderLayout();
                listViewLoadingView = headerLayout;
                scrollToY = getScrollY() + getHeaderHeight();
                selection = 0;
                break;
        }

        if (doScroll) {
            // We scroll slightly so that the ListView's header/footer is at the
            // same Y position as our normal header/footer
            setHeaderScroll(scrollToY);
        }

        // Hide our original Loading View
        origLoadingView.setVisibility(View.INVISIBLE);

        // Show the ListView Loading View and set it to refresh
        listViewLoadingView.setVisibility(View.VISIBLE);
        listViewLoadingView.refreshing();

        // The list jumps to its loading row before the outer view scrolls back to 0, so that row
        // is on screen when the scroll ends.
        if (doScroll) {
            // Make sure the ListView is scrolled to show the loading header
            refreshableView.setSelection(selection);
            // Smooth scroll as normal
            smoothScrollTo(0);
        }
    }

    @Override
    protected final ListView createRefreshableView(Context context, AttributeSet attrs) {
        final int mode = getMode();
        final String pullLabel = context.getString(R.string.pull_to_refresh_pull_label);
        final String releaseLabel = context.getString(R.string.pull_to_refresh_release_label);
        final String refreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);

        ListView lv = new InternalListView(context, attrs);

        // Use the standard list id
        lv.setId(android.R.id.list);

        // Each loading layout is wrapped in a FrameLayout
        if (mode == MODE_PULL_DOWN_TO_REFRESH || mode == 3) { // pull down to refresh or both
            FrameLayout frame = new FrameLayout(context);
            headerLayout = new LoadingLayout(context, MODE_PULL_DOWN_TO_REFRESH, releaseLabel, pullLabel, refreshingLabel);
            // The frame stays in the list as the row while only the inner layout is shown or hidden.
            frame.addView(headerLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Hidden until setRefreshingInternal shows it.
            headerLayout.setVisibility(View.GONE);
            lv.addHeaderView(frame);
        }
        if (mode == MODE_PULL_UP_TO_REFRESH || mode == 3) { // pull up to refresh or both
            FrameLayout frame = new FrameLayout(context);
            footerLayout = new LoadingLayout(context, MODE_PULL_UP_TO_REFRESH, releaseLabel, pullLabel, refreshingLabel);
            frame.addView(footerLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            footerLayout.setVisibility(View.GONE);
            lv.addFooterView(frame);
        }
        return lv;
    }

}
