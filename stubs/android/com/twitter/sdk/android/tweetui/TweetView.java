// Stand-in for Twitter Kit's tweet view: a plain text view, styled by the given style, naming the tweet.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

public class TweetView extends TextView {

    public TweetView(Context context, Tweet tweet, int styleResId) {
        super(context, null, 0, styleResId);
        setText("Tweet " + tweet.id);
    }
}
