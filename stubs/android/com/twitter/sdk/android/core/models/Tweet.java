// Stand-in for Twitter Kit's tweet model: with no tweet service here, a tweet is known by its id only.
package com.twitter.sdk.android.core.models;

public class Tweet {

    public final long id;

    public Tweet(long id) {
        this.id = id;
    }
}
