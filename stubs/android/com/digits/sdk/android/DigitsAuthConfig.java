// Stand-in for Digits' sign-in settings: only the callback is used; e-mail collection and the theme are
// accepted and ignored, as the stand-in's phone dialog has neither.
package com.digits.sdk.android;

public class DigitsAuthConfig {

    final AuthCallback mCallback;

    private DigitsAuthConfig(AuthCallback callback) {
        mCallback = callback;
    }

    public static class Builder {

        private AuthCallback mCallback;

        public Builder withAuthCallBack(AuthCallback callback) {
            mCallback = callback;
            return this;
        }

        public Builder withEmailCollection(boolean collect) {
            return this;
        }

        public Builder withThemeResId(int themeResId) {
            return this;
        }

        public DigitsAuthConfig build() {
            return new DigitsAuthConfig(mCallback);
        }
    }
}
