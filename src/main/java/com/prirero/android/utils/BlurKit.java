/*
 * Draws a view into a downscaled bitmap, blurs it in place with three rounds of horizontal then
 * vertical box blur, and returns the small blurred bitmap. init must run before getInstance, which
 * throws otherwise. The context passed to init is not used.
 */
package com.prirero.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Blurs a picture of a view, for the backgrounds of the lock screens. A plain box blur in Java
 * (three passes, close to a gaussian) on a downscaled copy, so no RenderScript is needed.
 */
public class BlurKit {

    private static BlurKit instance;

    private BlurKit() {
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new BlurKit();
        }
    }

    public static BlurKit getInstance() {
        if (instance == null) {
            throw new IllegalStateException("BlurKit is not initialised, call init first");
        }
        return instance;
    }

    /**
     * @throws IllegalArgumentException when the view is missing or not laid out yet
     */
    public Bitmap fastBlur(View view, int radius, float downscaleFactor) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            throw new IllegalArgumentException("Nothing to blur: the view is missing or has no size");
        }
        // The output size is the view size times the factor, at least one pixel: a 1080 by 1920
        // view at 0.25 gives 270 by 480.
        int width = Math.max(1, Math.round(view.getWidth() * downscaleFactor));
        int height = Math.max(1, Math.round(view.getHeight() * downscaleFactor));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scaling the canvas by the same factor makes the whole view fit into the smaller bitmap.
        canvas.scale(downscaleFactor, downscaleFactor);
        view.draw(canvas);

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The radius is scaled to the small bitmap and split over the three passes, with 1 as the
        // floor: radius 25 at factor 0.25 gives round(2.08), which is 2.
        int boxRadius = Math.max(1, Math.round(radius * downscaleFactor / 3));
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, width, height, boxRadius, true);
            boxBlur(pixels, width, height, boxRadius, false);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * One running-sum pass over the rows (horizontal) or the columns.
     */
    private static void boxBlur(int[] pixels, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        // Each row or column is copied first because the sweep writes its results back into
        // pixels. Reading from the copy keeps the running sums based on values not yet blurred in
        // this pass.
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) {
                line[i] = pixels[horizontal ? l * width + i : i * width + l];
            }
            long a = 0, r = 0, g = 0, b = 0;
            int count = 0;
            // The window around i spans i minus radius to i plus radius, clipped to the line: the
            // pixel at i plus radius enters and the one at i minus radius minus one leaves. With
            // length 5 and radius 1, index 0 averages pixels 0 and 1, and index 4 averages pixels
            // 3 and 4.
            for (int i = -radius; i < length + radius; i++) {
                if (i + radius < length) {
                    int p = line[Math.max(0, i + radius)];
                    // The unsigned shift keeps alpha positive. The sums are long, and each average
                    // stays within 0 to 255 before it is packed back.
                    a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                    count++;
                }
                if (i - radius - 1 >= 0) {
                    int p = line[i - radius - 1];
                    a -= p >>> 24; r -= (p >> 16) & 0xff; g -= (p >> 8) & 0xff; b -= p & 0xff;
                    count--;
                }
                if (i >= 0 && i < length && count > 0) {
                    int value = (int) (a / count) << 24 | (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
                    pixels[horizontal ? l * width + i : i * width + l] = value;
                }
            }
        }
    }
}
