/*
 * Clips the image to a rectangle with all four corners rounded by one radius. The radius is read
 * in pixels from the advista_cornerRadius attribute and stays 0, giving square corners, when the
 * view is built without attributes or the attribute is absent. onDraw rebuilds the clip path from
 * the current size on every draw, then lets ImageView draw inside it.
 */
package com.zenvero.advista.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenvero.advista.R;

/**
 * Image View with Rounded Corners
 */
public class RoundedImageView extends AppCompatImageView {

    public float cornerRadius;
    public Path clipPath;
    public RectF bounds;

    public RoundedImageView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    /**
     * Every constructor calls this, so clipPath and bounds are never null by the time onDraw runs.
     */
    public final void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.advista_RoundedImageView);
            cornerRadius = a.getDimension(R.styleable.advista_RoundedImageView_advista_cornerRadius, 0);
            // recycle returns the TypedArray to the system, so it must not be read after this
            // line.
            a.recycle();
        }
        clipPath = new Path();
        bounds = new RectF();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        // 重新生成裁剪路径
        clipPath.reset();
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
