/*
 * A LinearLayout that reads its animation duration from XML attributes and loads a fade animation
 * set to that duration. It holds a listener that removes the panel from layout when an animation
 * ends, and a SavedState parcel that carries an int open state alongside the base view state.
 */
package com.mivorio.dev245803.app307233;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int animationDuration = 300;
    private boolean isOpen = false;
    private Animation animation = null;

    public SlidingPanel(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // The TypedArray must be recycled once read and not touched afterwards, which is why the
        // value is copied into a field first.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The 300 default applies when the attribute is absent.
        this.animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        a.recycle();

        this.animation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // This overrides any duration in the animation resource; an attribute of 500 gives a 500
        // ms fade.
        this.animation.setDuration(this.animationDuration);

        String message = "SlidingPanel construct isOpen: " + this.isOpen;
    }

    /**
     * Hides the panel once the animation ends.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public void onAnimationEnd(final Animation animation) {
            // GONE also frees the panel's layout space, unlike INVISIBLE.
            SlidingPanel.this.setVisibility(GONE);
        }

        public void onAnimationRepeat(final Animation animation) {

        }

        public void onAnimationStart(final Animation animation) {

        }
    };

    /**
     * Fields are read in the constructor in the same order writeToParcel writes them: base state
     * first, then openState.
     */
    static class SavedState extends BaseSavedState {
        int openState;

        private SavedState(final Parcel in) {
            super(in);
            this.openState = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.openState);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState instances from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
