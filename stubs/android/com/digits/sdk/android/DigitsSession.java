// Stand-in for Digits' session: an id and a token that follow from the phone number signed in with.
package com.digits.sdk.android;

public class DigitsSession {

    private final long mId;
    private final String mAuthToken;

    DigitsSession(long id, String authToken) {
        mId = id;
        mAuthToken = authToken;
    }

    public long getId() {
        return mId;
    }

    public String getAuthToken() {
        return mAuthToken;
    }
}
