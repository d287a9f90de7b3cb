/*
 * Keeps the marquee running whatever the real focus: only focus gains reach TextView, so a loss of
 * view or window focus is never seen.
 */
package com.mivorio.dev245803.app307233;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that keeps scrolling (marquee) continuously, because it considers itself to always be the focused view.
 */
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }

    /**
     * Dropping the false case stops TextView from reacting to a loss of focus.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /**
     * Window focus losses are dropped the same way.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }

    /**
     * Reported even while another view holds input focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
