// Stand-in for Digits' sign-in button: a tap asks for a phone number with the stand-in's dialog.
package com.digits.sdk.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class DigitsAuthButton extends Button {

    private AuthCallback mCallback;

    public DigitsAuthButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    Digits.askPhoneNumber(getContext(), mCallback);
                }
            }
        });
    }

    public void setCallback(AuthCallback callback) {
        mCallback = callback;
    }

    /**
     * The theme is ignored here; Digits applies it to its sign-in screens.
     */
    public void setAuthTheme(int themeResId) {
    }
}
