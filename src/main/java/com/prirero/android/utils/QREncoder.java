/*
 * Encodes text with ZXing into a BitMatrix at the requested square size, then copies it cell by
 * cell into an ARGB bitmap, set cells black and the rest white.
 */
package com.prirero.android.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a code (QR or another ZXing format) as a square black-on-white bitmap.
 */
public class QREncoder {

    public Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int size) throws WriterException {
        // The UTF-8 hint makes non-ASCII text encode as UTF-8 bytes, and a margin of 1 keeps the
        // quiet zone narrow.
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);

        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(contents, format, size, size, hints);
        } catch (IllegalArgumentException e) {
            // unsupported format or a size of 0
            throw new WriterException(e);
        }

        // The dimensions come from the matrix, not from size, since the writer may return a
        // different size, for example for a one-dimensional format.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels are stored row by row: with width 10, the cell x=2, y=1 lands at index
                // 12.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals width because the rows in pixels are packed with no padding.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
