// Stand-in for MoPub's banner view: no ad service here, so the banner loads nothing and shows no ad.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

    private String mAdUnitId;

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void loadAd() {
        Log.i("MoPub", "No ad for banner unit " + mAdUnitId);
    }

    public void destroy() {
        removeAllViews();
    }
}
