// Stand-in for FlipImageView: an image button that, when tapped, turns over on its vertical axis and swaps
// between its drawable and its flipped drawable (the layout's optional "flipDrawable" attribute, read by
// name; without it the same drawable shows on both sides). The listener hears the tap, the start of the turn
// and its end.
package fr.castorflex.android.flipimageview.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class FlipImageView extends ImageView {

    public interface OnFlipListener {
        void onClick(FlipImageView view);
        void onFlipStart(FlipImageView view);
        void onFlipEnd(FlipImageView view);
    }

    private static final int HALF_TURN_MILLIS = 150;

    private Drawable mDrawable;
    private Drawable mFlippedDrawable;
    private boolean mIsFlipped;
    private OnFlipListener mListener;

    public FlipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDrawable = getDrawable();
        mFlippedDrawable = mDrawable;
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeName(i).equals("flipDrawable")) {
                int id = attrs.getAttributeResourceValue(i, 0);
                if (id != 0) {
                    mFlippedDrawable = context.getResources().getDrawable(id);
                }
            }
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flip();
            }
        });
    }

    public void setOnFlipListener(OnFlipListener listener) {
        mListener = listener;
    }

    private void flip() {
        if (mListener != null) {
            mListener.onClick(this);
            mListener.onFlipStart(this);
        }
        animate().rotationY(90).setDuration(HALF_TURN_MILLIS).withEndAction(new Runnable() {
            @Override
            public void run() {
                mIsFlipped = !mIsFlipped;
                setImageDrawable(mIsFlipped ? mFlippedDrawable : mDrawable);
                setRotationY(-90);
                animate().rotationY(0).setDuration(HALF_TURN_MILLIS).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onFlipEnd(FlipImageView.this);
                        }
                    }
                });
            }
        });
    }
}
