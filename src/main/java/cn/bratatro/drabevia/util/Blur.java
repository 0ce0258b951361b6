/*
 * Box blur on ARGB pixel arrays. fastblur copies the bitmap, runs boxBlur along the rows into a
 * second buffer, then along the columns back into the first, and writes the result into the copy.
 * boxBlur is generic over direction: a line is described by its start offset and its pixel stride,
 * and a running sum per channel slides along it, so the cost per pixel does not grow with the
 * radius.
 */
package cn.bratatro.drabevia.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs bitmaps in plain Java (no RenderScript).
 */
public class Blur {

    /**
     * Returns a blurred copy of the bitmap; the source is left unchanged. Two box-blur passes
     * (rows, then columns) over a window of 2 * radius + 1 pixels; edge pixels are repeated.
     */
    public static Bitmap fastblur(Context context, Bitmap sentBitmap, int radius) {
        Bitmap bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // rows: pixels -> buffer, columns: buffer -> pixels
        boxBlur(pixels, buffer, height, width, width, 1, radius);
        boxBlur(buffer, pixels, width, height, 1, width, radius);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Blurs each of lineCount lines of lineLength pixels. Line i starts at i * lineStart and its
     * pixels are pixelStep apart.
     */
    private static void boxBlur(int[] in, int[] out, int lineCount, int lineLength, int lineStart,
            int pixelStep, int radius) {
        int windowSize = 2 * radius + 1;
        int last = lineLength - 1;
        for (int line = 0; line < lineCount; line++) {
            int start = line * lineStart;
            int sumA = 0, sumR = 0, sumG = 0, sumB = 0;
            // Indices before 0 or past the end are clamped, so the first window repeats the edge
            // pixel. With radius 1 and channel values 0, 30, 60, the first sum is 0+0+30 = 30.
            for (int k = -radius; k <= radius; k++) {
                int pixel = in[start + Math.min(Math.max(k, 0), last) * pixelStep];
                // The unsigned shift keeps alpha between 0 and 255; a signed shift would make
                // alpha of 128 and above negative.
                sumA += pixel >>> 24;
                sumR += (pixel >> 16) & 0xff;
                sumG += (pixel >> 8) & 0xff;
                sumB += pixel & 0xff;
            }
            for (int i = 0; i < lineLength; i++) {
                // Each channel's mean is truncated. The trace continues: 30/3 gives 10; after the
                // slide the sums are 90 and 150, giving 30 and 50.
                out[start + i * pixelStep] = ((sumA / windowSize) << 24) | ((sumR / windowSize) << 16)
                        | ((sumG / windowSize) << 8) | (sumB / windowSize);
                // slide the window one pixel on
                int leaving = in[start + Math.max(i - radius, 0) * pixelStep];
                // The entering index is also clamped, so near the end the last pixel counts again.
                // For i = 1 the window moves to indices 1, 2 and 2.
                int entering = in[start + Math.min(i + radius + 1, last) * pixelStep];
                sumA += (entering >>> 24) - (leaving >>> 24);
                sumR += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                sumG += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                sumB += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }
}
