package com.zenvero.advista.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenvero.advista.util.DensityUtil;

/**
 * Image View with Top Rounded Corners Only
 */
public class TopRoundImageView extends AppCompatImageView {

    public float cornerRadius = DensityUtil.dp2px(getContext(), 16f); // Default corner radius, 16dp
    public final Paint paint = new Paint();
    public final RectF bounds = new RectF();

    public TopRoundImageView(Context context) {
        super(context);
        paint.setAntiAlias(true);
    }

    public TopRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
    }

    public TopRoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setAntiAlias(true);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // Only a BitmapDrawable is drawn rounded; any other drawable is drawn as ImageView draws it.
        if (!(drawable instanceof BitmapDrawable)) { super.onDraw(canvas); return; }

        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap == null) return;

        // Paint with the bitmap as shader
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // The shader places the bitmap where ImageView would draw it: at the drawable's bounds,
        // then through the matrix of the scaleType. CLAMP repeats the edge pixels beyond it.
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(drawable.getBounds()), Matrix.ScaleToFit.FILL);
        matrix.postConcat(getImageMatrix());
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);

        bounds.set(0, 0, getWidth(), getHeight());

        // Draw the whole bounds with rounded corners
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

        // Draw bottom part without rounding corners (to cancel rounding on bottom corners)
        canvas.drawRect(0, cornerRadius, getWidth(), getHeight(), paint);
    }

    public void setCornerRadius(float radius) {
        this.cornerRadius = radius;
        invalidate();
    }
}
