/*
 * Touches pass through onInterceptTouchEvent, which starts a drag only when the finger moves past
 * the touch slop toward an end the mode allows while the list sits at that end. onTouchEvent then
 * hands each move to pullEvent, which scrolls the whole container and flips the pulled layout
 * between its pull and release states at the header height. The state field links these steps:
 * while it is refreshing and scrolling is disabled, both touch methods take every event.
 * Subclasses supply the list through createRefreshableView, called from init once the mode is
 * known, and may drive scrolling through the protected helpers.
 */
package com.mivorio.dev245803.app307233;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;

/**
 * Vertical container of a header LoadingLayout, a refreshable list and a footer LoadingLayout. The
 * negative padding keeps the header and footer out of sight until the list is pulled past its top
 * (mode 1), its bottom (mode 2) or either (mode 3). Released past the header height, the view
 * refreshes and calls its OnRefreshListener; onRefreshComplete resets it.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends LinearLayout {

    /**
     * The modes are bit flags: 1 and 2 may be combined to 3, and the code tests them with a
     * bitwise and.
     */
    public static final int MODE_PULL_DOWN_TO_REFRESH = 1;
    public static final int MODE_PULL_UP_TO_REFRESH = 2;

    private static final int STATE_PULL_TO_REFRESH = 0;
    private static final int STATE_RELEASE_TO_REFRESH = 1;
    private static final int STATE_REFRESHING = 2;

    private static final int SMOOTH_SCROLL_DURATION_MS = 200;

    /** Called when a pull is released past the header height. */
    public interface OnRefreshListener {
        void onRefresh();
    }

    protected T refreshableView;
    private int mode = MODE_PULL_DOWN_TO_REFRESH;
    private int currentMode;
    /**
     * Moves from pull to release in pullEvent, to refreshing on release or setRefreshingInternal,
     * and back to pull only through resetLayouts.
     */
    private int state = STATE_PULL_TO_REFRESH;
    private int headerHeight;
    private LoadingLayout headerLayout, footerLayout;
    private boolean disableScrollingWhileRefreshing = true;
    private OnRefreshListener onRefreshListener;
    private int touchSlop;
    private float lastMotionY, initialMotionY;
    private boolean isBeingDragged;
    private ObjectAnimator scrollAnimator;

    public PullToRefreshAdapterViewBase(Context context) {
        super(context);
        init(context, null);
    }

    public PullToRefreshAdapterViewBase(Context context, int mode) {
        super(context);
        // The field initializer has already set mode to 1 by this point, so this assignment must
        // come before init, which reads mode.
        this.mode = mode;
        init(context, null);
    }

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Only an end the mode allows is ever refreshed.
        currentMode = (mode == MODE_PULL_UP_TO_REFRESH) ? MODE_PULL_UP_TO_REFRESH : MODE_PULL_DOWN_TO_REFRESH;

        // mode is set before the subclass builds its view, as it reads getMode().
        refreshableView = createRefreshableView(context, attrs);
        // Zero height with weight 1 lets the list take whatever height the header and footer
        // leave.
        addView(refreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

        final String pullLabel = context.getString(R.string.pull_to_refresh_pull_label);
        final String releaseLabel = context.getString(R.string.pull_to_refresh_release_label);
        final String refreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
        // Measuring with no limit gives the layout's natural height even before the container has
        // been laid out.
        final int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        if ((mode & MODE_PULL_DOWN_TO_REFRESH) != 0) {
            headerLayout = new LoadingLayout(context, MODE_PULL_DOWN_TO_REFRESH, releaseLabel, pullLabel, refreshingLabel);
            addView(headerLayout, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            headerLayout.measure(unspecified, unspecified);
            headerHeight = headerLayout.getMeasuredHeight();
        }
        if ((mode & MODE_PULL_UP_TO_REFRESH) != 0) {
            footerLayout = new LoadingLayout(context, MODE_PULL_UP_TO_REFRESH, releaseLabel, pullLabel, refreshingLabel);
            addView(footerLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            footerLayout.measure(unspecified, unspecified);
            headerHeight = footerLayout.getMeasuredHeight();
        }
        // Scrolled to 0, the header sits above the top edge and the footer below the bottom edge.
        setPadding(0, headerLayout != null ? -headerHeight : 0, 0, footerLayout != null ? -headerHeight : 0);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    /** Ends a refresh: the layouts go back to the pull state and the view scrolls back. */
    public final void onRefreshComplete() {
        // A call while not refreshing does nothing, so it cannot cancel a pull that is still under
        // the finger.
        if (state == STATE_REFRESHING) {
            resetLayouts();
        }
    }

    /** When true (the default), touches do not reach the list while it refreshes. */
    public final void setDisableScrollingWhileRefreshing(boolean disable) {
        disableScrollingWhileRefreshing = disable;
    }

    public void setReleaseLabel(String releaseLabel) {
        if (headerLayout != null) {
            headerLayout.setReleaseLabel(releaseLabel);
        }
        if (footerLayout != null) {
            footerLayout.setReleaseLabel(releaseLabel);
        }
    }

    public void setPullLabel(String pullLabel) {
        if (headerLayout != null) {
            headerLayout.setPullLabel(pullLabel);
        }
        if (footerLayout != null) {
            footerLayout.setPullLabel(pullLabel);
        }
    }

    public void setRefreshingLabel(String refreshingLabel) {
        if (headerLayout != null) {
            headerLayout.setRefreshingLabel(refreshingLabel);
        }
        if (footerLayout != null) {
            footerLayout.setRefreshingLabel(refreshingLabel);
        }
    }

    /** Hands the empty view to the list itself: the list's own setEmptyView comes back here. */
    public final void setEmptyView(View emptyView) {
        ((EmptyViewSupport) refreshableView).setEmptyViewInternal(emptyView);
    }

    protected final int getHeaderHeight() {
        return headerHeight;
    }

    protected final int getMode() {
        return mode;
    }

    /** The end being pulled or refreshed: 1 the top, 2 the bottom. */
    protected final int getCurrentMode() {
        return currentMode;
    }

    protected final LoadingLayout getHeaderLayout() {
        return headerLayout;
    }

    protected final LoadingLayout getFooterLayout() {
        return footerLayout;
    }

    /** The list shows its first row from the top. */
    protected boolean isReadyForPullDown() {
        final View first = refreshableView.getChildAt(0);
        return refreshableView.getFirstVisiblePosition() == 0
                && (first == null || first.getTop() >= refreshableView.getPaddingTop());
    }

    /** The list shows its last row to the bottom. */
    protected boolean isReadyForPullUp() {
        // With no children, getChildAt(-1) returns null, and the null case below counts as being
        // at the bottom.
        final View last = refreshableView.getChildAt(refreshableView.getChildCount() - 1);
        return refreshableView.getLastVisiblePosition() >= refreshableView.getCount() - 1
                && (last == null || last.getBottom() <= refreshableView.getHeight() - refreshableView.getPaddingBottom());
    }

    /** Negative y shows the header, positive y the footer. */
    protected final void setHeaderScroll(int y) {
        // Cancelling first lets the finger take over from a running animation instead of the two
        // fighting over scrollY.
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        scrollTo(0, y);
    }

    protected final void smoothScrollTo(int y) {
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        // Animates the scrollY property, which calls setScrollY on each frame over 200 ms.
        scrollAnimator = ObjectAnimator.ofInt(this, "scrollY", getScrollY(), y).setDuration(SMOOTH_SCROLL_DURATION_MS);
        scrollAnimator.start();
    }

    protected void resetLayouts() {
        // The state goes back to pull before scrolling, so touches are no longer swallowed while
        // the view settles.
        state = STATE_PULL_TO_REFRESH;
        isBeingDragged = false;
        if (headerLayout != null) {
            headerLayout.reset();
        }
        if (footerLayout != null) {
            footerLayout.reset();
        }
        smoothScrollTo(0);
    }

    /** Shows the refreshing state; with doScroll, scrolls so that the refreshing layout stays in view. */
    protected void setRefreshingInternal(boolean doScroll) {
        state = STATE_REFRESHING;
        if (headerLayout != null) {
            headerLayout.refreshing();
        }
        if (footerLayout != null) {
            footerLayout.refreshing();
        }
        if (doScroll) {
            // Scrolling by exactly the header height shows the whole refreshing layout and nothing
            // beyond it, at -height for the top and +height for the bottom.
            smoothScrollTo(currentMode == MODE_PULL_UP_TO_REFRESH ? headerHeight : -headerHeight);
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // Claiming the whole gesture here keeps the list from scrolling under the refreshing
        // layout; onTouchEvent swallows it too.
        if (state == STATE_REFRESHING && disableScrollingWhileRefreshing) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = event.getY();
                isBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // lastMotionY is only set on ACTION_DOWN, so dy is the total move since the touch
                // began. With a slop of 8, a finger pressed at 100 and moved to 110 gives dy 10
                // and may start a pull down.
                final float dy = event.getY() - lastMotionY;
                if (state != STATE_REFRESHING && Math.abs(dy) > touchSlop) {
                    if (dy > 0 && (mode & MODE_PULL_DOWN_TO_REFRESH) != 0 && isReadyForPullDown()) {
                        currentMode = MODE_PULL_DOWN_TO_REFRESH;
                        isBeingDragged = true;
                    } else if (dy < 0 && (mode & MODE_PULL_UP_TO_REFRESH) != 0 && isReadyForPullUp()) {
                        currentMode = MODE_PULL_UP_TO_REFRESH;
                        isBeingDragged = true;
                    }
                    // The pull is measured from here, so the header does not jump by the slop.
                    if (isBeingDragged) {
                        initialMotionY = event.getY();
                    }
                }
                break;
            default:
                // Up, cancel and any other action end the intercepted drag before it starts.
                isBeingDragged = false;
                break;
        }
        return isBeingDragged;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (state == STATE_REFRESHING && disableScrollingWhileRefreshing) {
            return true;
        }
        if (!isBeingDragged) {
            // Returning false for a touch that is not a drag leaves it to the rest of the view
            // tree.
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            pullEvent(event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            isBeingDragged = false;
            // Without a listener the release does not start a refresh and the view only scrolls
            // back to 0.
            if (state == STATE_RELEASE_TO_REFRESH && onRefreshListener != null) {
                setRefreshingInternal(true);
                // The state is already refreshing when the listener runs, so a call to
                // onRefreshComplete from inside onRefresh resets it at once.
                onRefreshListener.onRefresh();
            } else {
                smoothScrollTo(0);
            }
        }
        return true;
    }

    /** Follows the finger and turns the pulled layout between its pull and release states. */
    private void pullEvent(float y) {
        // Clamping keeps a pull from ever showing the opposite layout. In a pull down begun at y
        // 110 with the finger at 200, scroll is min(110 - 200, 0) = -90; moving the finger back
        // above 110 stays at 0.
        final int scroll = (currentMode == MODE_PULL_UP_TO_REFRESH)
                ? Math.round(Math.max(initialMotionY - y, 0)) : Math.round(Math.min(initialMotionY - y, 0));
        setHeaderScroll(scroll);
        final LoadingLayout layout = (currentMode == MODE_PULL_UP_TO_REFRESH) ? footerLayout : headerLayout;
        // With a height of 60, the -90 above passes it and turns the layout to release; coming
        // back to 60 or less turns it back to pull.
        if (state == STATE_PULL_TO_REFRESH && Math.abs(scroll) > headerHeight) {
            state = STATE_RELEASE_TO_REFRESH;
            layout.releaseToRefresh();
        } else if (state == STATE_RELEASE_TO_REFRESH && Math.abs(scroll) <= headerHeight) {
            state = STATE_PULL_TO_REFRESH;
            layout.reset();
        }
    }
}
