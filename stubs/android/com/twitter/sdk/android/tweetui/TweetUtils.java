// Stand-in for Twitter Kit's tweet loader: no tweet service here, so it answers at once with a tweet
// carrying the id asked for.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.models.Tweet;

public class TweetUtils {

    public static void loadTweet(long tweetId, Callback<Tweet> callback) {
        callback.success(new Result<Tweet>(new Tweet(tweetId)));
    }
}
