package com.zenvero.advista.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

import com.zenvero.advista.util.DensityUtil;
import com.zenvero.advista.util.ImageUtils;

/**
 * Static helpers that show an ad bitmap in a content view and a blurred copy of it in a background
 * view.
 */
public class AdImageUtil {

    /**
     * 显示广告图片到ImageView和模糊背景ImageView
     */
    public static void showAdImage(Bitmap bitmap, ImageView ivContent, ImageView ivContentBack) {
        // 严格的空安全检查
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        
        if (ivContent == null || ivContentBack == null) {
            return;
        }
        
        // Any exception from blurring or view setup is printed and swallowed, so the views keep
        // whatever they showed before.
        try {
            // 创建模糊背景
            Bitmap blurredBitmap = ImageUtils.stackBlur(bitmap);
            if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
                ivContentBack.setImageBitmap(blurredBitmap);
            }
            
            // 根据图片宽高比设置显示模式
            if (bitmap.getWidth() > bitmap.getHeight()) {
                // 横图：按比例居中显示
                ivContent.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                // 竖图：宽度适应，上靠齐
                ivContent.setScaleType(ImageView.ScaleType.MATRIX);
                // Portrait or square images (width <= height) are scaled so their width fills the
                // view, with the origin at the top-left. For example, a 540-wide bitmap in a
                // 1080-wide view gives a scale of 2.0, and a 960 height becomes 1920, so the view
                // clips the lower part.
                Matrix matrix = new Matrix();
                // This guard prevents division by zero. The view's width is 0 until it has been
                // laid out, so the scale is worked out in a task that runs after layout.
                if (bitmap.getWidth() > 0) {
                    ivContent.post(() -> {
                        float scale = (float) ivContent.getWidth() / (float) bitmap.getWidth();
                        matrix.setScale(scale, scale);
                        matrix.postTranslate(0, 0);
                        ivContent.setImageMatrix(matrix);
                    });
                }
            }
            // The scale type is set first, so the bitmap is drawn with it as soon as it is attached;
            // a portrait image's matrix follows once the view has been laid out.
            ivContent.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 显示带圆角的广告图片
     */
    public static void showImageWithCorners(Bitmap bitmap, ImageView ivContent, ImageView ivContentBack) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        
        if (ivContent == null || ivContentBack == null) {
            return;
        }
        
        try {
            // 创建模糊背景
            Bitmap blurredBitmap = ImageUtils.stackBlur(bitmap);
            if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
                // 给背景添加圆角
                Context context = ivContent.getContext();
                if (context != null) {
                    // This converts 16dp to pixels, rounded to the nearest integer. At density 2.0
                    // it gives 32 px.
                    int radiusPixels = DensityUtil.dp2px(context, 16);
                    
                    Bitmap roundedBlurred = ImageUtils.roundTopCorners(blurredBitmap, radiusPixels);
                    if (roundedBlurred != null && !roundedBlurred.isRecycled()) {
                        ivContentBack.setImageBitmap(roundedBlurred);
                    }
                }
            }
            
            // 根据图片宽高比设置显示模式
            if (bitmap.getWidth() > bitmap.getHeight()) {
                // 横图：按比例居中显示，不添加圆角
                ivContent.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ivContent.setImageBitmap(bitmap);
            } else {
                // 竖图：居中裁剪，只对顶部添加圆角
                ivContent.setScaleType(ImageView.ScaleType.FIT_XY);
                // Before layout the view reports a size of 0, so the crop to its size runs in a
                // task after layout.
                ivContent.post(() -> {
                    Bitmap croppedBitmap = centerCropScaled(bitmap, ivContent.getWidth(), ivContent.getHeight());
                    if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
                        Context context = ivContent.getContext();
                        if (context != null) {
                            int radiusPixels = DensityUtil.dp2px(context, 16);
                            
                            Bitmap roundedBitmap = ImageUtils.roundTopCorners(croppedBitmap, radiusPixels);
                            if (roundedBitmap != null && !roundedBitmap.isRecycled()) {
                                ivContent.setImageBitmap(roundedBitmap);
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 居中裁剪图片以适应指定尺寸
     */
    public static Bitmap centerCropScaled(Bitmap source, int targetWidth, int targetHeight) {
        // Invalid input returns null instead of throwing, and callers check for null.
        if (source == null || source.isRecycled() || targetWidth <= 0 || targetHeight <= 0) {
            return null;
        }
        
        Bitmap scaled = null;
        Bitmap cropped = null;
        
        try {
            float scaleX = (float) targetWidth / source.getWidth();
            float scaleY = (float) targetHeight / source.getHeight();
            // The larger ratio makes the source cover the whole target. For example, a 1000x2000
            // source and a 500x500 target give 0.5 and 0.25, so the scale is 0.5, the scaled
            // bitmap is 500x1000 and its middle 500x500 is cut out.
            float scale = Math.max(scaleX, scaleY);
            
            int scaledWidth = (int) (source.getWidth() * scale);
            int scaledHeight = (int) (source.getHeight() * scale);
            
            // A tiny scale can truncate a side to 0, and createScaledBitmap rejects zero sizes.
            if (scaledWidth <= 0 || scaledHeight <= 0) {
                return null;
            }
            
            scaled = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
            if (scaled == null) {
                return null;
            }
            
            int startX = 0;
            int startY = 0;
            int cropWidth = scaledWidth;
            int cropHeight = scaledHeight;
            
            if (scaledWidth > targetWidth) {
                startX = (scaledWidth - targetWidth) / 2;
                cropWidth = targetWidth;
            }
            
            if (scaledHeight > targetHeight) {
                startY = (scaledHeight - targetHeight) / 2;
                cropHeight = targetHeight;
            }
            
            // 确保裁剪区域有效
            if (startX + cropWidth > scaledWidth) {
                cropWidth = scaledWidth - startX;
            }
            if (startY + cropHeight > scaledHeight) {
                cropHeight = scaledHeight - startY;
            }
            
            if (cropWidth > 0 && cropHeight > 0) {
                cropped = Bitmap.createBitmap(scaled, startX, startY, cropWidth, cropHeight);
            }
            
            return cropped;
            
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } finally {
            // 释放中间bitmap; when the crop covers all of it, createBitmap may return it as the result
            if (scaled != null && scaled != source && scaled != cropped) {
                try {
                    scaled.recycle();
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
    }
}
