/*
 * Runs the main screen, which is a navigation drawer around one content frame. Drawer items, the
 * profile header and start-up logic all call selectItem, which stores the chosen index and swaps
 * in the matching fragment. onCreate pairs a MainModel with a MainController that posts results
 * back to handleMessage, builds the drawer and its downloaded header photo, starts a location
 * lookup and moves over a persistently stored account. It then picks the first screen. onResume
 * runs the ban, elevated-profile and daily subscription checks, decides whether to show the
 * frontal splash advert, may lock the app and starts the interstitial load. Much of the state is
 * shared with other screens through static WapoApplication fields and PrimitiveDataStorage keys.
 */
package com.drasario.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.heinrichreimersoftware.materialdrawer.DrawerView;
import com.heinrichreimersoftware.materialdrawer.structure.DrawerItem;
import com.heinrichreimersoftware.materialdrawer.structure.DrawerProfile;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.billing.SubscriptionFragment;
import com.drasario.billing.SubscriptionsActivity;
import com.drasario.controllers.GuysController;
import com.drasario.controllers.LockedController;
import com.drasario.controllers.MainController;
import com.drasario.models.MainModel;
import com.drasario.models.OnChangeListener;
import com.drasario.utils.Dates;
import com.drasario.utils.IabHelper;
import com.drasario.utils.MyLocation;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.utils.RoundedAvatarDrawable;

import java.util.Date;

/**
 * Serves as the model listener, as the Handler.Callback behind the controller's outbox and as the
 * listener for the process-wide MoPub interstitial.
 */
public class MainMaterialActivity extends ActionBarActivity implements OnChangeListener<MainModel>, Handler.Callback, MoPubInterstitial.InterstitialAdListener {
    /**
     * Model and controller are built together in onCreate. The controller reports back through a
     * Handler wrapping this activity, so its replies arrive in handleMessage.
     */
    private MainModel mModel;
    private MainController mController;

    // used to store app title
    private CharSequence mTitle;
    /**
     * Holds mDrawerView. setDrawerDisabled switches its lock mode between locked-closed and
     * unlocked.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * Created in onCreate. It receives home-button presses in onOptionsItemSelected and is synced
     * in onPostCreate and onConfigurationChanged so its indicator matches the drawer state.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;

    /**
     * Index of the screen selectItem last built, or -1 for none. Because -1 never equals a menu
     * index, the next selectItem always replaces the fragment; enterLockedMode resets it for this
     * reason.
     */
    private int mDrawerListLastSelectedPosition = -1;

    // new navigation drawer
    private GoogleApiClient mGoogleApiClient;
    /**
     * Receives the items added in onCreate and the profile header set by setDrawerProfileHeader.
     */
    private DrawerView mDrawerView;

    /**
     * Assigned only when the layout has a toolbar. The setTitle override writes every screen title
     * into it.
     */
    private ActionBar mActionBar;
    /**
     * Created lazily in showSplashScreen and reused while it exists. removeSplashScreen and
     * onDestroy set it back to null.
     */
    private Dialog mSplashDialog;

    // In App Billing helper
    public IabHelper mParentIabHelper;

    // drawer menu
    public static final int MENU_ITEM_INDEX_UPRADE = 1;
    /**
     * These values are what selectItem compares against and what it saves under
     * "kStateLastSelectedDrawerPosition", not positions in the drawer list. Renumbering one
     * changes which screen a previously stored value restores.
     */
    public static final int MENU_ITEM_INDEX_EDIT_PROFILE = 2;
    public static final int MENU_ITEM_INDEX_LOCK_THE_APP = 3;
    public static final int MENU_ITEM_INDEX_LOG_OUT = 4;
    public static final int MENU_ITEM_INDEX_NEAREST = 6;
    public static final int MENU_ITEM_INDEX_INBOX = 13;
    public static final int MENU_ITEM_INDEX_SUPPORT = 16;

    /**
     * Created on the main thread in onCreate. handleMessage and onResume post work to it so that
     * work runs after the current callback returns.
     */
    private Handler mHandler;
    /**
     * True while the drawer is locked closed. onOptionsItemSelected then bypasses the toggle.
     */
    private Boolean mDrawerIsDisabled = false;

    /**
     * Action broadcast by removeSplashScreen each time it runs, whether or not a splash dialog was
     * actually shown.
     */
    public static final String BROADCAST_SPLASH_SCREEN_GONE = "com.drasario.splashscreengone";

    // full screen advert
    boolean mIsInterstitialLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One-time cache purge. On the first run where the flag is unset, the flag is saved and
        // AQuery's cache is cleared with trigger and target both 0, which removes all cached
        // files.
        if(PrimitiveDataStorage.getBoolean(getApplicationContext(), "kHasUpgradedToHigherQualityServerImages") == false) {
            // Only an activity at the root of its task does the purge. The flag is saved just
            // before clearing, so the purge does not repeat on later launches.
            if(isTaskRoot() == true) {
                PrimitiveDataStorage.saveBoolean(getApplicationContext(), "kHasUpgradedToHigherQualityServerImages", true);
                AQUtility.cleanCacheAsync(this, 0, 0);
            }
        }

        // The interstitial is process-wide and created only once. Its listener is the newest
        // MainMaterialActivity.
        if(WapoApplication.gInterstitial == null) {
            WapoApplication.gInterstitial = new MoPubInterstitial(this, WapoApplication.gMoPubAdUnitIdentifier_FullScreen);
            // Keywords are applied only when the interstitial is first created in this process.
            // Later instances reuse the same object and its keywords.
            WapoApplication.gInterstitial.setKeywords(WapoApplication.getMoPubKeywords(this));
        }
        // Rebinding every time makes the newest instance receive load results, so its own
        // mIsInterstitialLoading flag is the one that gets cleared.
        WapoApplication.gInterstitial.setInterstitialAdListener(this);

        mHandler = new Handler();

        mModel = new MainModel();
        // Registering before the controller exists means no model change is missed once the
        // controller starts using the model.
        mModel.addListener(this);

        mController = new MainController(mModel, getApplicationContext());
        // The outbox Handler uses this activity as its Callback. Replies such as the banned-check
        // result therefore land in handleMessage on the thread that created the Handler.
        mController.addOutboxHandler(new Handler(this));

        setContentView(R.layout.activity_main_material);

        // The banner declared in the layout is detached from its LinearLayout parent before being
        // passed to initMoPubViewSingleton, so it does not occupy space in this screen's layout.
        MoPubView adView = (MoPubView)findViewById(R.id.adview);
        ((LinearLayout)adView.getParent()).removeView(adView);
        WapoApplication.initMoPubViewSingleton(adView, getApplicationContext());

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerView = (DrawerView) findViewById(R.id.left_drawer);

        // An empty stored filename falls back to gNoPhotoFilename. setDrawerProfileHeader then
        // fetches a name containing "nophoto" from the large-photo directory instead of the 300
        // thumbnail directory.
        String photoFilenameForProfileDrawer = PrimitiveDataStorage.getString(this, "kAccountMainPhotoFilenameIncludingXXX");
        if(photoFilenameForProfileDrawer.equals("")) { photoFilenameForProfileDrawer = WapoApplication.gNoPhotoFilename; }

        String usernameForProfileDrawer;
        // An empty stored username is shown as the localized "account" string. The same fallback
        // is repeated when handleMessage rebuilds the header.
        if(PrimitiveDataStorage.getString(getApplicationContext(), "kAccountUsername").length() == 0) {
            usernameForProfileDrawer = getApplicationContext().getResources().getString(R.string.account);
        } else {
            usernameForProfileDrawer = PrimitiveDataStorage.getString(getApplicationContext(), "kAccountUsername");
        }

        setDrawerProfileHeader(usernameForProfileDrawer, photoFilenameForProfileDrawer);

        // upgrade
        PorterDuffColorFilter iconColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.primary_dark), PorterDuff.Mode.MULTIPLY);

        Drawable mUpgradeIcon = getResources().getDrawable(R.drawable.ic_redeem_white_24dp);
        mUpgradeIcon.setColorFilter(iconColorFilter);

        // lock the app
        Drawable mLockTheAppIcon = getResources().getDrawable(R.drawable.ic_screen_lock_portrait_white_24dp);
        mLockTheAppIcon.setColorFilter(iconColorFilter);

        // log out
        Drawable mLogOutIcon = getResources().getDrawable(R.drawable.ic_wapo_exit_to_app_w_24dp);
        mLogOutIcon.setColorFilter(iconColorFilter);

        // guys
        Drawable mGuysIcon = getResources().getDrawable(R.drawable.ic_group_white_24dp);
        mGuysIcon.setColorFilter(iconColorFilter);

        // chat
        Drawable mInboxIcon = getResources().getDrawable(R.drawable.ic_wapo_chat_w_24dp);
        mInboxIcon.setColorFilter(iconColorFilter);

        // support
        Drawable mSupportIcon = getResources().getDrawable(R.drawable.ic_help_white_24dp);
        mSupportIcon.setColorFilter(iconColorFilter);

        // upgrade drawer item
        mDrawerView.addItem(new DrawerItem()
                .setImage(mUpgradeIcon)
                .setTextPrimary(getString(R.string.upgrade))
                .setOnItemClickListener(new DrawerItem.OnItemClickListener() {
                    @Override
                    public void onClick(DrawerItem drawerItem, int id, int position) {
                        selectItem(MENU_ITEM_INDEX_UPRADE);
                    }
                }));

        // lock the app drawer item
        mDrawerView.addItem(new DrawerItem()
                .setImage(mLockTheAppIcon)
                .setTextPrimary(getString(R.string.lock_the_app))
                .setOnItemClickListener(new DrawerItem.OnItemClickListener() {
                    @Override
                    public void onClick(DrawerItem drawerItem, int id, int position) {
                        selectItem(MENU_ITEM_INDEX_LOCK_THE_APP);
                    }
                }));

        // log out
        mDrawerView.addItem(new DrawerItem()
                .setImage(mLogOutIcon)
                .setTextPrimary(getString(R.string.do_not_disturb))
                .setOnItemClickListener(new DrawerItem.OnItemClickListener() {
                    @Override
                    public void onClick(DrawerItem drawerItem, int id, int position) {
                        selectItem(MENU_ITEM_INDEX_LOG_OUT);
                    }
                }));

        // divider
        mDrawerView.addDivider();

        // guys
        String nearestText = getString(R.string.guys);
        // When isWapaBuild returns true the label uses the girls string. The item still selects
        // MENU_ITEM_INDEX_NEAREST either way.
        if(WapoApplication.isWapaBuild(getApplicationContext()) == true) {
            nearestText = getString(R.string.girls);
        }
        mDrawerView.addItem(new DrawerItem()
                .setImage(mGuysIcon)
                .setTextPrimary(nearestText)
                .setOnItemClickListener(new DrawerItem.OnItemClickListener() {
                    @Override
                    public void onClick(DrawerItem drawerItem, int id, int position) {
                        selectItem(MENU_ITEM_INDEX_NEAREST);
                    }
                }));

        // divider
        mDrawerView.addDivider();

        // chat
        mDrawerView.addItem(new DrawerItem()
                .setImage(mInboxIcon)
                .setTextPrimary(getString(R.string.inbox))
                .setOnItemClickListener(new DrawerItem.OnItemClickListener() {
                    @Override
                    public void onClick(DrawerItem drawerItem, int id, int position) {
                        selectItem(MENU_ITEM_INDEX_INBOX);
                    }
                }));

        // divider
        mDrawerView.addDivider();

        // support
        mDrawerView.addItem(new DrawerItem()
                .setImage(mSupportIcon)
                .setTextPrimary(getString(R.string.support))
                .setOnItemClickListener(new DrawerItem.OnItemClickListener() {
                    @Override
                    public void onClick(DrawerItem drawerItem, int id, int position) {
                        selectItem(MENU_ITEM_INDEX_SUPPORT);
                    }
                }));


        // The toolbar replaces the action bar only when present. Its title is cleared here because
        // selectItem sets the screen name through setTitle right after.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            mActionBar = getSupportActionBar();
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setTitle("");
            mActionBar.setDisplayUseLogoEnabled(false);
        }

        // Both overrides invalidate the options menu, so onPrepareOptionsMenu runs and clears the
        // action items whenever the drawer settles open.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.drawable.ic_drawer,
                R.string.no_accessibility) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();

                // refresh the profile header if the username is missing or a refresh was requested
                if(WapoApplication.getAccountId(getApplicationContext()) > 0) {
                    if(PrimitiveDataStorage.getString(getApplicationContext(), "kAccountUsername").length() == 0 ||
                            PrimitiveDataStorage.getBoolean(getApplicationContext(), "kShouldRefreshProfileDrawer")) {

                        mController.handleMessage(MainController.MESSAGE_UPDATE_USERS_PHOTOS_FROM_SERVER);
                    }
                }
            }
        };
        // Routes drawer slide, open and close events to the toggle so the home indicator animates
        // and the callbacks above run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // update location if not updated in the last two minutes. location takes awhile to init
        if(WapoApplication.gLocLastKnown == null || Dates.minutesDiff(new Date(WapoApplication.gLocLastKnown.getTime()), new Date()) > 2) {
            MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                    // Clears the in-progress flag even when the result is null. A null result
                    // keeps the previous gLocLastKnown.
                    WapoApplication.gFindingLocationInProgress = false;
                    if (location != null) {
                        WapoApplication.gLocLastKnown = location;
                    }
                }
            };

            // One MyLocation is kept per process. The lookup uses the application context rather
            // than this activity.
            if (WapoApplication.gMyLocation == null) {
                WapoApplication.gMyLocation = new MyLocation();
            }

            // Set before the request so other code sees a lookup in progress until gotLocation
            // runs.
            WapoApplication.gFindingLocationInProgress = true;
            WapoApplication.gMyLocation.getLocation(WapoApplication.gApplicationContext, locationResult);
        }

        // broadcast receiver(s)
        IntentFilter filterMessageReceived = new IntentFilter("com.drasario.messagereceived");

        // One receiver instance is registered for three actions. The single unregisterReceiver
        // call in onDestroy removes all three filters.
        registerReceiver(broadcastReceiverMessageReceived, filterMessageReceived);

        IntentFilter filterMessageSent = new IntentFilter("com.drasario.messagesent");

        registerReceiver(broadcastReceiverMessageReceived, filterMessageSent);

        IntentFilter filterChatJustRead = new IntentFilter("com.drasario.messageupdated");

        registerReceiver(broadcastReceiverMessageReceived, filterChatJustRead);

        // check the persistent memory to see if we need to transfer a profile from a prior install
        // if the account uid is not saved in internal memory, but the udid is, then you know that it needs to be transfered
        if(WapoApplication.getAccountId(getApplicationContext()) <= 0) {
            String persistentAccountUid = PrimitiveDataStorage.getStringPersistently(getApplicationContext(), "kLkjflkjfld");
            String persistentSecureUdid = PrimitiveDataStorage.getStringPersistently(getApplicationContext(), "kLkjdlkjusk");

            // if there are both values, then there is a prior account with a secured udid and a new download, so a special flag needs to be set when everything is done
            if(persistentSecureUdid.length() > 0 && persistentAccountUid.length() > 0) {
                try {
                    // Integer.valueOf throws NumberFormatException for non-numeric text, and the
                    // catch then logs and skips the remaining steps. The steps run in order, so a
                    // failure after this line leaves the account id already set.
                    WapoApplication.setAccountId(getApplicationContext(), Integer.valueOf(persistentAccountUid));

                    PrimitiveDataStorage.saveString(getApplicationContext(), "kUdidSecure", persistentSecureUdid);

                    // set flag (transfercomplete) that an account has been transferred
                    PrimitiveDataStorage.saveStringPersistently(getApplicationContext(), "kOijdoij", "transfercomplete");

                    // remove profile data from the secure persistent memory
                    PrimitiveDataStorage.saveStringPersistently(getApplicationContext(), "kLkjflkjfld", "");
                    PrimitiveDataStorage.saveStringPersistently(getApplicationContext(), "kLkjdlkjusk", "");
                } catch(Exception e) {
                    Log.e(WapoApplication.getTag(), "There was an error trying to get the persistent values for profile transfer: " + e.getLocalizedMessage());
                }
            }
        }

        // determine what to do after resuming WAPO depending on the state of the app
        if(WapoApplication.getAccountId(getApplicationContext()) > 0) {
            // The stored value is whatever selectItem saved last, such as the upgrade or lock-app
            // index, so the app reopens on that screen.
            if(PrimitiveDataStorage.getInt(this, "kStateLastSelectedDrawerPosition") > 0) {
                selectItem(PrimitiveDataStorage.getInt(this, "kStateLastSelectedDrawerPosition"));
            } else {
                selectItem(MENU_ITEM_INDEX_NEAREST);
            }
        } else if(WapoApplication.gShouldShowProfileRegistrationOptions == true) {
            if(WapoApplication.gHasShownLoginCreateView == false) {
                Intent intent = new Intent(getApplicationContext(), LoginCreateActivity.class);
                startActivity(intent);
                // Finishing removes this activity so LoginCreateActivity takes its place instead
                // of sitting above an empty main screen.
                finish();
            } else {
                selectItem(MENU_ITEM_INDEX_EDIT_PROFILE);
            }
        }  else {
            selectItem(MENU_ITEM_INDEX_EDIT_PROFILE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        WapoApplication.globalOnResume(getApplicationContext(), "MainActivity");

        // fetch remote changes to the important settings
        final Context finalApplicationContext = getApplicationContext();

        // Posting defers the remote config fetch until onResume has returned. It still runs on the
        // main thread's queue.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                WapoApplication.fetchRemoteConfigSettings(finalApplicationContext);
            }
        });

        // The flag is cleared before the request, so each time it is set only one banned check is
        // sent.
        if(WapoApplication.gShouldCheckIsBanned) {
            WapoApplication.gShouldCheckIsBanned = false;
            mController.handleMessage(MainController.MESSAGE_CHECK_IS_BANNED);
        }

        // sets the secure udid for logged in accounts secured with digits
        if(WapoApplication.getAccountId(getApplicationContext()) > 0 && WapoApplication.isAccountSecureWithDigits(getApplicationContext()) == true) {
            mController.handleMessage(MainController.MESSAGE_CHECK_DOES_ELEVATED_PROFILE_EXIST);
        }

        Date now = new Date();
        Date dtLastCheckedSubscriptions = null;
        // Stored as epoch milliseconds in a string, and empty means never checked. Long.valueOf
        // would throw for any non-numeric text.
        String strDtLastCheckedSubscriptions = PrimitiveDataStorage.getString(getApplicationContext(), "kDtCheckedSubscriptionStatus");
        if(strDtLastCheckedSubscriptions.length() > 0) {
            long lngDtLastCheckedSubscriptions = Long.valueOf(strDtLastCheckedSubscriptions);
            dtLastCheckedSubscriptions = new Date(lngDtLastCheckedSubscriptions);
        }

        // check the subscriptions at most once a day; don't check if the user is not logged in
        if(WapoApplication.getAccountId(getApplicationContext()) > 0 &&
                ((dtLastCheckedSubscriptions == null) ||
                        (now.getTime() - dtLastCheckedSubscriptions.getTime()) >= 86400000L)) {
            mController.handleMessage(2);
            mController.handleMessage(3);
        }

        // only show the splash when the app is opened from a cold open AND IF it was at least 5 minutes since the app's screen was in the foreground last
        // only show the full page advert if the user is logged in and not subscribed
        if(WapoApplication.gShouldShowSplashScreen == true
                && WapoApplication.getAccountId(getApplicationContext()) > 0
                && WapoApplication.isUserSubscribed(getApplicationContext()) == false) {
            WapoApplication.gShouldShowSplashScreen = false; // only do it on cold open, so keep track of it


            if(WapoApplication.gDtLastGlobalOnPause==null // it's a cold open. maybe notification or icon
                    || (now.getTime() - WapoApplication.gDtLastGlobalOnPause.getTime()) >= (1000 * 60 * 5)) { // 5 minutes in milliseconds
                showSplashScreen();
            }
        } else if(WapoApplication.gDtLastShowedFFA != null &&
                (now.getTime() - WapoApplication.gDtLastShowedFFA.getTime()) <= 7000) {
            // special code for a frontal ad. short time since showed splash screen last
            showSplashScreen();
        }

        // Checked after the splash decision, so the locked fragment replaces the content even
        // while a splash dialog is on top.
        if(LockedController.shouldLockApp(getApplicationContext()) == true) {
            enterLockedMode();
        }

        if(WapoApplication.getAccountId(getApplicationContext()) > 0) {
            // Crash reports are tagged with the account id only when an account exists.
            Crashlytics.getInstance().core.setUserIdentifier(String.valueOf(WapoApplication.getAccountId(getApplicationContext())));
        }

        // full screen image ad
        Date dateNow = new Date();

        Date dtLastShowedFullScreenAd = null;
        // Uses the same epoch-millisecond string format as the subscription date. An empty value
        // means no full-screen ad has been recorded.
        String strDtLastShowedFullScreenAd = PrimitiveDataStorage.getString(this, "kDtLastShowedFullScreenAdFromProfileView");
        if(strDtLastShowedFullScreenAd.length() > 0) {
            long lngDtLastShowedFullScreenAd = Long.valueOf(strDtLastShowedFullScreenAd);
            dtLastShowedFullScreenAd = new Date(lngDtLastShowedFullScreenAd);
        }

        boolean enoughTimeHasElapsedForInterstitial = false;
        // 3600 * 1000 is one hour in milliseconds. An ad shown 59 minutes ago leaves this false,
        // and one shown 61 minutes ago sets it.
        if(dtLastShowedFullScreenAd == null || (dateNow.getTime() - dtLastShowedFullScreenAd.getTime()) > (3600 * 1000)) {
            enoughTimeHasElapsedForInterstitial = true;
        }

        // A load starts only when this instance has none in flight and the user is not subscribed.
        // The hour has to have passed, or the previous load must have failed. The failure flag is
        // reset before loading and set again by onInterstitialFailed, while the loading flag is
        // cleared by both load callbacks.
        if(mIsInterstitialLoading == false &&
                (WapoApplication.gInterstitial == null || enoughTimeHasElapsedForInterstitial == true || WapoApplication.gDidInterstitialFail == true) && // the last showed full screen ad was more than an hour ago or the previous load failed
                WapoApplication.isUserSubscribed(getApplicationContext()) == false) {
            mIsInterstitialLoading = true;
            WapoApplication.gDidInterstitialFail = false;
            WapoApplication.gInterstitial.load();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        WapoApplication.globalOnPause(getApplicationContext(), "MainActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the three registrations made in onCreate.
        unregisterReceiver(broadcastReceiverMessageReceived);
        mSplashDialog = null;

        // clean cache
        if(isTaskRoot() == true) {
            // The cache is trimmed only when it exceeds about 12,000,000 bytes, and then down to
            // about 10,000,000. Only the task root trims, matching the purge in onCreate.
            AQUtility.cleanCacheAsync(this, 12000000, 10000000); // almost 12 MB trigger, remove down to close to 10 MB
        }

        // The billing helper is released here and nulled so onActivityResult stops routing to it.
        if (mParentIabHelper != null) {
            mParentIabHelper.dispose();
            mParentIabHelper = null;
        }

        // Reset so the next main screen created in this process without an account opens
        // LoginCreateActivity again.
        WapoApplication.gHasShownLoginCreateView = false;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /* Called whenever we call invalidateOptionsMenu() */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If the nav drawer is open, hide action items related to the content view
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerView);

        // Clearing the menu while the drawer is open hides content actions. The toggle callbacks
        // invalidate the menu on open and close so this re-runs.
        if(drawerOpen == true) {
            menu.clear();
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;

        // With the drawer enabled, the toggle consumes home presses. With it disabled and
        // "kIsLoggedOut" set, a dialog explains why the drawer is unavailable, then the item still
        // falls through to the superclass. Disabled for other reasons, such as locking, shows
        // nothing.
        if(mDrawerIsDisabled == false) {
            // Activate the navigation drawer toggle
            if (mDrawerToggle.onOptionsItemSelected(item)) {
                return isHandled;
            }
        } else if(PrimitiveDataStorage.getBoolean(getApplicationContext(), "kIsLoggedOut") == true) {

            // show a message to the user as to why the navigation menu isn't working on the content view
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.must_turn_off_do_not_disturb))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // do nothing
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        // Handle your other action bar items...
        switch (item.getItemId()) {
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }

        return isHandled;
    }

    /**
     * Stores the flag that onOptionsItemSelected reads and locks the drawer closed or unlocks it
     * to match.
     */
    public void setDrawerDisabled(Boolean shouldDisableDrawer) {
        mDrawerIsDisabled = shouldDisableDrawer;

        if(shouldDisableDrawer == true) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    public void openDrawerAnimated() {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Returns a Runnable so callers can post the drawer opening to a Handler instead of running it
     * immediately.
     */
    public Runnable openDrawerAnimatedRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        };
    }

    /**
     * Re-enables the drawer, opens it and then shows the nearest grid through selectItem.
     * selectItem closes the drawer at its end in both of its branches.
     */
    public Runnable openDrawerAnimatedSelectItemRunnable(final int selectedItem) {
        return new Runnable() {
            @Override
            public void run() {
                setDrawerDisabled(false);
                openDrawerAnimated();

                selectItem(MENU_ITEM_INDEX_NEAREST);
            }
        };
    }

    /**
     * Bypasses selectItem, so the stored index is left unchanged and enterUnlockedMode can restore
     * it. Resetting the last position to -1 makes that restore rebuild the content even when the
     * index matches.
     */
    private void enterLockedMode() {
        setDrawerDisabled(true);

        mDrawerListLastSelectedPosition = -1;

        Fragment fragment = Fragment.instantiate (MainMaterialActivity.this, LockedFragment.class.getName());

        // Insert the fragment by replacing any existing fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        // commitAllowingStateLoss lets the swap happen after the state has been saved, as can
        // occur when called from onResume, without an IllegalStateException. Such a swap may not
        // survive a state restore.
        ft.commitAllowingStateLoss();

        setTitle(getApplicationContext().getResources().getString(R.string.app_is_locked));
    }

    /**
     * Unlocks the drawer and returns to the stored screen, or the nearest grid when no positive
     * index is stored.
     */
    public void enterUnlockedMode() {
        setDrawerDisabled(false);

        // determine what to do after resuming WAPO depending on the state of the app
        if(PrimitiveDataStorage.getInt(this, "kStateLastSelectedDrawerPosition") > 0) {
            selectItem(PrimitiveDataStorage.getInt(this, "kStateLastSelectedDrawerPosition"));
        } else {
            selectItem(MENU_ITEM_INDEX_NEAREST);
        }
    }

    /**
     * Fetches the header photo from the chosen directory first. On a non-200 status it tries the
     * legacy gGridThumbPath directory once, and if that also fails the header is left as it was.
     * The downloaded photo becomes the header background while the avatar is always the bundled
     * drawable.
     */
    private void setDrawerProfileHeader(final String username, String photoFilenameForProfileDrawer) {

        String photoDirectory = WapoApplication.gGridThumbPath300;
        // A filename containing "nophoto" is loaded from the large-photo path, and every other
        // name from gGridThumbPath300.
        if (photoFilenameForProfileDrawer.contains("nophoto")) {
            photoDirectory = WapoApplication.gProfilePhotoLargePath;
        }

        final String photoUrlThumbForProfileDrawerLegacy = "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gGridThumbPath + "/" + photoFilenameForProfileDrawer;
        final String photoUrlThumbForProfileDrawer = "http://" + WapoApplication.gStorageUrl + "/" + photoDirectory + "/" + photoFilenameForProfileDrawer;

        final Class bitmapClass = Bitmap.class;
        AQuery aq = new AQuery(this);

        aq.ajax(photoUrlThumbForProfileDrawer, bitmapClass, 0, new AjaxCallback<Bitmap>() {
            @Override
            public void callback(String url, final Bitmap bm, AjaxStatus status) {
                if (status.getCode() == 200) {
                    Bitmap wapoIconForAvatar = WapoApplication.loadBitmapSafety(R.drawable.wapo_edit_profile_bg, WapoApplication.gApplicationContext);
                    final RoundedAvatarDrawable wapoIconForAvatarRad = new RoundedAvatarDrawable(wapoIconForAvatar);

                    // runOnUiThread ensures setProfile runs on the main thread, whichever thread
                    // delivers the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mDrawerView.setProfile(new DrawerProfile()
                                        .setBackground(getApplicationContext(), bm)
                                        .setAvatar(wapoIconForAvatarRad)
                                        .setName(username)
                                        .setDescription(getApplicationContext().getResources().getString(R.string.tap_to_edit_profile))
                                        .setOnProfileClickListener(new DrawerProfile.OnProfileClickListener() {
                                            @Override
                                            public void onClick(DrawerProfile drawerProfile) {
                                                selectItem(MENU_ITEM_INDEX_EDIT_PROFILE);
                                            }
                                        }));
                            } catch (OutOfMemoryError e) {
                                System.gc();
                            }
                        }
                    });
                } else {
                    // try the legacy location
                    aq.ajax(photoUrlThumbForProfileDrawerLegacy, bitmapClass, 0, new AjaxCallback<Bitmap>() {
                        @Override
                        public void callback(String url, final Bitmap bm, AjaxStatus status) {
                            if (status.getCode() == 200) {
                                Bitmap wapoIconForAvatar = WapoApplication.loadBitmapSafety(R.drawable.wapo_edit_profile_bg, WapoApplication.gApplicationContext);
                                final RoundedAvatarDrawable wapoIconForAvatarRad = new RoundedAvatarDrawable(wapoIconForAvatar);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            mDrawerView.setProfile(new DrawerProfile()
                                                    .setBackground(getApplicationContext(), bm)
                                                    .setAvatar(wapoIconForAvatarRad)
                                                    .setName(username)
                                                    .setDescription(getApplicationContext().getResources().getString(R.string.tap_to_edit_profile))
                                                    .setOnProfileClickListener(new DrawerProfile.OnProfileClickListener() {
                                                        @Override
                                                        public void onClick(DrawerProfile drawerProfile) {
                                                            selectItem(MENU_ITEM_INDEX_EDIT_PROFILE);
                                                        }
                                                    }));
                                        } catch (OutOfMemoryError e) {
                                            System.gc();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Swaps fragments in the main content view
     */
    private void selectItem(int position) {
        // The index is saved before any comparison, so reselections and unknown indices are stored
        // too. An unknown index logs an error, closes the drawer and is restored again on the next
        // launch.
        PrimitiveDataStorage.saveInt(this, "kStateLastSelectedDrawerPosition", position);

        // update the main content by replacing fragments
        if(mDrawerListLastSelectedPosition != position) {
            if(position == MENU_ITEM_INDEX_UPRADE) {
                Fragment fragment = Fragment.instantiate (MainMaterialActivity.this, SubscriptionFragment.class.getName());

                // Insert the fragment by replacing any existing fragment
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.commitAllowingStateLoss();

                setTitle(getApplicationContext().getResources().getString(R.string.upgrade));
            } else if(position == MENU_ITEM_INDEX_EDIT_PROFILE) {
                Fragment fragment = Fragment.instantiate (MainMaterialActivity.this, AccountFragment.class.getName());

                // Insert the fragment by replacing any existing fragment
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.commitAllowingStateLoss();

                setTitle(getApplicationContext().getResources().getString(R.string.edit_profile));
            } else if(position == MENU_ITEM_INDEX_LOCK_THE_APP) {
                Fragment fragment = Fragment.instantiate (MainMaterialActivity.this, LockAppFragment.class.getName());

                // Insert the fragment by replacing any existing fragment
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.commitAllowingStateLoss();

                setTitle(getApplicationContext().getResources().getString(R.string.lock_the_app));
            } else if(position == MENU_ITEM_INDEX_LOG_OUT) {
                Fragment fragment = Fragment.instantiate (MainMaterialActivity.this, DoNotDisturbFragment.class.getName());

                // Insert the fragment by replacing any existing fragment
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.commitAllowingStateLoss();

                setTitle(getApplicationContext().getResources().getString(R.string.do_not_disturb));
            } else if(position == MENU_ITEM_INDEX_INBOX) {
                Fragment fragment = Fragment.instantiate (MainMaterialActivity.this, ChatsFragment.class.getName());

                // Insert the fragment by replacing any existing fragment
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.commitAllowingStateLoss();

                setTitle(getApplicationContext().getResources().getString(R.string.inbox));
            } else if(position == MENU_ITEM_INDEX_NEAREST) {
                // Only the grid screen receives arguments: "gridType" set to GRID_TYPE_NEAREST.
                // Every other screen is instantiated without a Bundle.
                Fragment fragment = Fragment.instantiate (MainMaterialActivity.this, GuysFragment.class.getName());
                Bundle args = new Bundle();
                args.putInt("gridType", GuysController.GRID_TYPE_NEAREST);
                fragment.setArguments(args);

                // Insert the fragment by replacing any existing fragment
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.commitAllowingStateLoss();

                setTitle(getApplicationContext().getResources().getString(R.string.nearest));
            } else if(position == MENU_ITEM_INDEX_SUPPORT) {
                Fragment fragment = Fragment.instantiate (MainMaterialActivity.this, SupportFragment.class.getName());

                // Insert the fragment by replacing any existing fragment
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.commitAllowingStateLoss();

                setTitle(getApplicationContext().getResources().getString(R.string.support));
            } else {
                Log.e(WapoApplication.getTag(), "Big error. Should never get here from the menu. Index: " + position);
            }

            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }

        // Updated on every call, including unknown indices, so reselecting the same value is
        // always treated as the current screen.
        mDrawerListLastSelectedPosition = position;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Also pushed to the toolbar's action bar, which must exist before selectItem first runs
        // in onCreate.
        mTitle = title;
        mActionBar.setTitle(mTitle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle refresh its indicator after a configuration change such as rotation.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Without a positive "kFrontalAdUid" and an account, no dialog appears, but removeSplashScreen
     * is still scheduled after the default 4000 ms. Once the advert branch runs, the delay becomes
     * the stored "kFrontalAdDuration"; a stored 0 removes the dialog on the next message loop.
     */
    protected void showSplashScreen() {
        // FFA or full frontal ad occur with a longer duration than the normal default
        int advertDuration = 4000;

        int advertUid = PrimitiveDataStorage.getInt(getApplicationContext(), "kFrontalAdUid");
        if(advertUid > 0 && WapoApplication.getAccountId(getApplicationContext()) > 0) {
            try {
                // An existing dialog is reused, such as when the 7-second reshow path calls this
                // again. It is not cancelable, so back cannot dismiss it before the timer does.
                if(mSplashDialog == null) {
                    mSplashDialog = new Dialog(this, R.style.SplashScreen);
                    mSplashDialog.setCancelable(false);
                    mSplashDialog.setContentView(R.layout.splash_screen_ffa);
                }

                // used by code that is so user sees a frontal ad when they back up to the app
                WapoApplication.gDtLastShowedFFA = new Date();

                String advertImageUrl = PrimitiveDataStorage.getString(getApplicationContext(), "kFrontalAdImageUrl");
                String advertBackgroundColorHex = PrimitiveDataStorage.getString(getApplicationContext(), "kBackgroundColor");
                final String advertDestinationUrl = PrimitiveDataStorage.getString(getApplicationContext(), "kFrontalAdDestinationUrl");
                advertDuration = PrimitiveDataStorage.getInt(getApplicationContext(), "kFrontalAdDuration");

                LinearLayout splashScreenParentLayout = (LinearLayout)mSplashDialog.findViewById(R.id.splash_screen_layout);

                // Color.parseColor throws IllegalArgumentException for text it cannot parse. The
                // outer catch then skips showing the dialog, but the removal timer below still
                // runs.
                if(advertBackgroundColorHex.length() > 0) {
                    splashScreenParentLayout.setBackgroundColor(Color.parseColor(advertBackgroundColorHex));
                }

                ImageButton splashScreenImageButton = (ImageButton)mSplashDialog.findViewById(R.id.splash_screen_image);
                splashScreenImageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

                final int finalAdvertUid = advertUid;

                // The image is clickable only when a destination is stored. A click logs to
                // Firebase and Answers and then opens the URL with ACTION_VIEW.
                if(advertDestinationUrl.length() > 0) {
                    splashScreenImageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(finalAdvertUid));
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "FFAId" + String.valueOf(finalAdvertUid));
                            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "FFAClick");
                            WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                            Answers.getInstance().logContentView(new ContentViewEvent()
                                    .putContentName("FFAClick")
                                    .putContentType("FFAClick")
                                    .putContentId("FFA_Click_ID_" + String.valueOf(finalAdvertUid)));

                            Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(advertDestinationUrl) );
                            startActivity(browse);
                        }
                    });
                }

                AQuery aq = new AQuery(mSplashDialog.findViewById(R.id.splash_screen_layout));
                // AQuery loads the advert image with memory and file caching, no target width, and
                // the bundled splash_screen drawable as the fallback.
                aq.id(R.id.splash_screen_image).image(advertImageUrl, true, true, 0, R.drawable.splash_screen);

                // The view event is logged only when the dialog goes from hidden to shown, so a
                // reshow while it is already visible is not counted twice.
                if(mSplashDialog != null) {
                    if(mSplashDialog.isShowing() == false) {
                        mSplashDialog.show();

                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(advertUid));
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "FFA_ID_" + String.valueOf(advertUid));
                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "FFAView");
                        WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                        Answers.getInstance().logContentView(new ContentViewEvent()
                                .putContentName("FFAView")
                                .putContentType("FFAView")
                                .putContentId("FFA_ID_" + String.valueOf(advertUid)));
                    }

                    // Set even when the dialog was already showing, and cleared in
                    // removeSplashScreen.
                    WapoApplication.gIsSplashScreenShowing = true;
                }
            } catch (Exception e) {
                // don't want to show message to user. just Log
                Log.e(WapoApplication.getTag(), "There was an error inflating the splash screen. Just skip it.");
            }
        }

        Handler handler = new Handler();
        // Scheduled in every path, including when no advert was shown or inflation failed, so the
        // gone broadcast always follows a call.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                removeSplashScreen();
            }
        }, advertDuration);
    }

    /**
     * Dismissal errors are swallowed. The broadcast is sent even when there was no dialog, so
     * listeners hear back after every showSplashScreen call.
     */
    protected void removeSplashScreen() {
        if(mSplashDialog != null) {
            try {
                if (mSplashDialog != null) {
                    mSplashDialog.dismiss();
                    mSplashDialog = null;
                }
            } catch (Exception e) {
                // dismissing can fail if the activity no longer exists; splash screen problems are ignored
            }

            WapoApplication.gIsSplashScreenShowing = false;
        }

        Intent intent = new Intent(BROADCAST_SPLASH_SCREEN_GONE);
        sendBroadcast(intent);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean isHandled = true;

        // Each known reply posts its UI work to mHandler. Unknown codes return false, which lets
        // the Handler fall back to its own handleMessage.
        switch (msg.what) {
            case MainController.MESSAGE_CHECK_IS_BANNED_DONE: {
                // The controller sends this reply's payload as a String.
                final String isBannedText = (String)msg.obj;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only "banned" and "closed_textual_1" act; any other text leaves the user
                        // here. The closed screen is shown only after the stored millisecond time
                        // "kDateUntilNextShowClosedView" has passed.
                        if(isBannedText.equals("banned") == true) {
                            Intent intent = new Intent(getApplicationContext(), BannedActivity.class);
                            startActivity(intent);
                            finish();
                        } else if(isBannedText.equals("closed_textual_1") == true) {
                            // check to see what the time is of the next view to show
                            long dateNowMs = new Date().getTime();
                            // If the stored time is still in the future, nothing happens and the
                            // user stays on this screen.
                            long dateBeforeShowingAgainMs = PrimitiveDataStorage.getLong(getApplicationContext(), "kDateUntilNextShowClosedView");

                            if(dateNowMs > dateBeforeShowingAgainMs) {
                                Intent intent = new Intent(getApplicationContext(), ClosedActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    }
                });

                break;
            }
            case MainController.MESSAGE_CHECK_DOES_ELEVATED_PROFILE_EXIST_DONE: {
                // The payload is a Boolean, and false sends the user to LoginCreateActivity and
                // finishes this screen.
                final boolean doesExist = (Boolean)msg.obj;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(doesExist == false) {
                            Intent intent = new Intent(getApplicationContext(), LoginCreateActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                });

                break;
            }
            // Rebuilds the header from the freshly stored photo and username with the same
            // fallbacks as onCreate, then clears the refresh flag. onDrawerOpened stops requesting
            // refreshes unless the username is still missing.
            case MainController.MESSAGE_UPDATE_USERS_PHOTOS_FROM_SERVER_DONE:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String photoFilenameForProfileDrawer = PrimitiveDataStorage.getString(getApplicationContext(), "kAccountMainPhotoFilenameIncludingXXX");
                        if(photoFilenameForProfileDrawer.equals("")) { photoFilenameForProfileDrawer = WapoApplication.gNoPhotoFilename; }

                        String username;
                        if(PrimitiveDataStorage.getString(getApplicationContext(), "kAccountUsername").length() == 0) {
                            username = getApplicationContext().getResources().getString(R.string.account);
                        } else {
                            username = PrimitiveDataStorage.getString(getApplicationContext(), "kAccountUsername");
                        }

                        setDrawerProfileHeader(username, photoFilenameForProfileDrawer);

                        // reset the drawer profile update flag
                        PrimitiveDataStorage.saveBoolean(getApplicationContext(), "kShouldRefreshProfileDrawer", false);
                    }
                });
                break;
            default:
                isHandled = false;
                break;
        }

        return isHandled;
    }

    @Override
    public void onChange(MainModel p) {

    }

    // Receive broadcasts
    private BroadcastReceiver broadcastReceiverMessageReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // intentionally empty
        }
    };

    // SubscriptionFragment, hosted here from the drawer, calls showDialog(3) when billing has no subscriptions.
    @Override
    protected Dialog onCreateDialog(int id) {
        // Returns the shared not-supported dialog for that id and leaves every other id to the
        // superclass.
        if (id == SubscriptionsActivity.DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED) {
            return SubscriptionsActivity.notSupportedDialog(this);
        }
        return super.onCreateDialog(id);
    }

    /**
     * The billing helper gets the first chance at each result. Results it does not consume, or all
     * results when there is no helper, go to the superclass, which dispatches them to fragments.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mParentIabHelper == null || !mParentIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Clearing the flag lets a later onResume start another load once the hour rule allows it.
     */
    @Override
    public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
        Log.e("MoPub", "Interstitial loaded");
        mIsInterstitialLoading = false;
    }

    /**
     * The failure flag makes the next onResume retry the load even when less than an hour has
     * passed.
     */
    @Override
    public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
        Log.e("MoPub", "Interstitial load failed: " + moPubErrorCode);
        mIsInterstitialLoading = false;
        WapoApplication.gDidInterstitialFail = true;
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
        Log.e("MoPub", "Interstitial: onInterstitialShown");
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
        Log.e("MoPub", "Interstitial: onInterstitialClicked");
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
        Log.e("MoPub", "Interstitial: onInterstitialDismissed");
    }
}
