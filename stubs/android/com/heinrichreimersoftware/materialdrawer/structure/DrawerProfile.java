// Stand-in for the material drawer's profile header: a background picture, an avatar, a name, a line of
// description and a tap listener.
package com.heinrichreimersoftware.materialdrawer.structure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawerProfile {

    public interface OnProfileClickListener {
        void onClick(DrawerProfile profile);
    }

    private Drawable mBackground;
    private Drawable mAvatar;
    private String mName;
    private String mDescription;
    private OnProfileClickListener mOnProfileClickListener;

    public DrawerProfile setBackground(Context context, Bitmap background) {
        mBackground = new BitmapDrawable(context.getResources(), background);
        return this;
    }

    public Drawable getBackground() {
        return mBackground;
    }

    public DrawerProfile setAvatar(Drawable avatar) {
        mAvatar = avatar;
        return this;
    }

    public Drawable getAvatar() {
        return mAvatar;
    }

    public DrawerProfile setName(String name) {
        mName = name;
        return this;
    }

    public String getName() {
        return mName;
    }

    public DrawerProfile setDescription(String description) {
        mDescription = description;
        return this;
    }

    public String getDescription() {
        return mDescription;
    }

    public DrawerProfile setOnProfileClickListener(OnProfileClickListener listener) {
        mOnProfileClickListener = listener;
        return this;
    }

    public OnProfileClickListener getOnProfileClickListener() {
        return mOnProfileClickListener;
    }
}
