/*
 * Keeps the app's configuration and runtime state in public static fields and reads and writes
 * per-account values under PrimitiveDataStorage keys. It also owns two repeating alarms that
 * broadcast to GetMessagesReceiver and GetTracksCountReceiver. onCreate runs initialiseApp before
 * anything else, so gApplicationContext and the two Firebase objects exist before screens call the
 * remote config helpers, which dereference gFirebaseRemoteConfig without a null check. Screens
 * report to globalOnPause and globalOnResume, and these two re-arm the splash and lock flags after
 * a long absence. Every scheduling call reuses one PendingIntent per receiver, so repeated calls
 * replace the alarms instead of stacking them.
 */
package com.drasario;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;

import com.drasario.models.Guy;
import com.drasario.services.GetMessagesReceiver;
import com.drasario.services.GetTracksCountReceiver;
import com.drasario.utils.MyLocation;
import com.drasario.utils.PrimitiveDataStorage;
import com.digits.sdk.android.Digits;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.thefinestartist.Base;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

/**
 * Application class: app-wide settings and state, account values kept in PrimitiveDataStorage,
 * and the alarms that poll for new messages and tracks.
 */
public class WapoApplication extends Application {

    // Servers (host names, no scheme)
    public static String gServerGeneralGetPut = "localhost";
    /**
     * Every host and path here is a public, non-final static, so any code can reassign it at run
     * time and readers see whatever was assigned last.
     */
    public static String gServerAccountsGetPut = "localhost";
    public static String gServerMessagesPut = "localhost";
    public static String gServerMessagesGet = "localhost";
    public static String gServerMessagesPollGet = "localhost";
    public static String gServerBoysNearestGet = "localhost";
    public static String gServerGeocode = "localhost";
    public static String gServerTranslate = "localhost";
    public static String gStorageUrl = "localhost";

    // REST paths, upload paths (appended straight to a host) and storage folders
    public static String gRestServicePathGeneralGet = "general";
    public static String gRestServicePathGeneralPut = "general";
    public static String gRestServicePathAccountsGetPut = "accounts";
    public static String gRestServicePathMessagesGet = "messages";
    public static String gRestServicePathMessagesPut = "messages";
    public static String gRestServicePathTracksGet = "tracks";
    public static String gRestServicePathTracksPut = "tracks";
    public static String gRestServicePathUsersNearestGet = "users";
    /**
     * Unlike the REST paths above, these three begin with a slash.
     */
    public static String gUploadPhotoPath = "/upload-photo";
    public static String gUploadProfilePhotoPath = "/upload-profile-photo";
    public static String gUploadVideoPath = "/upload-video";
    public static String gGridThumbPath = "thumbs";
    public static String gGridThumbPath300 = "thumbs-300";
    public static String gProfilePhotoLargePath = "photos-large";
    public static String gProfilePhotoLargePath720 = "photos-720";
    public static String gVideosPath = "videos";
    public static String gVideoThumbnailPath = "video-thumbs";
    public static String gNoPhotoFilename = "nophoto.jpg";
    public static String gNoPhotoPlusFilename = "nophotoplus.jpg";

    // App identity sent to the server
    public static String gAppName = BuildConfig.FLAVOR;
    public static String gDeviceType = "android";
    public static String gClientVersion = BuildConfig.VERSION_NAME;

    // Keys and ad unit ids (placeholders)
    public static String gSharedKey = "shared-key-placeholder";
    public static String gPrivateKey = "private-key-placeholder";
    public static String gGoogleTranslateApiKey = "translate-key-placeholder";
    public static String bsixtyfourfin = "billing-key-placeholder";
    public static String gMoPubAdUnitIdentifier_FullScreen = "ad-unit-fullscreen-placeholder";
    public static String gMoPubAdUnitId_Medium = "ad-unit-medium-placeholder";
    /**
     * Only initMoPubViewSingleton reads this banner unit; the two public ad unit ids above are
     * read elsewhere.
     */
    private static final String MOPUB_AD_UNIT_BANNER = "ad-unit-banner-placeholder";

    /**
     * Messages are polled once a minute. setInexactRepeating lets the system shift and batch these
     * wakeups, so the real gap can be longer.
     */
    private static final long MESSAGES_POLL_INTERVAL_MS = 60000L;
    /**
     * Tracks are polled every fifteen minutes, using one of AlarmManager's standard intervals.
     */
    private static final long TRACKS_POLL_INTERVAL_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
    // A return after this long away counts as coming back to the app
    private static final long COME_BACK_AFTER_MS = 60000L;

    /**
     * initialiseApp sets this to the application context and never to an activity, so the static
     * reference keeps no screen alive. It is null until initialiseApp runs.
     */
    public static Context gApplicationContext;
    /**
     * These are created once. The null checks in initialiseApp stop a second call from replacing
     * them.
     */
    public static FirebaseAnalytics gFirebaseAnalytics;
    public static FirebaseRemoteConfig gFirebaseRemoteConfig;
    public static MoPubInterstitial gInterstitial;
    public static boolean gDidInterstitialFail = false;
    /**
     * Null until initMoPubViewSingleton runs. The one view is moved between screens, and a View
     * can have only one parent, so removeMoPubViewSingletonFromParent must run before another
     * screen adds it.
     */
    private static MoPubView sMoPubView;

    // Flags armed at a cold start
    public static boolean gShouldCheckIsBanned = true;
    public static boolean gShouldShowSplashScreen = true;
    public static boolean gShouldPossiblyShowLockedScreen = true;
    public static boolean gShouldShowProfileRegistrationOptions = true;

    public static boolean gHasShownLoginCreateView = false;
    public static boolean gIsBanned = false;
    public static boolean gIsSplashScreenShowing = false;
    public static boolean gIsApplicationPaused = false;
    public static boolean gPreferenceChanged = false;
    public static boolean gPreferenceChangedImageSize = false;
    public static boolean gFindingLocationInProgress = false;
    /**
     * Null until the first globalOnPause. globalOnResume treats a null value as no absence at all.
     */
    public static Date gDtLastGlobalOnPause;
    public static Date gDtLastGlobalOnResume;
    public static Date gDtLastUnlocked;
    public static Date gDtLastShowedFFA;
    public static Date gDtLastLoadedGuysNearest;
    public static Location gLocLastKnown;
    public static MyLocation gMyLocation;
    public static Guy gDirtyGuyFromProfileFragment;
    public static Uri gTempOutputFileUri;
    public static int gOtherBoyIdInActiveConversation = -1;
    public static int gMessageUnreadCount = 0;
    public static int gTrackCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        // This must come first, because the calls that follow and the rest of the class read the
        // static context and Firebase objects it sets.
        initialiseApp(this);
        Digits.with(this);
        Base.initialize(this);
        // Runs at every process start so the polling alarms are always set. Because the same
        // PendingIntents are reused, existing alarms are replaced rather than duplicated.
        schedulePolling(this);
    }

    /**
     * Calling this again only refreshes gApplicationContext; the Firebase objects keep their first
     * instances.
     */
    public static void initialiseApp(Context context) {
        gApplicationContext = context.getApplicationContext();

        if (gFirebaseAnalytics == null) {
            gFirebaseAnalytics = FirebaseAnalytics.getInstance(gApplicationContext);
        }
        if (gFirebaseRemoteConfig == null) {
            gFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // Until a fetch is activated, every getBoolean, getLong and getString answers with the
            // value from remote_config_defaults.
            gFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
        }
    }

    public static String getTag() {
        // The log tag used across the app, for example by MyLocation.
        return "Wapo";
    }

    // Build flavours: wapo, wapa, waposa, wapasa
    public static boolean isWapoBuild(Context context) {
        // startsWith covers both the plain and the SA flavour: "wapo" and "waposa" match, while
        // "wapa" and "wapasa" do not.
        return BuildConfig.FLAVOR.startsWith("wapo");
    }

    public static boolean isWapaBuild(Context context) {
        return BuildConfig.FLAVOR.startsWith("wapa");
    }

    public static boolean isWapoOriginalBuild(Context context) {
        // equals matches the plain flavour only, so a "waposa" build gives false here but true in
        // isWapoBuild.
        return BuildConfig.FLAVOR.equals("wapo");
    }

    public static boolean isWapaOriginalBuild(Context context) {
        return BuildConfig.FLAVOR.equals("wapa");
    }

    public static boolean isWapoSABuild(Context context) {
        return BuildConfig.FLAVOR.equals("waposa");
    }

    public static boolean isWapaSABuild(Context context) {
        return BuildConfig.FLAVOR.equals("wapasa");
    }

    /**
     * Puts this build's app name into a text written for the wapo family. Null gives "".
     */
    public static String appify(Context context, String text) {
        if (text == null) {
            return "";
        }
        // True for both "wapa" and "wapasa".
        if (isWapaBuild(context)) {
            // Three replaces cover the upper, title and lower case spellings. For example,
            // "Welcome to Wapo" becomes "Welcome to Wapa", while a mixed spelling such as "wApo"
            // is left as it is.
            return text.replace("WAPO", "WAPA").replace("Wapo", "Wapa").replace("wapo", "wapa");
        }
        return text;
    }

    public static int getOsVersion() {
        // The platform API level, for example 21 on Android 5.0.
        return Build.VERSION.SDK_INT;
    }

    // Account

    public static int getAccountId(Context context) {
        return PrimitiveDataStorage.getInt(context, "keyAccountId");
    }

    public static void setAccountId(Context context, int accountId) {
        PrimitiveDataStorage.saveInt(context, "keyAccountId", accountId);
    }

    /**
     * The secure udid the server gave this account, or else this device's own id.
     */
    public static String getAccountUdid(Context context) {
        String udidSecure = getAccountUdidSecure(context);
        // A secure udid counts only when it is non-empty. Otherwise the legacy udid is used, and
        // that one is created and stored on first use.
        return udidSecure.length() > 0 ? udidSecure : getAccountUdidLegacy(context);
    }

    /**
     * The method is static synchronized, so it locks on the class. Two threads asking at once
     * therefore cannot each create and store a different random UUID: the first caller's value is
     * saved and every later caller reads it back.
     */
    public static synchronized String getAccountUdidLegacy(Context context) {
        String udid = PrimitiveDataStorage.getString(context, "keyAccountUdid");
        if (udid.length() == 0) {
            udid = UUID.randomUUID().toString();
            PrimitiveDataStorage.saveString(context, "keyAccountUdid", udid);
        }
        return udid;
    }

    public static String getAccountUdidSecure(Context context) {
        return PrimitiveDataStorage.getString(context, "kUdidSecure");
    }

    public static boolean isAccountSecure(Context context) {
        // This is the same non-empty test getAccountUdid uses to choose between the two udids.
        return getAccountUdidSecure(context).length() > 0;
    }

    public static boolean isAccountSecureWithDigits(Context context) {
        return PrimitiveDataStorage.getString(context, "kDigitsUserId").length() > 0;
    }

    /**
     * Forgets the account on this device. Device-wide values (device udid, free-use counters) stay.
     */
    public static void deleteProfileLocally(Context context) {
        // The per-account keys are listed by hand, so a new per-account key must be added here or
        // it will survive this call. keyAccountUdid and keyMeasurementSystem are not in the list.
        for (String key : Arrays.asList("keyAccountId", "kUdidSecure", "kDigitsUserId",
                "kRegisteredDigitsPhoneNumber", "kAccountUsername", "kAccountMainPhotoFilename",
                "kAccountMainPhotoFilenameIncludingXXX", "kAccountHasPrivatePhotos", "kAge", "kIsPremium",
                "kPremiumType", "kDtCheckedSubscriptionStatus", "kMessagesLatestActivity",
                "kUnreadMessageCount", "kIsLoggedOut", "kStateLastSelectedDrawerPosition")) {
            PrimitiveDataStorage.delete(context, key);
        }
        // The dirty photo list is a private app file rather than a PrimitiveDataStorage key, so it
        // is removed separately. deleteFile simply returns false when the file does not exist.
        context.deleteFile("kDirtyPhotos");
    }

    /**
     * No push token source exists in this build: the device gets its messages through the polling
     * alarms, which are set going here for the new account.
     */
    public static void registerDeviceToken(Context context) {
        // Sends one immediate messages poll and then sets both alarms again.
        checkForNewMessagesOnceImmediately(context);
    }

    // 0 metric, 1 UK imperial, 2 USA; anything else reads as metric
    public static int getMeasurementSystem(Context context) {
        return PrimitiveDataStorage.getInt(context, "keyMeasurementSystem");
    }

    public static void setMeasurementSystem(Context context, int measurementSystem) {
        PrimitiveDataStorage.saveInt(context, "keyMeasurementSystem", measurementSystem);
    }

    // Premium

    /**
     * Only what the server answered about the subscription (stored by the subscription checks).
     */
    public static boolean isUserSubscribed(Context context) {
        return PrimitiveDataStorage.getBoolean(context, "kIsPremium");
    }

    public static boolean arePremiumFeaturesFree(Context context) {
        // Reads the activated remote config, or the XML default until a fetch has been activated.
        // It needs initialiseApp to have run first, because gFirebaseRemoteConfig is null until
        // then.
        return gFirebaseRemoteConfig.getBoolean("premium_features_free");
    }

    /**
     * Fetches and activates remote config, then stores the frontal ad it describes.
     */
    public static void fetchRemoteConfigSettings(final Context context) {
        // Values younger than 3600 seconds are served from cache instead of being fetched.
        // Developer mode lowers this to 0, so every call fetches.
        long cacheExpiration = 3600;
        if (gFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        gFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // Only an activated fetch becomes visible to the get calls below.
                    gFirebaseRemoteConfig.activateFetched();
                }
                // This runs even when the fetch failed, in which case the stored values come from
                // the previous activated config or the defaults. The int cast keeps the low 32
                // bits, so a remote value of 4294967297 is stored as 1.
                PrimitiveDataStorage.saveInt(context, "kFrontalAdUid", (int) gFirebaseRemoteConfig.getLong("frontal_ad_uid"));
                PrimitiveDataStorage.saveInt(context, "kFrontalAdDuration", (int) gFirebaseRemoteConfig.getLong("frontal_ad_duration"));
                PrimitiveDataStorage.saveString(context, "kFrontalAdImageUrl", gFirebaseRemoteConfig.getString("frontal_ad_image_url"));
                PrimitiveDataStorage.saveString(context, "kFrontalAdDestinationUrl", gFirebaseRemoteConfig.getString("frontal_ad_destination_url"));
                // The background colour is stored under kBackgroundColor, not under a kFrontalAd
                // key, so readers must use that key.
                PrimitiveDataStorage.saveString(context, "kBackgroundColor", gFirebaseRemoteConfig.getString("frontal_ad_background_color"));
            }
        });
    }

    // Screens report their pause and resume here

    public static void globalOnResume(Context context, String screenName) {
        Date now = new Date();
        // Worked example: with a pause recorded 59000 ms before this resume, the difference is
        // under 60000 and nothing is re-armed. At 60000 ms or more, the lock and splash flags go
        // back to true. This method only ever sets them to true.
        if (gDtLastGlobalOnPause != null && now.getTime() - gDtLastGlobalOnPause.getTime() >= COME_BACK_AFTER_MS) {
            gShouldPossiblyShowLockedScreen = true;
            gShouldShowSplashScreen = true;
        }
        gDtLastGlobalOnResume = now;
        gIsApplicationPaused = false;
    }

    public static void globalOnPause(Context context, String screenName) {
        // This timestamp is what the next globalOnResume measures the absence from.
        gDtLastGlobalOnPause = new Date();
        gIsApplicationPaused = true;
    }

    // Message and tracks polling

    public static void checkForNewMessagesOnceImmediately(Context context) {
        // The explicit Intent names GetMessagesReceiver, so only that receiver gets the broadcast.
        // The rescheduling that follows also pushes the next alarm poll a full interval later.
        context.sendBroadcast(new Intent(context, GetMessagesReceiver.class));
        schedulePolling(context);
    }

    /**
     * Called after the app was updated, which cancels its alarms.
     */
    public static void updateAppDetails(Context context) {
        // Re-creates both alarms.
        schedulePolling(context);
    }

    private static void schedulePolling(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        scheduleRepeating(context, alarmManager, GetMessagesReceiver.class, MESSAGES_POLL_INTERVAL_MS);
        scheduleRepeating(context, alarmManager, GetTracksCountReceiver.class, TRACKS_POLL_INTERVAL_MS);
    }

    private static void scheduleRepeating(Context context, AlarmManager alarmManager, Class<?> receiver, long intervalMs) {
        // Both receivers use request code 0, but their Intents name different classes, so they get
        // separate PendingIntents. FLAG_UPDATE_CURRENT reuses the existing one for the same
        // receiver.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, receiver), PendingIntent.FLAG_UPDATE_CURRENT);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device.
        // The first trigger is one interval from now (60000 ms for messages), not immediate.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + intervalMs, intervalMs, pendingIntent);
    }

    // Ads

    public static String getMoPubKeywords(Context context) {
        int age = PrimitiveDataStorage.getInt(context, "kAge");
        // An age of 34 gives "m_age:34". An age of 0 or less gives an empty keyword string.
        return age > 0 ? "m_age:" + age : "";
    }

    /**
     * Keeps the banner view for the whole process so every screen can show the same banner.
     */
    public static void initMoPubViewSingleton(MoPubView moPubView, Context context) {
        // A later call replaces the stored view, and the earlier view stays wherever it was
        // attached.
        sMoPubView = moPubView;
        sMoPubView.setAdUnitId(MOPUB_AD_UNIT_BANNER);
        // The banner request starts here, before any screen has necessarily added the view.
        sMoPubView.loadAd();
    }

    public static MoPubView getMoPubViewSingleton() {
        // Null until initMoPubViewSingleton has run.
        return sMoPubView;
    }

    public static void removeMoPubViewSingletonFromParent() {
        // Only an attached view is removed. The cast to ViewGroup holds for any view added with
        // addView.
        if (sMoPubView != null && sMoPubView.getParent() != null) {
            ((ViewGroup) sMoPubView.getParent()).removeView(sMoPubView);
        }
    }

    // Device

    public static boolean checkPlayServices(Activity activity) {
        // Only SUCCESS counts. A missing, disabled or outdated Play services install gives false,
        // and no resolution dialog is shown.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    public static boolean hasSystemSharedLibraryInstalled(Context context, String libraryName) {
        String[] names = context.getPackageManager().getSystemSharedLibraryNames();
        // The package manager may answer null, which reads as not installed. Names must match
        // exactly.
        return names != null && Arrays.asList(names).contains(libraryName);
    }

    /**
     * Decodes a drawable resource, at half size when memory runs short.
     */
    public static Bitmap loadBitmapSafety(int resId, Context context) {
        try {
            return BitmapFactory.decodeResource(context.getResources(), resId);
        } catch (OutOfMemoryError e) {
            Log.e(getTag(), "Out of memory decoding a bitmap, retrying at half size");
            System.gc();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 keeps every second pixel in each direction, so a 1000x800 image
            // decodes as 500x400 and needs about a quarter of the memory.
            options.inSampleSize = 2;
            return BitmapFactory.decodeResource(context.getResources(), resId, options);
        }
    }
}
