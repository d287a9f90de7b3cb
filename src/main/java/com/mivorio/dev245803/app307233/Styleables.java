package com.mivorio.dev245803.app307233;

/**
 * Attribute arrays of the app's custom views for obtainStyledAttributes, each sorted by attribute
 * id; the index of an attribute in its array is the index read from the TypedArray.
 */
final class Styleables {

    private Styleables() {
    }

    static final class Attrs {

        private Attrs() {
        }

        /** Index 0: the animation duration in ms. */
        static final int[] SlidingPanel = { R.attr.animationDuration };
    }
}
