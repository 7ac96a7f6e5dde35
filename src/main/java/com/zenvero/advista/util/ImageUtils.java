package com.zenvero.advista.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Bitmap effects for the ad views: a blurred copy for backgrounds and rounded corners. Each
 * returns a new bitmap and leaves the source as it is.
 */
public class ImageUtils {
    /**
     * Stack blur (triangle-weighted, rows then columns) on a quarter-size copy; the views stretch
     * the result over their background.
     */
    public static Bitmap stackBlur(Bitmap source) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        int w = Math.max(1, source.getWidth() / 4);
        int h = Math.max(1, source.getHeight() / 4);
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        Bitmap out = small.copy(Bitmap.Config.ARGB_8888, true);
        if (small != source) {
            small.recycle();
        }
        int[] pixels = new int[w * h];
        out.getPixels(pixels, 0, w, 0, 0, w, h);
        blurLines(pixels, w, h, 1, w, 8);
        blurLines(pixels, h, w, w, 1, 8);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    // Blurs `lines` lines of `length` pixels; step is the distance of two pixels of a line,
    // lineStep that of two lines.
    private static void blurLines(int[] pixels, int length, int lines, int step, int lineStep, int radius) {
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) {
                line[i] = pixels[l * lineStep + i * step];
            }
            for (int i = 0; i < length; i++) {
                long a = 0, r = 0, g = 0, b = 0, sum = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int weight = radius + 1 - Math.abs(k - i);
                    int c = line[k];
                    a += (long) (c >>> 24) * weight;
                    r += (long) ((c >> 16) & 0xFF) * weight;
                    g += (long) ((c >> 8) & 0xFF) * weight;
                    b += (long) (c & 0xFF) * weight;
                    sum += weight;
                }
                pixels[l * lineStep + i * step] =
                        (int) (a / sum) << 24 | (int) (r / sum) << 16 | (int) (g / sum) << 8 | (int) (b / sum);
            }
        }
    }

    public static Bitmap roundCorners(Bitmap source, int radius) {
        return round(source, radius, false);
    }

    public static Bitmap roundTopCorners(Bitmap source, int radius) {
        return round(source, radius, true);
    }

    private static Bitmap round(Bitmap source, int radius, boolean topOnly) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
        if (topOnly) {
            // square bottom corners
            canvas.drawRect(0, Math.min(radius, h), w, h, paint);
        }
        return out;
    }
}
