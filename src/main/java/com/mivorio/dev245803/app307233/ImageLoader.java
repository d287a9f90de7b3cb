/*
 * Reads only the image bounds first. It then picks a power-of-two sample size from those bounds
 * and the display size, and decodes the resource at that size into the view.
 */
package com.mivorio.dev245803.app307233;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Loads a screen's background image, decoded no larger than the display needs, so a big image
 * does not take more memory than the screen can show.
 */
final class ImageLoader {

    private ImageLoader() {
    }

    static void loadImage(ImageView imageView, Resources resources, int drawableRes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, drawableRes, options);

        // Halve the size while the image stays at least as large as the display.
        DisplayMetrics display = resources.getDisplayMetrics();
        int sampleSize = 1;
        // Both sides must stay at least the display size. On a 1080x1920 display, a 4320x7680
        // image passes at 2 and at 4 but fails at 8 (540 wide), so it is decoded at sampleSize 4
        // as 1080x1920. A 4000x3000 image fails at once (1500 < 1920) and stays at 1.
        while ((options.outWidth / (sampleSize * 2) >= display.widthPixels)
                && (options.outHeight / (sampleSize * 2) >= display.heightPixels)) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        imageView.setImageBitmap(BitmapFactory.decodeResource(resources, drawableRes, options));
    }
}
