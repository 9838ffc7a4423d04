/*
 * Draws a bitmap clipped to a circle. The constructor wraps the bitmap in a clamped shader on an
 * anti-aliased, dithered paint. onBoundsChange recomputes the radius and a shader matrix that
 * scales the bitmap to cover the bounds and centres it. draw then fills one circle with that
 * paint. Before the first bounds change the radius is zero, so nothing is drawn until bounds are
 * set.
 */
package com.drasario.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Paints a bitmap as a circle filling the centre of its bounds (the bitmap is centre-cropped).
 */
public class RoundedAvatarDrawable extends Drawable {
    private final Bitmap mBitmap;
    private final BitmapShader mShader;
    private final Paint mPaint;
    /**
     * Half the shorter side of the bounds. It stays zero until onBoundsChange runs.
     */
    private float mRadius;

    public RoundedAvatarDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        // CLAMP would repeat the edge pixels outside the bitmap, but the cover scale below keeps
        // the bitmap over the whole bounds, so the circle never reaches them.
        mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setShader(mShader);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // With 100x50 bounds the radius is 25, so the circle fits the shorter side and is centred
        // by draw.
        mRadius = Math.min(bounds.width(), bounds.height()) / 2f;

        // Scale the bitmap to cover the bounds and centre it.
        float scale = Math.max((float) bounds.width() / mBitmap.getWidth(), (float) bounds.height() / mBitmap.getHeight());
        // Taking the larger ratio covers the bounds rather than fitting inside them. For 100x50
        // bounds and a 200x200 bitmap, scale = max(0.5, 0.25) = 0.5, giving a 100x100 image. The
        // translate is then left + 0 and top + (50 - 100) / 2 = top - 25, which crops it to the
        // middle band.
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(bounds.left + (bounds.width() - mBitmap.getWidth() * scale) / 2f,
                bounds.top + (bounds.height() - mBitmap.getHeight() * scale) / 2f);
        // The shader's matrix maps bitmap pixels to canvas coordinates. bounds.left and top are in
        // the translate so that bounds which are not at the origin still line up.
        mShader.setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), mRadius, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // The intrinsic size is the bitmap's own pixel size, so a wrap_content view sizes to the
        // bitmap, not to the circle.
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        // Redraws only when the alpha really changes, so repeated equal calls cause no
        // invalidation.
        if (mPaint.getAlpha() != alpha) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent: the corners outside the circle are left unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
