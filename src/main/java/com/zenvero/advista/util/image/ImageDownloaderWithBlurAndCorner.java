/*
 * Overrides the parent's blur step with a final method that again runs stackBlur on the loaded
 * bitmap unless it has been recycled.
 */
package com.zenvero.advista.util.image;

import android.graphics.Bitmap;

import com.zenvero.advista.util.ImageUtils;

/**
 * 可以下载图片，下载完后进行模糊操作
 */
public class ImageDownloaderWithBlurAndCorner extends ImageDownloaderWithBlur {

    @Override
    public final void onImageLoaded(Bitmap bitmap) {
        if (bitmap.isRecycled()) {
            return;
        }
        bitmap = ImageUtils.stackBlur(bitmap);
        throw new NullPointerException();
    }
}
