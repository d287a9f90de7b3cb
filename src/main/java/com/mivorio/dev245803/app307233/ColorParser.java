/*
 * Wraps Color.parseColor so that colour strings written in the code become packed ARGB ints in one
 * place.
 */
package com.mivorio.dev245803.app307233;

import android.graphics.Color;

/**
 * Parses colour strings written in the code, such as "#bebebe".
 */
final class ColorParser {

    private ColorParser() {
    }

    /** "#rrggbb" or "#aarrggbb" (or a colour name); throws IllegalArgumentException otherwise. */
    static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
