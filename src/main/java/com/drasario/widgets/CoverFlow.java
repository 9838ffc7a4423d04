/*
 * A Gallery with static transformations turned on, so the Gallery asks
 * getChildStaticTransformation for a matrix for each child as it draws. onSizeChanged caches the x
 * of the padded area's centre. Each child's distance from that centre, in child widths and clamped
 * to plus or minus one, sets how far the one shared Camera pushes it back and turns it. The camera
 * is saved and restored around each use, so no child's transformation carries over to the next.
 */
package com.drasario.widgets;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A Gallery drawn as a cover flow: the centred item faces the viewer at full size, and items beside
 * it turn away and recede, more the further they are from the centre (up to one item width).
 */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {
    /**
     * Rotation in degrees and depth in camera units, both reached at a clamped offset of one item
     * width.
     */
    private static final float MAX_ROTATION_ANGLE = 50f;
    private static final float MAX_ZOOM_OUT = 150f;

    private final Camera mCamera = new Camera();
    /**
     * Zero until the first size change.
     */
    private int mCoverflowCenter;

    public CoverFlow(Context context) {
        super(context);
        setStaticTransformationsEnabled(true);
    }

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
    }

    public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setStaticTransformationsEnabled(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // With w = 400 and 20 of padding on each side: 20 + (400 - 20 - 20) / 2 = 200.
        mCoverflowCenter = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight()) / 2;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        int childWidth = child.getWidth();
        int childHeight = child.getHeight();
        // A child with zero width has not been laid out yet. Returning false skips any
        // transformation and avoids dividing by zero below.
        if (childWidth == 0) {
            return false;
        }

        // -1 one item width left of the centre, 0 centred, 1 one item width right.
        float offset = (child.getLeft() + childWidth / 2f - mCoverflowCenter) / childWidth;
        // With the centre at 200 and a 100 wide child at left 250: (250 + 50 - 200) / 100 = 1.0. A
        // child at left 500 gives 3.5, which is clamped to 1.
        offset = Math.max(-1f, Math.min(1f, offset));

        // Clears whatever the Transformation held for the previous child or frame before the
        // matrix is written.
        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
        Matrix matrix = t.getMatrix();

        mCamera.save();
        // Positive z moves the child away from the camera, so it draws smaller. At offset 0.5 the
        // depth is 75 and the angle is 25 degrees, its sign set by the side.
        mCamera.translate(0f, 0f, Math.abs(offset) * MAX_ZOOM_OUT);
        mCamera.rotateY(-offset * MAX_ROTATION_ANGLE);
        mCamera.getMatrix(matrix);
        mCamera.restore();

        // The camera transforms around the origin. These translations move that pivot to the
        // child's centre, so it turns and recedes in place.
        matrix.preTranslate(-childWidth / 2f, -childHeight / 2f);
        matrix.postTranslate(childWidth / 2f, childHeight / 2f);
        return true;
    }
}
