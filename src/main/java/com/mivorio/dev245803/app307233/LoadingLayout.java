/*
 * Builds in code a centred row made of an icon slot and a label, and keeps one of three states.
 * Every public change goes through show, which sets the arrow's visibility and rotation, the
 * spinner's visibility and the label text from that state. The label setters store the new text
 * and then reapply the current state, so a label that is showing updates at once.
 */
package com.mivorio.dev245803.app307233;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Header (mode 1) or footer (mode 2) of a pull-to-refresh view: an arrow pointing the way to pull,
 * turned over once a release would refresh, a spinner while refreshing, and the label of the state.
 */
public class LoadingLayout extends LinearLayout {

    private static final int STATE_PULL = 0;
    private static final int STATE_RELEASE = 1;
    private static final int STATE_REFRESHING = 2;

    private final ImageView arrow;
    private final ProgressBar spinner;
    private final TextView label;
    private String releaseLabel, pullLabel, refreshingLabel;
    /**
     * One of the STATE_ constants. It is kept so that a label setter can redraw the state now
     * shown.
     */
    private int state;

    public LoadingLayout(Context context, int mode, String releaseLabel, String pullLabel, String refreshingLabel) {
        super(context);
        this.releaseLabel = releaseLabel;
        this.pullLabel = pullLabel;
        this.refreshingLabel = refreshingLabel;

        // 10 dp converted to pixels, rounded (for example 20 px at density 2.0). It is used around
        // the whole row and between the icon and the label.
        final int padding = Math.round(10 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);

        // The arrow and the spinner share one place; the hidden one stays INVISIBLE, so the layout
        // has the same height in every state.
        final FrameLayout icon = new FrameLayout(context);
        arrow = new ImageView(context);
        // The up arrow is used only for the pull-up mode; every other mode gets the down arrow.
        arrow.setImageResource(mode == PullToRefreshAdapterViewBase.MODE_PULL_UP_TO_REFRESH ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
        icon.addView(arrow, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        icon.addView(spinner, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(icon);

        label = new TextView(context);
        label.setPadding(padding, 0, 0, 0);
        addView(label);
        // Starts in the pull state, so the spinner is hidden and the pull label shows from the
        // first layout.
        reset();
    }

    /** Back to the pull state: the arrow and the pull label. */
    public void reset() {
        show(STATE_PULL);
    }

    /** A release now refreshes: the arrow turns over and the release label shows. */
    public void releaseToRefresh() {
        show(STATE_RELEASE);
    }

    /** Shows the spinner and the refreshing label. */
    public void refreshing() {
        show(STATE_REFRESHING);
    }

    public void setReleaseLabel(String releaseLabel) {
        this.releaseLabel = releaseLabel;
        show(state);
    }

    public void setPullLabel(String pullLabel) {
        this.pullLabel = pullLabel;
        show(state);
    }

    public void setRefreshingLabel(String refreshingLabel) {
        this.refreshingLabel = refreshingLabel;
        show(state);
    }

    private void show(int state) {
        this.state = state;
        arrow.setVisibility(state == STATE_REFRESHING ? INVISIBLE : VISIBLE);
        // The release state turns the same arrow 180 degrees instead of swapping images. Every
        // other state sets 0, so leaving the release state always turns the arrow back.
        arrow.setRotation(state == STATE_RELEASE ? 180 : 0);
        spinner.setVisibility(state == STATE_REFRESHING ? VISIBLE : INVISIBLE);
        // The refreshing label shows only while refreshing and the release label only in the
        // release state; the pull state gets the pull label.
        label.setText(state == STATE_RELEASE ? releaseLabel : state == STATE_REFRESHING ? refreshingLabel : pullLabel);
    }
}
