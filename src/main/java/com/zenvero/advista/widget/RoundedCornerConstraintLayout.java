/*
 * Clips everything its children draw to a rectangle whose top-left and top-right corners are
 * rounded. onSizeChanged rebuilds the clip path whenever the view's size changes, and dispatchDraw
 * applies that path on an offscreen layer before the children draw. setCornerRadius converts dp to
 * pixels, rebuilds the path at the current size and requests a redraw.
 */
package com.zenvero.advista.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvero.advista.util.DensityUtil;

/**
 * ConstraintLayout that clips its content to rounded top corners
 */
public class RoundedCornerConstraintLayout extends ConstraintLayout {

    public final Path clipPath = new Path();
    public final RectF bounds = new RectF();
    /**
     * The radius is held in pixels. The field initializer runs after the superclass constructor,
     * so getContext() is already set here.
     */
    public float cornerRadius = DensityUtil.dp2px(getContext(), 16f); // Default corner radius, 16dp

    public RoundedCornerConstraintLayout(@NonNull Context context) {
        super(context);
        init();
    }

    public RoundedCornerConstraintLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedCornerConstraintLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClipChildren(true);
        setClipToPadding(true);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0, 0, w, h);
        clipPath.reset();
        // Only top corners are rounded
        clipPath.addRoundRect(bounds, new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0}, Path.Direction.CW);
        clipPath.close();
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        // Null bounds make the layer cover the whole canvas. restoreToCount removes the clip and
        // draws the layer back, so the clip does not leak into the parent's drawing.
        int count = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(count);
    }

    /**
     * The clip path is built again at the current size with the new radius.
     */
    public void setCornerRadius(float dp) {
        cornerRadius = DensityUtil.dp2px(getContext(), dp);
        // The current size is passed as both the old and new size because only the radius changed.
        // Before the first layout both are 0, and the next real size change rebuilds the path.
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }
}
