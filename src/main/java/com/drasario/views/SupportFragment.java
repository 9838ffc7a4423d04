/*
 * Builds the support screen. It logs an analytics view event and then, once attached to an
 * activity, wires up a model and controller; messages from the controller's outbox come back
 * through handleMessage. It also fills the help text with the account id, opens the FAQ page on a
 * click, and posts a tweet load keyed by the device language. Finally it places or hides the
 * shared banner ad. The tweet card and the banner holder are kept in fields because the callbacks
 * that run after onCreateView returns write into them.
 */
package com.drasario.views;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.thefinestartist.finestwebview.FinestWebView;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.TweetUtils;
import com.twitter.sdk.android.tweetui.TweetView;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.controllers.SupportController;
import com.drasario.models.OnChangeListener;
import com.drasario.models.SupportModel;
import com.drasario.utils.PrimitiveDataStorage;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SupportFragment
    extends Fragment
    implements Handler.Callback, OnChangeListener<SupportModel>
{
    private SupportModel mModel;
    private SupportController mController;
    private Handler mHandler;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View viewer = null;

        viewer = inflater.inflate(R.layout.fragment_support, container, false);

        Bundle bundle = new Bundle();
        // The view event is logged before the attachment check, so it is sent even when the method
        // returns early.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "aSupportView");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SupportView");
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "View");
        WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        // On this early return none of the fields are set and no tweet load is posted.
        if (getActivity() == null ||
            getResources() == null) {
            //Not attached; just return the view so it doesn't crash.
            return viewer;
        }

        // A Handler built without a looper uses the current thread's, so work posted to it runs on
        // the thread inflating this view, after onCreateView returns.
        mHandler = new Handler();

        mModel = new SupportModel();
        // The fragment registers itself, so model changes arrive in onChange.
        mModel.addListener(this);

        mController = new SupportController(mModel,
                                            getActivity()
                                            .getApplicationContext());

        // This Handler wraps the fragment as its callback, so controller messages are routed to
        // handleMessage.
        mController.addOutboxHandler(new Handler(this));

        TextBoxCustom tbcHavingTrouble;

        tbcHavingTrouble = (TextBoxCustom) viewer.findViewById(R.id.tbc_having_trouble);

        String mailHelp;

        // The format fills in the help string and the account id; the result is HTML, which is
        // rendered into a Spanned below.
        mailHelp = getString(R.string.email_us_for_help,
                getString(R.string.help),
                WapoApplication.getAccountId(getActivity()));

        if (WapoApplication.isWapaBuild(getActivity())) {
            // For the build that isWapaBuild reports, the mail domain inside the help text is
            // replaced before rendering.
            mailHelp = mailHelp.replace("drasario.com", "wapa-app.com");
        }

        Spanned textBody;

        textBody = Html.fromHtml(mailHelp);
        tbcHavingTrouble.setTextBody(textBody);

        ButtonWithImageBoxCustom bwibcSystemHealth;

        bwibcSystemHealth = ((ButtonWithImageBoxCustom)viewer.findViewById(R.id.bwibc_system_health));
        mCvSystemHealthTweetHolder = (CardView)viewer.findViewById(R.id.holder_system_health_tweet);
        // The health button is always hidden; the tweet card found just above takes its place once
        // a tweet loads.
        bwibcSystemHealth.setVisibility(View.GONE);

        ButtonWithImageBoxCustom bwibcFaq;

        bwibcFaq = ((ButtonWithImageBoxCustom)viewer.findViewById(R.id.bwibc_faq));
        bwibcFaq.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String urlFaq;

                // The FAQ address joins the server host with the device identifier and account id
                // as query parameters.
                urlFaq = "https://" + WapoApplication.gServerGeneralGetPut +
                        "/faq/wapo_faq.aspx?" +
                        "iPhoneIdentifier=" + WapoApplication.getAccountUdid(getActivity()) +
                        "&boyId=" + WapoApplication.getAccountId(getActivity());

                new FinestWebView.Builder(getActivity()).show(urlFaq);
            }
        });

        bwibcFaq.getButton().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                long ONE_MINUTE_IN_MILLIS = 60000l;
                Calendar date;
                long alteredTime;

                // Move the last global pause ten minutes into the past.
                date = Calendar.getInstance();
                // Ten minutes is 10 × 60000 = 600000 ms; at 12:00:00 the stored pause time becomes
                // 11:50:00.
                alteredTime = date.getTimeInMillis() - (10*ONE_MINUTE_IN_MILLIS);

                WapoApplication.gDtLastGlobalOnPause = new Date(alteredTime);
                // Returning false leaves the long press unconsumed, so Android still delivers the
                // click on release and the FAQ page also opens.
                return false;
            }
        });

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                long tweetId;
                // English is the fallback key; only a default language of "es" or "it" selects
                // another remote config entry, so French, for example, reads support_tweet_id_en.
                String rcTweetIdName = "support_tweet_id_en";

                if (Locale.getDefault().getLanguage().equals("es")) {
                    rcTweetIdName = "support_tweet_id_es";
                }

                if (Locale.getDefault().getLanguage().equals("it")) {
                    rcTweetIdName = "support_tweet_id_it";
                }

                tweetId = WapoApplication.gFirebaseRemoteConfig.getLong(rcTweetIdName);

                TweetUtils.loadTweet(tweetId,
                        new Callback<Tweet>() {
                    @Override
                    public void success(Result<Tweet> result) {
                        try {
                            // The callback can arrive after the fragment has detached; without an
                            // activity no TweetView is built.
                            if (getActivity() != null) {
                                mCvSystemHealthTweetHolder.addView(new TweetView(getActivity(),
                                        result.data,
                                        R.style.tw__TweetLightStyle));
                                // The card becomes visible only after the tweet view has been
                                // added, so a failed load leaves it hidden.
                                mCvSystemHealthTweetHolder.setVisibility(View.VISIBLE);
                            }
                        }
                        catch (Exception ex) {
                        }
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        Log.e(WapoApplication.getTag(), "Error getting tweet");
                    }
                });
            }
        });

        // Only a subscriber whose stored premium type is something other than "free" skips the ad;
        // a subscriber on "free" falls through to the else branch.
        if (WapoApplication.isUserSubscribed(getActivity()) &&
                !PrimitiveDataStorage.getString(getActivity().getApplicationContext(),
                        "kPremiumType").equalsIgnoreCase("free")) {
            //Premium subscribers get no banner on this page.
            mVgBannerAdHolder = (ViewGroup)viewer.findViewById(R.id.adviewholder);
            mVgBannerAdHolder.setVisibility(View.GONE);
        }
        else {
            //Attach the shared banner view, but keep the holder hidden.
            mVgBannerAdHolder = (ViewGroup)viewer.findViewById(R.id.adviewholder);
            if (WapoApplication.getMoPubViewSingleton() != null) {
                // The banner view is a single shared instance, and a view can have only one
                // parent, so it is detached from its previous holder before being added here.
                WapoApplication.removeMoPubViewSingletonFromParent();
                mVgBannerAdHolder.addView(WapoApplication.getMoPubViewSingleton());
                // The holder stays GONE here as well, so the banner is attached but not shown by
                // this method.
                mVgBannerAdHolder.setVisibility(View.GONE);
            }
        }

        return viewer;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean bResult = false;

        switch (msg.what) {
            // Only this message type is reported as handled; every other what value returns false.
            case SupportController.MESSAGE_GET_SUPPORT_TWEET_ID_DONE: {
                bResult = true;
            } break;
        };

        return bResult;
    }

    // Support Model Listener
    @Override
    public void onChange(SupportModel modelSupport) {
    }

    /**
     * Set in both branches of the subscription check once the fragment is attached.
     */
    ViewGroup mVgBannerAdHolder = null;
    /**
     * Written in onCreateView and read later by the tweet success callback.
     */
    CardView mCvSystemHealthTweetHolder;
}
