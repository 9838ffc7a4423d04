// Stand-in for Digits' sign-in callback.
package com.digits.sdk.android;

public interface AuthCallback {
    void success(DigitsSession session, String phoneNumber);
    void failure(DigitsException exception);
}
