/*
 * Shows one member's profile screen. The profile either arrives as a Guy in the launching intent
 * or is loaded by a ProfileController from two account ids. The controller answers with Message
 * objects that reach handleMessage, which posts the matching UI work onto the main thread.
 * UpdateUI is the one place that fills the views from the shared model and wires every tap; most
 * taps play a short alpha flash and act only when the flash ends, usually by sending a message
 * back to the controller. The formatting helpers turn age, role, height, weight and distance into
 * display text for the current measurement system, and the options menu opens report pages or the
 * subscriptions screen.
 */
package com.drasario.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cylebex.droidicon.badges.DroidiconBadge;
import com.thefinestartist.finestwebview.FinestWebView;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.billing.SubscriptionsActivity;
import com.drasario.controllers.ProfileController;
import com.drasario.models.Guy;
import com.drasario.models.ProfileModel;
import com.drasario.utils.IconizedMenu;
import com.drasario.utils.Measurements;
import com.drasario.utils.PrimitiveDataStorage;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements Handler.Callback so that the controller's outbox Handler, built in onCreate around
 * this activity, delivers its result messages to handleMessage.
 */
public class ProfileMaterialActivity extends ActionBarActivity implements Handler.Callback {
           
    //report_type, 0=>abusive, 1=>bad photo, 2=>these are not my photos, 3=>this profile is old / dead		
    public static final int REPORT_TYPE_ABUSIVE = 0;
    public static final int REPORT_TYPE_PHOTO = 1;
    public static final int REPORT_TYPE_MYPHOTOS = 2;
    public static final int REPORT_TYPE_OLDPROFILE = 3;
    /**
     * Together with the values above these cover 0 to 6. onOptionsItemSelected sends the chosen
     * value unchanged as the reportType query parameter, so each number must keep its meaning on
     * the receiving side.
     */
    public static final int REPORT_TYPE_ESCORT = 4;
    public static final int REPORT_TYPE_UNDERAGE = 5;
    public static final int REPORT_TYPE_OTHER = 6;
   	
    /**
     * A plain Handler created in onCreate on the main thread. handleMessage posts its view work
     * through it, so that work runs as a later message in the main queue instead of inside the
     * callback itself.
     */
    private Handler mHandler;    
    /**
     * The only model instance for this screen. The same object is handed to the controller, and
     * every view update reads the guy through it, so a null guy means nothing usable has been
     * loaded yet.
     */
    private ProfileModel mModel;
    private ProfileController mController;
    /**
     * Stays null until onCreateOptionsMenu has run, which is why each use checks it first.
     * UpdateUI can run before the menu exists.
     */
    private Menu mMenu;
    
    private RelativeLayout mProfileParent;
    private TextView mTvUsername;    
    private TextView mTvOnlineText;
    private TextView mTvStats;
    private TextView mTvStatsSubtitle;
    private TextView mTvDistance;
    private TextView mTvDistanceSubtitle;
    private TextView mTvPhotos;
    private TextView mTvTagLine;
    private TextView mTvTagLineSubtitle;
    private TextView mTvInstagram;
    private TextView mTvInstagramSubtitle;
    private TextView mTvTwitter;
    private TextView mTvTwitterSubtitle;
    /**
     * The large profile photo. It is also the tap target that opens the full screen photo viewer
     * or explains why there is nothing to show.
     */
    private ImageButton mBtn;
    private DroidiconBadge mBtnTracks;
    private FloatingActionButton mBtnSendMessage;
    private LinearLayout mLlInstagramHolder;
    private LinearLayout mLlPhotosHolder;
    private LinearLayout mLlTwitterHolder;
    private DroidiconBadge mBtnInstagram;
    private DroidiconBadge mBtnTwitter;
    private DroidiconBadge mBtnRequestPrivates;
    private DroidiconBadge mBtnIsTravelling;
    private DroidiconBadge mBtnIsFavourite;
    private DroidiconBadge mBtnIsFavouriteNo;
    private DroidiconBadge mBtnIsBlocked;
    private DroidiconBadge mBtnIsBlockedNo;
    
    private ActionBar mActionBar;
    
    /**
     * Both ids stay -1 when the intent carries a Guy. onCreate uses that pair of -1 values to
     * choose between drawing at once and asking the controller to load the profile.
     */
    private int mThisBoyId;
    private int mThatBoyId;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset before the extras are read so that the check further down sees -1 unless the ids
        // were really passed.
        mThisBoyId = -1;
        mThatBoyId = -1;

        setContentView(R.layout.activity_profile_material);

        mHandler = new Handler();

        mModel = new ProfileModel();
        // The controller gets the application context rather than the activity, along with the
        // same model object that the views read from.
        mController = new ProfileController(mModel, getApplicationContext());
        // This Handler wraps the activity as its Callback and is created on the main thread, so
        // results sent to it are handled there by handleMessage.
        mController.addOutboxHandler(new Handler(this));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only when the layout contains one. The up arrow it
        // enables arrives as android.R.id.home in onOptionsItemSelected.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            mActionBar = getSupportActionBar();
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setTitle("");
        }

        // The guy may be passed with the Guy. Otherwise only the two boyIds are passed in,
        // so we need to handle both cases.
        Bundle extras = getIntent().getExtras();
        // A Guy extra takes priority over the ids. If ThisBoyId is present but ThatBoyId is not,
        // getInt returns its default of 0 for the missing one. A ThisBoyId of -1 counts as absent
        // because -1 is the value that marks a missing id.
        if (extras.getParcelable("Guy") != null) {
            Guy g = extras.getParcelable("Guy");
            mModel.setGuy(g);
        } else if (extras.getInt("ThisBoyId", -1) != -1) {
            mThisBoyId = extras.getInt("ThisBoyId");
            mThatBoyId = extras.getInt("ThatBoyId");
        } else {
            // Processing continues after this toast. The ids stay -1 and the model has no guy, so
            // UpdateUI runs below and draws its error state.
            Toast toast = Toast.makeText(getApplicationContext(), "ERROR 465. Email help@support.example", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        // Logs one view-item analytics event each time this screen is created, through the
        // FirebaseAnalytics instance held by WapoApplication.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "aProfileView");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ProfileView");
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "View");
        WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        // Every view must be looked up before UpdateUI runs below, because UpdateUI and the
        // listeners it attaches use these fields directly.
        mProfileParent = (RelativeLayout) this.findViewById(R.id.profile_parent);
        mTvUsername = (TextView) this.findViewById(R.id.username);
        mTvOnlineText = (TextView) this.findViewById(R.id.onlinetext);
        mTvStats = (TextView) this.findViewById(R.id.profile_item_stats_value);
        mTvStatsSubtitle = (TextView) this.findViewById(R.id.profile_item_stats_subtitle);
        mBtn = (ImageButton) this.findViewById(R.id.profile_photos_button);
        mTvDistance = (TextView) this.findViewById(R.id.profile_item_distance_value);
        mTvDistanceSubtitle = (TextView) this.findViewById(R.id.profile_item_distance_subtitle);
        mLlPhotosHolder = (LinearLayout) this.findViewById(R.id.profile_item_photos);
        mTvPhotos = (TextView) this.findViewById(R.id.profile_item_photos_value);
        mTvTagLine = (TextView) this.findViewById(R.id.profile_item_tagline_value);
        mTvTagLineSubtitle = (TextView) this.findViewById(R.id.profile_item_tagline_subtitle);
        mLlInstagramHolder = (LinearLayout) this.findViewById(R.id.profile_item_instagram);
        mTvInstagram = (TextView) this.findViewById(R.id.profile_item_instagram_value);
        mTvInstagramSubtitle = (TextView) this.findViewById(R.id.profile_item_instagram_subtitle);
        mLlTwitterHolder = (LinearLayout) this.findViewById(R.id.profile_item_twitter);
        mTvTwitter = (TextView) this.findViewById(R.id.profile_item_twitter_value);
        mTvTwitterSubtitle = (TextView) this.findViewById(R.id.profile_item_twitter_subtitle);
        mBtnIsTravelling = (DroidiconBadge) this.findViewById(R.id.profile_istravelling);
        mBtnIsFavourite = (DroidiconBadge) this.findViewById(R.id.profile_isfavourite);
        mBtnIsFavouriteNo = (DroidiconBadge) this.findViewById(R.id.profile_isfavourite_no);
        mBtnIsBlocked = (DroidiconBadge) this.findViewById(R.id.profile_isblocked);
        mBtnIsBlockedNo = (DroidiconBadge) this.findViewById(R.id.profile_isblocked_no);
        mBtnTracks = (DroidiconBadge) this.findViewById(R.id.profile_tracks);
        mBtnInstagram = (DroidiconBadge) this.findViewById(R.id.profile_view_instagram);
        mBtnTwitter = (DroidiconBadge) this.findViewById(R.id.profile_view_twitter);
        mBtnRequestPrivates = (DroidiconBadge) this.findViewById(R.id.profile_request_privates);
        // Floating button by com.getbase:
        mBtnSendMessage = (FloatingActionButton) this.findViewById(R.id.fab);

        // If we were given the Guy object from somewhere else, then we can use that model to 
        // UpdateUI() straight away, rather than having to go back to the server
        if (mThisBoyId == -1 && mThatBoyId == -1) {
            // Reached whenever neither id was set. That covers both a passed Guy and the case
            // where the extras were missing, and in the latter UpdateUI takes its error branch.
            UpdateUI();
        } else {
            // 11: fetch the profile for these two boy ids
            mController.handleMessage(ProfileController.MESSAGE_LOAD_PROFILE, new int[] {mThisBoyId, mThatBoyId});
        }

        // Show the full screen ad if it exists, is ready and hasn't failed
        if (WapoApplication.gInterstitial != null && WapoApplication.gInterstitial.isReady() && !WapoApplication.gDidInterstitialFail) {
            // The current time in epoch milliseconds is stored as a string just before the ad is
            // shown. The ad is shown only when it exists, reports ready and no earlier failure was
            // recorded.
            PrimitiveDataStorage.saveString(this, "kDtLastShowedFullScreenAdFromProfileView", String.valueOf((new Date()).getTime()));
            WapoApplication.gInterstitial.show();
        } else if (WapoApplication.isUserSubscribed(this) && PrimitiveDataStorage.getString(this, "kPremiumType").equalsIgnoreCase("free")) {
            // Do nothing
        }
    }

    protected void onDestroy() {
        super.onDestroy();

    }

    // Once we get information about this guy back from the server
    private void UpdateUI() {

        // Runs from onCreate when a Guy was passed, or from a runnable that handleMessage posts
        // after either a finished or a failed load. Each run with a guy also sends one view track
        // through the controller. handleMessage ignores the track's done message and only logs its
        // error.
        if (mModel.getGuy() != null) {

            // The profile root is made visible only in this branch, once a guy is present.
            mProfileParent.setVisibility(View.VISIBLE);

            // If this guy is yourself, show a toast
            if (mModel.getGuy().getUid() == WapoApplication.getAccountId(getApplicationContext())) {
                // isWapaBuild chooses between two variants of the user-facing text. The same split
                // recurs for the photo, travelling and deleted-profile toasts below.
                if (WapoApplication.isWapaBuild(getApplicationContext())) {
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.own_profile_brenda),Toast.LENGTH_LONG);            	
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.own_profile),Toast.LENGTH_LONG);            	
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }

            // 7: send track, 5 is the track type used for marking the profile as viewed
            mController.handleMessage(ProfileController.MESSAGE_TRACK, ProfileController.TRACK_VIEW);
            
            // Best quality main photo
            final String photoUrlLargeLegacy = "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gProfilePhotoLargePath + "/" + mModel.getGuy().getBestMainPhotoFilename();
            // Both URLs use the same filename. The 720 path is tried first, and the older large
            // path is used only as the fallback inside the callback below.
            final String photoUrlLarge = "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gProfilePhotoLargePath720 + "/" + mModel.getGuy().getBestMainPhotoFilename();
            final AQuery aq = new AQuery(getApplicationContext());
            // Memory and file caching are both on, and no target width or fallback image is set.
            // Because a callback is passed, the image is applied only inside it: on HTTP 200 the
            // bitmap is set, and any other status triggers one more load from the legacy URL, this
            // time without a callback.
            aq.id(mBtn).image(photoUrlLarge, true, true, 0, 0, new BitmapAjaxCallback() {
                @Override
                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    if (status.getCode() == 200) {
                        iv.setImageBitmap(bm);
                    } else {
                        // Something has gone wrong with trying to get the new sized photo, try original size:
                        aq.id(mBtn).image(photoUrlLargeLegacy, true, true, 0, 0);
                    }
                }
            });

            // Send message button
            mBtnSendMessage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The guy is read at tap time, so the conversation always uses the model's
                    // current guy. The extras carry the viewer's account id, the other uid, a flag
                    // marking this profile screen as the origin, and the other username.
                    Intent intentMessages = new Intent(getApplicationContext(), ConversationActivity.class);
                    intentMessages.putExtra("thisBoyId", WapoApplication.getAccountId(getApplicationContext()));
                    intentMessages.putExtra("thatBoyId", mModel.getGuy().getUid());
                    intentMessages.putExtra("isFromProfile", true);
                    intentMessages.putExtra("usernameThatBoy", mModel.getGuy().getUsername());
                    startActivity(intentMessages);
                }
            });

            // Profile photo click / tap, to load the full screen image view:
            mBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    // Fades to 95% opacity over 25 ms and reverses once, about 50 ms in total,
                    // ending fully opaque. The real action waits for onAnimationEnd so the flash
                    // is seen first.
                    Animation anim = new AlphaAnimation(1.0f, 0.95f);
                    anim.setDuration(25);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setRepeatCount(1);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation anim) {
                        }

                        public void onAnimationRepeat(Animation anim) {
                        }

                        public void onAnimationEnd(Animation anim) {
                            // With no public photos, the private and unrated counts are summed to
                            // pick a toast. A sum of 0 says there are no photos yet, 1 picks the
                            // singular request text, and 2 or more picks the plural text.
                            if (mModel.getGuy().getPublicPhotosCount() == 0) {
                                int privatePhotoCount = mModel.getGuy().getPrivatePhotosCount() + mModel.getGuy().getUnratedPhotosCount();
                                if (privatePhotoCount == 0) {
                                    if (WapoApplication.isWapaBuild(getApplicationContext())) {
                                        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_photos_yet_brenda),Toast.LENGTH_SHORT);            	
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    } else {
                                        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_photos_yet),Toast.LENGTH_SHORT);            	
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                } else if (privatePhotoCount == 1) {
                                    if (WapoApplication.isWapaBuild(getApplicationContext())) {
                                        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.one_private_photo_to_request_brenda),Toast.LENGTH_LONG);                                	
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    } else {
                                        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.one_private_photo_to_request),Toast.LENGTH_LONG);                                	
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                } else {
                                    if (WapoApplication.isWapaBuild(getApplicationContext())) {
                                        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.private_photos_to_request_brenda),Toast.LENGTH_LONG);                                	
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    } else {
                                        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.private_photos_to_request),Toast.LENGTH_LONG);                                	
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                }
                            } else {
                                // Only public filenames reach the viewer, and it opens at index 0,
                                // the first public photo.
                                ArrayList<String> photoFilenames = mModel.getGuy().getPublicPhotoFilenames();
                                Intent intent = new Intent(getApplicationContext(), FullScreenViewActivity.class);
                                intent.putStringArrayListExtra("photoFilenames", photoFilenames);
                                intent.putExtra("position", 0);
                                startActivity(intent);
                            }
                        }
                    });
                    v.startAnimation(anim);
                }
            });

            // Click listener for the travelling badge:
            mBtnIsTravelling.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    // A stronger flash than the photo's: down to half opacity over 75 ms and back,
                    // so about 150 ms pass before the toast explains the badge.
                    Animation anim = new AlphaAnimation(1.0f, 0.5f);
                    anim.setDuration(75);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setRepeatCount(1);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation anim) {}
                        public void onAnimationRepeat(Animation anim) {}
                        public void onAnimationEnd(Animation anim) {
                            if (WapoApplication.isWapaBuild(v.getContext())) {
                                Toast toast = Toast.makeText(v.getContext(), getResources().getString(R.string.is_travelling_brenda),Toast.LENGTH_LONG);                            	
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            } else {
                                Toast toast = Toast.makeText(v.getContext(), getResources().getString(R.string.is_travelling),Toast.LENGTH_LONG);                            	
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }    
                    });
                    v.startAnimation(anim);
                }
            });

            // Click listener for the Favouriting:
            mBtnIsFavourite.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    Animation anim = new AlphaAnimation(1.0f, 0.50f);
                    anim.setDuration(25);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setRepeatCount(1);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation anim) {
                        }

                        public void onAnimationRepeat(Animation anim) {
                        }

                        public void onAnimationEnd(Animation anim) {
                            // Sends the inverse of the model's current flag, so a tap on either
                            // badge of the favourite pair toggles the state. The badges themselves
                            // change only later, in addFavouriteDone, once the controller reports
                            // success.
                            Boolean addingFavourite = !mModel.getGuy().getIsFavourite();
                            // 1: add / remove favourite
                            mController.handleMessage(ProfileController.MESSAGE_FAVOURITE, addingFavourite);
                        }
                    });
                    v.startAnimation(anim);
                }
            });
            
         // Click listener for the Favouriting:
            mBtnIsFavouriteNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    Animation anim = new AlphaAnimation(1.0f, 0.50f);
                    anim.setDuration(25);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setRepeatCount(1);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation anim) {
                        }

                        public void onAnimationRepeat(Animation anim) {
                        }

                        public void onAnimationEnd(Animation anim) {
                            // Get the opposite of existing favourite state:
                            Boolean addingFavourite = !mModel.getGuy().getIsFavourite();
                            mController.handleMessage(ProfileController.MESSAGE_FAVOURITE, addingFavourite);
                        }
                    });
                    v.startAnimation(anim);
                }
            });


         // Click listener for the Blocking:
            mBtnIsBlocked.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    Animation anim = new AlphaAnimation(1.0f, 0.50f);
                    anim.setDuration(25);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setRepeatCount(1);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation anim) {
                        }

                        public void onAnimationRepeat(Animation anim) {
                        }

                        public void onAnimationEnd(Animation anim) {
                            // Get the opposite of existing blocking state:
                            Boolean addingBlocking = !mModel.getGuy().getIsBlocked();
                            // 4: add / remove blocking
                            mController.handleMessage(ProfileController.MESSAGE_BLOCK, addingBlocking);
                        }
                    });
                    v.startAnimation(anim);
                }
            });
            
            // Click listener for the Blocking:
            mBtnIsBlockedNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    Animation anim = new AlphaAnimation(1.0f, 0.50f);
                    anim.setDuration(25);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setRepeatCount(1);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation anim) {
                        }

                        public void onAnimationRepeat(Animation anim) {
                        }

                        public void onAnimationEnd(Animation anim) {
                            // Get the opposite of existing blocking state:
                            Boolean addingBlocking = !mModel.getGuy().getIsBlocked();
                            mController.handleMessage(ProfileController.MESSAGE_BLOCK, addingBlocking);
                        }
                    });
                    v.startAnimation(anim);
                }
            });


            // User icons, top of screen (Favourite / Blocked / Traveling)
            if (mModel.getGuy().getIsTravelling()) {
                // The travelling badge uses GONE and takes no space when hidden. Each favourite
                // and block pair uses INVISIBLE instead, so the badge that is swapped in keeps its
                // place in the layout.
                mBtnIsTravelling.setVisibility(View.VISIBLE);
            } else {
                mBtnIsTravelling.setVisibility(View.GONE);
            }
            // Exactly one badge of each pair is visible here, and the uid check below can still
            // hide both.
            if (mModel.getGuy().getIsFavourite()) {
                mBtnIsFavourite.setVisibility(View.VISIBLE);
                mBtnIsFavouriteNo.setVisibility(View.INVISIBLE);
            } else {
                mBtnIsFavourite.setVisibility(View.INVISIBLE);
                mBtnIsFavouriteNo.setVisibility(View.VISIBLE);
            }
            if (mModel.getGuy().getIsBlocked()) {
                mBtnIsBlocked.setVisibility(View.VISIBLE);
                mBtnIsBlockedNo.setVisibility(View.INVISIBLE);
            } else {
                mBtnIsBlocked.setVisibility(View.INVISIBLE);
                mBtnIsBlockedNo.setVisibility(View.VISIBLE);
            }
            // Default profiles (uids 1-4) and your own profile get no actions
            if (mModel.getGuy().getUid() == 1 || mModel.getGuy().getUid() == 2 ||
                mModel.getGuy().getUid() == 3 || mModel.getGuy().getUid() == 4 ||
                mModel.getGuy().getUid() == WapoApplication.getAccountId(getApplicationContext())) {
                // This block runs after the pairs above have been set, so for uids 1 to 4 or the
                // viewer's own uid it overrides them. mMenu may still be null on the first draw
                // from onCreate because the options menu is built later; onPrepareOptionsMenu
                // clears it for the same uids.
                mBtnIsFavourite.setVisibility(View.INVISIBLE);
                mBtnIsFavouriteNo.setVisibility(View.INVISIBLE);
                mBtnIsBlocked.setVisibility(View.INVISIBLE);
                mBtnIsBlockedNo.setVisibility(View.INVISIBLE);
                mBtnTracks.setVisibility(View.INVISIBLE);
                mBtnRequestPrivates.setVisibility(View.INVISIBLE);
                mLlPhotosHolder.setClickable(false);
                mBtnSendMessage.setVisibility(View.INVISIBLE);
                if (mMenu != null) mMenu.clear();
            }

            // Username and basic information:
            mTvUsername.setText(mModel.getGuy().getUsername().trim());
            // The last-seen text is shown as the model gives it, with no formatting here.
            mTvOnlineText.setText(mModel.getGuy().getLastSeenOnline());
            int privatePhotosCount = mModel.getGuy().getPrivatePhotosCount();
            int unratedPhotosCount = mModel.getGuy().getUnratedPhotosCount();
            // The count covers private and unrated photos together. For example, 2 private and 1
            // unrated give "3 " followed by the private_photos_count_suffix text. A total of exactly 1
            // switches to the singular string instead.
            String privateRequestLine = (privatePhotosCount + unratedPhotosCount) + " " + getResources().getString(R.string.private_photos_count_suffix);
            if (privatePhotosCount + unratedPhotosCount == 1) {
                privateRequestLine = getResources().getString(R.string.ios_private_photo_singular);
            }
            mTvPhotos.setText(privateRequestLine);

            // A result of length 0 or 1 counts as empty. That includes the empty string
            // statsFormatted returns for uids 1 to 4, or when age, role, height and weight are all
            // unset, and in that case both the value and its subtitle are hidden.
            String statsLine = statsFormatted(mModel.getGuy());
            if (statsLine == null || statsFormatted(mModel.getGuy()).length() <= 1) {
                mTvStats.setVisibility(View.GONE);
                mTvStatsSubtitle.setVisibility(View.GONE);
            } else {
                mTvStats.setText(statsLine);
            }

            // Written as !(distance > 0) so that a zero, negative or NaN distance all hide the
            // row. For example, NaN fails distance > 0 and is hidden, where distance <= 0 would
            // have let it through. Uids 1 to 4 hide the row whatever their distance.
            if (!(mModel.getGuy().getDistance() > 0) || mModel.getGuy().getUid() == 1 || mModel.getGuy().getUid() == 2 || mModel.getGuy().getUid() == 3 || mModel.getGuy().getUid() == 4) {
                mTvDistance.setVisibility(View.GONE);
                mTvDistanceSubtitle.setVisibility(View.GONE);
            } else {
                String distanceLine = distanceFormatted(mModel.getGuy().getDistance());
                mTvDistance.setText(distanceLine);
            }
            
            // Hide the tagline if there is none
            String taglineLine = mModel.getGuy().getTagLine();
            // Like the Instagram and Twitter rows, a value that trims to one character or none
            // counts as absent. A tagline of " x " is hidden, while "hi" is shown trimmed.
            if (taglineLine == null || taglineLine.trim().length() <= 1) {
                mTvTagLine.setVisibility(View.GONE);
                mTvTagLineSubtitle.setVisibility(View.GONE);
            } else {
                mTvTagLine.setText(taglineLine.trim());
            }

            // Instagram subviews, try to hide if there is no such info
            final String instagram = mModel.getGuy().getInstagram();
            // The handle is final so the listeners below can capture it. When it is absent, the
            // text, the subtitle and the button are all removed, and no listener is attached to
            // the row.
            if (instagram == null || instagram.trim().length() <= 1) {
                mTvInstagram.setVisibility(View.GONE);
                mTvInstagramSubtitle.setVisibility(View.GONE);
                mBtnInstagram.setVisibility(View.GONE);
            } else {
                mTvInstagram.setText(instagram.trim());
                mBtnInstagram.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        Animation anim = new AlphaAnimation(1.0f, 0.5f);
                        anim.setDuration(75);
                        anim.setInterpolator(new LinearInterpolator());
                        anim.setRepeatCount(1);
                        anim.setRepeatMode(Animation.REVERSE);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation anim) {}
                            public void onAnimationRepeat(Animation anim) {}
                            public void onAnimationEnd(Animation anim) {
                                // The handle is trimmed and every "@" is removed before it is
                                // appended to the Instagram base address, so " @name " opens the
                                // page for "name". The web view uses the activity as its context
                                // and the app's primary dark colour for its progress bar.
                                String url = "http://instagram.com/" + instagram.trim().replace("@","");
                                new FinestWebView.Builder(ProfileMaterialActivity.this)
                                    .titleDefault(getResources().getString(R.string.textview_title_instagram))
                                    .progressBarColor(getResources().getColor(R.color.primary_dark))
                                    .show(url);
                            }
                        });
                        v.startAnimation(anim);
                    }
                });

                // Tapping the row opens the same page at once, without the button's flash.
                mLlInstagramHolder.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String url = "http://instagram.com/" + instagram.trim().replace("@","");
                        new FinestWebView.Builder(ProfileMaterialActivity.this)
                            .titleDefault(getResources().getString(R.string.textview_title_instagram))
                            .progressBarColor(getResources().getColor(R.color.primary_dark))
                            .show(url);
                    }
                });
            }

            // Twitter subviews, try to hide if there is no such info
            final String twitter = mModel.getGuy().getTwitter();
            // Mirrors the Instagram block: hidden when the trimmed handle has at most one
            // character; otherwise the button flashes and then opens the mobile Twitter page,
            // while the row opens it directly.
            if (twitter == null || twitter.trim().length() <= 1) {
                mTvTwitter.setVisibility(View.GONE);
                mTvTwitterSubtitle.setVisibility(View.GONE);
                mBtnTwitter.setVisibility(View.GONE);
            } else {
                mTvTwitter.setText(twitter.trim());
                mBtnTwitter.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        Animation anim = new AlphaAnimation(1.0f, 0.5f);
                        anim.setDuration(75);
                        anim.setInterpolator(new LinearInterpolator());
                        anim.setRepeatCount(1);
                        anim.setRepeatMode(Animation.REVERSE);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation anim) {}
                            public void onAnimationRepeat(Animation anim) {}
                            public void onAnimationEnd(Animation anim) {
                                // Every "@" is removed after trimming, so "@name" and "name" open
                                // the same page.
                                String url = "http://m.twitter.com/" + twitter.trim().replace("@","");
                                new FinestWebView.Builder(ProfileMaterialActivity.this)
                                    .titleDefault(getResources().getString(R.string.textview_title_twitter))
                                    .progressBarColor(getResources().getColor(R.color.primary_dark))
                                    .show(url);
                            }
                        });
                        v.startAnimation(anim);
                    }
                });

                mLlTwitterHolder.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String url = "http://m.twitter.com/" + twitter.trim().replace("@","");
                        new FinestWebView.Builder(ProfileMaterialActivity.this)
                            .titleDefault(getResources().getString(R.string.textview_title_twitter))
                            .progressBarColor(getResources().getColor(R.color.primary_dark))
                            .show(url);
                    }
                });
            }

            // ------
            // End of lines with text written, let's add some new listeners and visibilities.
            // ------

            // Generate the tracks popup menu
            final IconizedMenu popupTracksMenu = new IconizedMenu(this, findViewById(R.id.profile_tracks));
            // The popup is rebuilt on each UpdateUI call and anchored on the tracks badge. The
            // final local is captured by the badge listener below, which keeps it reachable after
            // this method returns.
            MenuInflater inflaterTracks = popupTracksMenu.getMenuInflater();
            inflaterTracks.inflate(R.menu.tracks, popupTracksMenu.getMenu());
            // Each known item shows a snackbar on the profile root straight away and then asks the
            // controller to send the matching track type. The snackbar does not wait for the
            // controller's answer.
            popupTracksMenu.setOnMenuItemClickListener(new IconizedMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // 7: send track with the given track type
                    if (item.getItemId() == R.id.menu_tracks_hot) {
                        Snackbar.make(findViewById(R.id.profile_parent), getResources().getString(R.string.track_sent), Snackbar.LENGTH_SHORT).show();
                        // Menu items map to track types 0 to 3. Clear sends 4 and shows the
                        // track_cleared text instead of track_sent.
                        mController.handleMessage(ProfileController.MESSAGE_TRACK, ProfileController.TRACK_HOT);
                    } else if (item.getItemId() == R.id.menu_tracks_wink) {
                        Snackbar.make(findViewById(R.id.profile_parent), getResources().getString(R.string.track_sent), Snackbar.LENGTH_SHORT).show();
                        mController.handleMessage(ProfileController.MESSAGE_TRACK, ProfileController.TRACK_WINK);
                    } else if (item.getItemId() == R.id.menu_tracks_meet) {
                        Snackbar.make(findViewById(R.id.profile_parent), getResources().getString(R.string.track_sent), Snackbar.LENGTH_SHORT).show();
                        mController.handleMessage(ProfileController.MESSAGE_TRACK, ProfileController.TRACK_MEETLATER);
                    } else if (item.getItemId() == R.id.menu_tracks_drink) {
                        Snackbar.make(findViewById(R.id.profile_parent), getResources().getString(R.string.track_sent), Snackbar.LENGTH_SHORT).show();
                        mController.handleMessage(ProfileController.MESSAGE_TRACK, ProfileController.TRACK_DRINK);
                    } else if (item.getItemId() == R.id.menu_tracks_clear) {
                        Snackbar.make(findViewById(R.id.profile_parent), getResources().getString(R.string.track_cleared), Snackbar.LENGTH_SHORT).show();
                        mController.handleMessage(ProfileController.MESSAGE_TRACK, ProfileController.TRACK_CLEAR);
                    } else {
                        Log.e(WapoApplication.getTag(), "Error, this item in the popup menu doesn't exist"); 
                    }
                    // Returning true marks every click as consumed, including the unknown item
                    // that was only logged.
                    return true;
                }
            });

            // Now that we have the popup menu defined (within scope for later access), create a listener for showing it, tracks:
            mBtnTracks.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    Animation anim = new AlphaAnimation(1.0f, 0.5f);
                    anim.setDuration(75);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setRepeatCount(1);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation anim) {}
                        public void onAnimationRepeat(Animation anim) {}
                        public void onAnimationEnd(Animation anim) {
                            // Show the popup menu, defined above:
                            popupTracksMenu.show();
                        }
                    });
                    v.startAnimation(anim);
                }
            });

            // If there are no private photos, there is nothing to request
            if (privatePhotosCount + unratedPhotosCount == 0) {
                // With a total of 0, the request button is removed from the layout. The row's
                // clickable flag set here is undone by setOnClickListener below and then worked
                // out again from the button's visibility. For uids 1 to 4 or the viewer's own uid
                // the button is INVISIBLE, so the row also ends up unclickable; a foreign uid with
                // 3 photos leaves it clickable.
                mBtnRequestPrivates.setVisibility(View.GONE);
                mLlPhotosHolder.setClickable(false);
            }

            // Listeners for Private request items.
            mBtnRequestPrivates.setOnClickListener(new View.OnClickListener() {
                // The button holds no state of its own. Each tap sends MESSAGE_REQUEST_PRIVATES
                // with no payload after a 150 ms flash, and the confirming snackbar comes from
                // sendPrivateRequestDone only when the controller reports success.
                public void onClick(final View v) {
                    Animation anim = new AlphaAnimation(1.0f, 0.5f);
                    anim.setDuration(75);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setRepeatCount(1);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation anim) {}
                        public void onAnimationRepeat(Animation anim) {}
                        public void onAnimationEnd(Animation anim) {
                            // 10: send private photo request
                            mController.handleMessage(ProfileController.MESSAGE_REQUEST_PRIVATES, null);
                        }
                    });
                    v.startAnimation(anim);
                }
            });

            // Tapping the photos row acts like tapping the request button
            mLlPhotosHolder.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // callOnClick runs the button's own listener, flash included, so the row and
                    // the button send the same request.
                    mBtnRequestPrivates.callOnClick();
                }
            });
            // setOnClickListener makes the row clickable again; it stays so only while the request button shows
            mLlPhotosHolder.setClickable(mBtnRequestPrivates.getVisibility() == View.VISIBLE);
          
        } else {
            // No model data: show an error state
            if (mMenu != null) mMenu.clear();
            // Every badge is removed with GONE, and the menu is cleared when it exists, so no
            // action can target a guy that is not there.
            mBtnIsTravelling.setVisibility(View.GONE);
            mBtnIsFavourite.setVisibility(View.GONE);
            mBtnIsFavouriteNo.setVisibility(View.GONE);
            mBtnIsBlocked.setVisibility(View.GONE);
            mBtnIsBlockedNo.setVisibility(View.GONE);
            mTvUsername.setText("Uh-oh :-(");
            mTvOnlineText.setText("Something's gone wrong");

            // A fixed placeholder image on the older large path. Unlike the main photo, it has no
            // callback or fallback, and it fades in when it is fetched from the network.
            String photoFilename = "d7206f7a-dbd2-485d-8477-68cb2d5d302d.jpg";
            final String photoUrlLarge = "http://" + WapoApplication.gStorageUrl + "/" + WapoApplication.gProfilePhotoLargePath + "/" + photoFilename;
            AQuery aq = new AQuery(getApplicationContext());
            aq.id(mBtn).image(photoUrlLarge, true, true, 0, 0, null, AQuery.FADE_IN_NETWORK);
        }
    }

	// Format "24.  Active.  3' 11\" ". Age, role, height fully formatted.
	public String statsFormatted(Guy g) {
		// Each part that is set ends with ".  " except a trailing height or weight. In metric, age
		// 24, role 1 and height 180 give "24.  ", then the role-1 spinner text with ".  ", then
		// "180cm". With no height or weight, the string ends with the ".  " from the role or the
		// age.
		String statsFormatted = "";
		// Only generate a stats line if the guy isn't one of the default profiles, so excluding 1,2,3,4.
	    if (g.getUid() != 1 && g.getUid() != 2 && g.getUid() != 3 && g.getUid() != 4) {
	        String ageString = "";
	        String heightString = "";
	        String weightString = "";        	
	        String heightAndWeight = "";
	        if (g.getAge() > 0) {
	         	ageString = g.getAge() + ".  ";
	        }
	        if (g.getHeight() > 0) {
	        	heightString = heightFormatted(g.getHeight());
	        }
	        if (g.getWeight() > 0) {
	        	weightString = weightFormatted(g.getWeight());
	        }
	        // Joins with ".  " only when both parts exist: height "181cm" and weight "75kg" give
	        // "181cm.  75kg", while height alone gives just "181cm".
	        if (heightString.length() + weightString.length() > 0) {
	            // We should have a ".  " between the text blocks, when there are two
	        	heightAndWeight = heightString + (heightString.length() > 0 && weightString.length() > 0 ? ".  " : "") + weightString;
	        }
	        statsFormatted = ageString + shortenRole(g.getRole()) + heightAndWeight;
	    }
		return statsFormatted;
	}

	// Turns the role value into its spinner text followed by ".  "
	public String shortenRole(int role) {
		// Roles 1 to 5 map to the five spinner texts. Zero, negative values and anything above 5
		// give "", so statsFormatted simply leaves the role out.
		String roleShort = "";
		if (role == 1) {
			roleShort = getResources().getString(R.string.spinner_role_active) + ".  ";
		} else if(role == 2) {
			roleShort = getResources().getString(R.string.spinner_role_activeversatile) + ".  ";
		} else if(role == 3) {
			roleShort = getResources().getString(R.string.spinner_role_versatile) + ".  ";
		} else if(role == 4) {
			roleShort = getResources().getString(R.string.spinner_role_passiveversatile) + ".  ";
		} else if(role == 5) {
			roleShort = getResources().getString(R.string.spinner_role_passive) + ".  ";
		}
		return roleShort;
	}

	// The distance is in miles; it is shown in miles for measurement systems 1 and 2, otherwise converted to km
	public String distanceFormatted(double distance) {
		String distanceFormatted = "";
		// The measurement system is requested on each call. "#.#" keeps at most one decimal and
		// drops a trailing zero, so 3.0 prints "3 miles away". Other systems multiply by 1.609344:
		// 2 miles gives 3.218688, which prints "3.2 km away". DecimalFormat uses the default
		// locale's decimal separator.
		if (WapoApplication.getMeasurementSystem(getApplicationContext()) == 1 ||
				WapoApplication.getMeasurementSystem(getApplicationContext()) == 2) {
			DecimalFormat df = new DecimalFormat("#.#");
			distanceFormatted = df.format(distance) + " miles away";
		} else {
			DecimalFormat df = new DecimalFormat("#.#");
			distanceFormatted = df.format(distance * 1.609344) + " km away";
			
		}
		
		return distanceFormatted; 
	}

	// Formatted from 180.5cm to 5' 11" for measurement systems 1 and 2, otherwise whole cm
	public String heightFormatted(double cm) {
		String formatted = "";
		if (cm > 0) {
			if (WapoApplication.getMeasurementSystem(getApplicationContext()) == 1 ||
					WapoApplication.getMeasurementSystem(getApplicationContext()) == 2) {
				// The whole-foot and remaining-inch values come from Measurements. If the inches
				// round to 12, for example 11.6, the foot count goes up by one and inches reset to
				// 0, so 5 feet 11.6 inches prints 6' 0" rather than 5' 12". Feet are cast with
				// (int), which truncates rather than rounds.
				double feet = Measurements.MetricHeightToFeet(cm);
				double inches = Measurements.MetricHeightToInchesRemaining(cm);
				// 11.5 inches or more round up to the next foot
				if (Math.round(inches) == 12) {
					feet++;
					inches = 0;
				}
				formatted = (int)feet + "' " + (int)Math.round(inches) + "\"";
			} else {
				// Metric rounds to the nearest whole centimetre: 180.5 gives 181cm and 180.4 gives
				// 180cm. A height of 0 or less never gets this far and returns "".
				int mt = (int)Math.round(cm);
				String units = "cm";
				formatted = mt + units;
			}
		}
		return formatted;
	}

	// Formatted as stones and pounds (system 1), pounds (system 2) or kg
	public String weightFormatted(double kg) {
		String formatted = "";
		if (kg > 0) {
			// System 1 rounds the stones and the remaining pounds from Measurements separately,
			// system 2 rounds the total pounds, and any other system rounds kilograms, so 72.4
			// gives "72kg". A weight of 0 or less returns "".
			if (WapoApplication.getMeasurementSystem(getApplicationContext()) == 1) {
				double st = Measurements.MetricWeightToStones(kg);
				double lbs = Measurements.MetricWeightToPoundsRemaining(kg);
				formatted = (int)Math.round(st) + "st " + (int)Math.round(lbs) + "lbs";
			}else if (WapoApplication.getMeasurementSystem(getApplicationContext()) == 2) {
				double lbs = Measurements.MetricWeightToPounds(kg);
				formatted = (int)Math.round(lbs) + "lbs";
			} else {
				int mt = (int)Math.round(kg);
				String units = "kg";
				formatted = mt + units;
			}
		}
		return formatted;
	}

    // Inflates the profile menu and keeps a reference to it
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first stops repeated calls from stacking duplicate items. The stored reference
        // is the one that UpdateUI and onPrepareOptionsMenu clear for uids 1 to 4 and for the
        // viewer's own profile.
        menu.clear();
        
        getMenuInflater().inflate(R.menu.profile_fragment, menu);
        mMenu = menu;
        
        return super.onCreateOptionsMenu(menu);
    }
    
    public boolean onOptionsItemSelected(final MenuItem item) {
    	// Home and upgrade are checked before the null-guy test, so both still work while the
    	// profile is loading or after it failed to load.
    	if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.menu_upgrade) {
            Intent intent = new Intent(this, SubscriptionsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
    	} else if (mModel.getGuy() == null) {
    		// Each report below names the guy, who is not loaded (yet)
    	} else if (item.getItemId() == R.id.menu_report_abusive) {
    		// Every report item builds the same address and differs only in its REPORT_TYPE
    		// constant. The query carries the identifier from getAccountUdid, the other uid, the
    		// type, the viewer's own account id and the app name, and ACTION_VIEW hands the result
    		// to whichever app handles web links.
    		Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse("https://reports.example/report.aspx?iPhoneIdentifier="+WapoApplication.getAccountUdid(ProfileMaterialActivity.this)+"&otherBoyId="+ mModel.getGuy().getUid()+"&reportType="+REPORT_TYPE_ABUSIVE+"&thisBoyId="+WapoApplication.getAccountId(ProfileMaterialActivity.this)+"&appName="+WapoApplication.gAppName ) );
			startActivity(browse);
    	} else if (item.getItemId() == R.id.menu_report_other) {
    		Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse("https://reports.example/report.aspx?iPhoneIdentifier="+WapoApplication.getAccountUdid(ProfileMaterialActivity.this)+"&otherBoyId="+ mModel.getGuy().getUid()+"&reportType="+REPORT_TYPE_OTHER+"&thisBoyId="+WapoApplication.getAccountId(ProfileMaterialActivity.this)+"&appName="+WapoApplication.gAppName ) );
			startActivity(browse);
    	} else if (item.getItemId() == R.id.menu_report_underage) {
    		Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse("https://reports.example/report.aspx?iPhoneIdentifier="+WapoApplication.getAccountUdid(ProfileMaterialActivity.this)+"&otherBoyId="+ mModel.getGuy().getUid()+"&reportType="+REPORT_TYPE_UNDERAGE+"&thisBoyId="+WapoApplication.getAccountId(ProfileMaterialActivity.this)+"&appName="+WapoApplication.gAppName ) );
			startActivity(browse);
    	} else if (item.getItemId() == R.id.menu_report_escort) {
    		Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse("https://reports.example/report.aspx?iPhoneIdentifier="+WapoApplication.getAccountUdid(ProfileMaterialActivity.this)+"&otherBoyId="+ mModel.getGuy().getUid()+"&reportType="+REPORT_TYPE_ESCORT+"&thisBoyId="+WapoApplication.getAccountId(ProfileMaterialActivity.this)+"&appName="+WapoApplication.gAppName ) );
			startActivity(browse);
    	} else if (item.getItemId() == R.id.menu_report_oldprofile) {
    		Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse("https://reports.example/report.aspx?iPhoneIdentifier="+WapoApplication.getAccountUdid(ProfileMaterialActivity.this)+"&otherBoyId="+ mModel.getGuy().getUid()+"&reportType="+REPORT_TYPE_OLDPROFILE+"&thisBoyId="+WapoApplication.getAccountId(ProfileMaterialActivity.this)+"&appName="+WapoApplication.gAppName ) );
			startActivity(browse);
    	} else if (item.getItemId() == R.id.menu_report_myphotos) {
    		Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse("https://reports.example/report.aspx?iPhoneIdentifier="+WapoApplication.getAccountUdid(ProfileMaterialActivity.this)+"&otherBoyId="+ mModel.getGuy().getUid()+"&reportType="+REPORT_TYPE_MYPHOTOS+"&thisBoyId="+WapoApplication.getAccountId(ProfileMaterialActivity.this)+"&appName="+WapoApplication.gAppName ) );
			startActivity(browse);
    	} else if (item.getItemId() == R.id.menu_report_photo) {
    		Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse("https://reports.example/report.aspx?iPhoneIdentifier="+WapoApplication.getAccountUdid(ProfileMaterialActivity.this)+"&otherBoyId="+ mModel.getGuy().getUid()+"&reportType="+REPORT_TYPE_PHOTO+"&thisBoyId="+WapoApplication.getAccountId(ProfileMaterialActivity.this)+"&appName="+WapoApplication.gAppName ) );
			startActivity(browse);
        } else {
            // Returning false leaves the unhandled item to the framework. Every handled branch,
            // including the empty null-guy branch, falls through to return true.
            Log.e(WapoApplication.getTag(), "Error. Should not be able to choose this item from options menu");
            return false;
        }
        return true;
    }
    
    // This is run every time the options menu is about to be (re)shown
    public boolean onPrepareOptionsMenu(Menu menu) {

        // If a menu has been inflated (size > 0) and the guy is one of the default
        // profiles or yourself, clear the menu.
        if (mModel != null && mModel.getGuy() != null && menu.size() > 0)
            if ((mModel.getGuy().getUid() == 1 ||
                 mModel.getGuy().getUid() == 2 ||
                 mModel.getGuy().getUid() == 3 ||
                 mModel.getGuy().getUid() == 4 ||
                 mModel.getGuy().getUid() == WapoApplication.getAccountId(this)) && mMenu != null)
                mMenu.clear();

        // By this point mMenu, the menu kept at creation, has been cleared for uids 1 to 4 or the
        // viewer's own uid whenever the passed menu still had items. The size check skips the work
        // once the menu is empty, and the superclass result decides whether the menu is displayed.
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Runs on the looper of the outbox Handler, which is the main one because that Handler was
     * created in onCreate. Each case that touches views still posts a Runnable through mHandler,
     * which runs it as a later message on the same queue. Any other value of what returns false,
     * so the Handler falls back to its own handleMessage.
     */
    public boolean handleMessage(Message message) {
    	
        boolean handled = true;
        switch (message.what) {
            case ProfileController.MESSAGE_FAVOURITE_DONE:
                // Favourite added / removed
            	mHandler.post(new Runnable() {
                    public void run() {
                		// The current guy is stored in a static field of WapoApplication before
                		// the badges are redrawn, so anything reading that field gets this guy
                		// after the favourite change.
                		WapoApplication.gDirtyGuyFromProfileFragment = mModel.getGuy();
                		if (WapoApplication.isUserSubscribed(ProfileMaterialActivity.this) && !PrimitiveDataStorage.getString(ProfileMaterialActivity.this, "kPremiumType").equalsIgnoreCase("free")) {
                			addFavouriteDone();
                		} else {
                			addFavouriteDone();
                		}
                    }
                });
                break;
            case ProfileController.MESSAGE_FAVOURITE_ERROR:
                // Favourite state unchanged
            	mHandler.post(new Runnable() {
                    public void run() {
                        // The model's unchanged flag tells which request failed: a guy who is
                        // still a favourite means removal failed, and otherwise adding failed.
                        if (mModel.getGuy().getIsFavourite()) {
                            Toast toast = Toast.makeText(ProfileMaterialActivity.this, getResources().getString(R.string.unfavourite_failed),Toast.LENGTH_SHORT);            	
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                    	} else {
                            Toast toast = Toast.makeText(ProfileMaterialActivity.this, getResources().getString(R.string.favourite_failed),Toast.LENGTH_SHORT);            	
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                    	}
                    }
                });
                break;
            case ProfileController.MESSAGE_BLOCK_DONE:
                // Blocking added / removed
            	mHandler.post(new Runnable() {
                    public void run() {
                		// Stores the guy in the same static field as the favourite case, then
                		// addBlockingDone redraws the block pair.
                		WapoApplication.gDirtyGuyFromProfileFragment = mModel.getGuy();
                		if (WapoApplication.isUserSubscribed(ProfileMaterialActivity.this) && !PrimitiveDataStorage.getString(ProfileMaterialActivity.this, "kPremiumType").equalsIgnoreCase("free")) {
                			addBlockingDone();
                		} else {
                			addBlockingDone();            				
                		}
                    }
                });
                break;
            case ProfileController.MESSAGE_BLOCK_ERROR:
                // Blocking state unchanged
            	mHandler.post(new Runnable() {
                    public void run() {
                        // As with favourites, a guy who is still blocked means unblocking failed,
                        // and one who is not blocked means blocking failed.
                        if (mModel.getGuy().getIsBlocked()) {
                            Toast toast = Toast.makeText(ProfileMaterialActivity.this, getResources().getString(R.string.blocking_change_failed),Toast.LENGTH_SHORT);            	
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                    	} else {
                            Toast toast = Toast.makeText(ProfileMaterialActivity.this, getResources().getString(R.string.block_failed),Toast.LENGTH_SHORT);            	
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                    	}
                    }
                });
                break;
            case ProfileController.MESSAGE_TRACK_DONE:
                // Do nothing
                break;
            case ProfileController.MESSAGE_TRACK_ERROR:
                // A failed track is only logged. The snackbar from the tracks menu has already
                // been shown by then.
                Log.e(WapoApplication.getTag(), "Error sending track");
                break;
            // A finished load and a failed load both redraw. A failed load that leaves no guy in
            // the model ends in UpdateUI's error state.
            case ProfileController.MESSAGE_LOAD_PROFILE_DONE:
            	mHandler.post(new Runnable() {
                   public void run() {
                       UpdateUI();
                   }
                });
                break;
            case ProfileController.MESSAGE_LOAD_PROFILE_ERROR:
            	mHandler.post(new Runnable() {
                   public void run() {
                       UpdateUI();
                   }
                });
                break;
            case ProfileController.MESSAGE_LOAD_PROFILE_DELETED:
                // The profile has been deleted
                mHandler.post(new Runnable() {
                   // The toast is shown before finish(). A toast outlives the activity that
                   // created it, so the message stays on screen after this screen closes.
                   public void run() {
                       if (WapoApplication.isWapaBuild(ProfileMaterialActivity.this)) {
                           Toast toast = Toast.makeText(ProfileMaterialActivity.this, getResources().getString(R.string.alert_deletedhisprofile_brenda),Toast.LENGTH_LONG);
                           toast.setGravity(Gravity.CENTER, 0, 0);
                           toast.show();
                       } else {
                           Toast toast = Toast.makeText(ProfileMaterialActivity.this, getResources().getString(R.string.alert_deletedhisprofile),Toast.LENGTH_LONG);
                           toast.setGravity(Gravity.CENTER, 0, 0);
                           toast.show();
                       }
                       finish();
                   }
                });
                break;
            // Only a successful private request is handled here. Any value of what that is not
            // listed in this switch returns false.
            case ProfileController.MESSAGE_REQUEST_PRIVATES_DONE:
                // Private photo request sent
                mHandler.post(new Runnable() {
                   public void run() {
                		if (WapoApplication.isUserSubscribed(ProfileMaterialActivity.this) && !PrimitiveDataStorage.getString(ProfileMaterialActivity.this, "kPremiumType").equalsIgnoreCase("free")) {
                			sendPrivateRequestDone();
                		} else {
                			sendPrivateRequestDone();            				
                		}
                   }
               });
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Runs only from the runnable posted after MESSAGE_FAVOURITE_DONE. It reads the model's
     * favourite flag at that moment, so the snackbar text and the visible badge both follow
     * whatever the model now holds.
     */
    public void addFavouriteDone() {
        if (mModel.getGuy().getIsFavourite()) {
            // Show snackbar "Added to your favourites"
            Snackbar.make(findViewById(R.id.profile_parent), getResources().getString(R.string.toast_favourited), Snackbar.LENGTH_SHORT).show();
            mBtnIsFavourite.setVisibility(View.VISIBLE);
            mBtnIsFavouriteNo.setVisibility(View.INVISIBLE);
    	} else {
    	    // Show snackbar "Removed from your favourites"
            Snackbar.make(findViewById(R.id.profile_parent), getResources().getString(R.string.toast_unfavourited), Snackbar.LENGTH_SHORT).show();
            mBtnIsFavourite.setVisibility(View.INVISIBLE);
            mBtnIsFavouriteNo.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Same pattern for blocking: the model's current flag picks the snackbar text and which badge
     * of the pair stays visible, with INVISIBLE keeping the hidden one's place.
     */
    public void addBlockingDone() {
    	 if (mModel.getGuy().getIsBlocked()) {
             // Show snackbar "Blocked user!"
             Snackbar.make(findViewById(R.id.profile_parent), getResources().getString(R.string.toast_blocked), Snackbar.LENGTH_SHORT).show();
             mBtnIsBlocked.setVisibility(View.VISIBLE);
             mBtnIsBlockedNo.setVisibility(View.INVISIBLE);
     	} else {
     	    // Show snackbar "Removed from your blocked items"
             Snackbar.make(findViewById(R.id.profile_parent), getResources().getString(R.string.toast_unblocked), Snackbar.LENGTH_SHORT).show();
             mBtnIsBlocked.setVisibility(View.INVISIBLE);
             mBtnIsBlockedNo.setVisibility(View.VISIBLE);
         }
    }
    
	/**
	 * Shown only after the controller reports MESSAGE_REQUEST_PRIVATES_DONE, so no snackbar
	 * appears for a request that does not complete.
	 */
	public void sendPrivateRequestDone() {
        // Show a snackbar to tell user that his request was sent.
        Snackbar.make(findViewById(R.id.profile_parent), getResources().getString(R.string.toast_requestsent), Snackbar.LENGTH_SHORT).show();
    }
	
    public void onResume() {
        super.onResume();
        // The same screen-name string goes to both the application-wide resume and pause hooks, so
        // the two calls can be matched to this activity.
        WapoApplication.globalOnResume(getApplicationContext(), "ProfileMaterialActivity");   
    }
    
    public void onPause() {
        super.onPause();
        WapoApplication.globalOnPause(getApplicationContext(), "ProfileMaterialActivity");
    }
}
