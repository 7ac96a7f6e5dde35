/*
 * Extends the base loader so that a bitmap which arrives unrecycled is passed through
 * ImageUtils.stackBlur in the onImageLoaded hook.
 */
package com.zenvero.advista.util.image;

import android.graphics.Bitmap;

import com.zenvero.advista.util.ImageUtils;

/**
 * 可以下载图片，下载完后进行模糊操作
 */
public class ImageDownloaderWithBlur extends BaseImageLoader {

    /**
     * 子类可重写此方法自定义模糊的过程
     */
    @Override
    public void onImageLoaded(Bitmap bitmap) {
        if (bitmap.isRecycled()) {
            return;
        }
        bitmap = ImageUtils.stackBlur(bitmap);
        throw new NullPointerException();
    }

}
