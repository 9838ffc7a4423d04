// Stand-in for Twitter Kit's error.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
}
