// Stand-in for the material drawer's item: an icon, a text and a tap listener, or a divider.
package com.heinrichreimersoftware.materialdrawer.structure;

import android.graphics.drawable.Drawable;

public class DrawerItem {

    public interface OnItemClickListener {
        void onClick(DrawerItem item, int id, int position);
    }

    private Drawable mImage;
    private String mTextPrimary;
    private OnItemClickListener mOnItemClickListener;
    private boolean mIsDivider;

    public DrawerItem setImage(Drawable image) {
        mImage = image;
        return this;
    }

    public Drawable getImage() {
        return mImage;
    }

    public DrawerItem setTextPrimary(String textPrimary) {
        mTextPrimary = textPrimary;
        return this;
    }

    public String getTextPrimary() {
        return mTextPrimary;
    }

    public DrawerItem setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        return this;
    }

    public OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public DrawerItem setIsDivider(boolean isDivider) {
        mIsDivider = isDivider;
        return this;
    }

    public boolean isDivider() {
        return mIsDivider;
    }
}
