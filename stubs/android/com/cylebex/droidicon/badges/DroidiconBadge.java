// Stand-in for Droidicon's badge view: a tappable image that shows the icon the layout gives it
// (android:src) on the layout's background.
package com.cylebex.droidicon.badges;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DroidiconBadge extends ImageView {

    public DroidiconBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setScaleType(ScaleType.CENTER_INSIDE);
    }
}
