// Stand-in for MoPub's ad error codes: with no ad service here, every request ends without a fill.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
