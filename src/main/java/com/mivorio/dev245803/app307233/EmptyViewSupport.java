/*
 * Gives the outer refresh view a second entry point, so it can set the list's empty view directly
 * instead of going through the redirected setEmptyView.
 */
package com.mivorio.dev245803.app307233;

import android.view.View;

/**
 * A refreshable list whose own setEmptyView goes to the outer pull-to-refresh view; the outer view
 * hands the empty view back through setEmptyViewInternal.
 */
interface EmptyViewSupport {

    void setEmptyViewInternal(View emptyView);
}
