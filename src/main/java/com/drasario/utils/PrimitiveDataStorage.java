/*
 * Wraps one SharedPreferences file, named by PREF_FILE_NAME, with static typed getters and setters
 * keyed by the string constants below. It also keeps two side stores: Java-serialized objects in
 * app-private files named by the key, and plain strings in files under the external Download
 * directory. Every preferences write calls commit(), so the write finishes before the method
 * returns. Most methods do nothing, or return a type default, when the context is null.
 * saveStringPersistently, getStringPersistently and deletePersistently all derive the same file
 * name from a key, so a persistent string is read back or removed only through them.
 */
package com.drasario.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.drasario.WapoApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class PrimitiveDataStorage {

    /**
     * Name of the single preferences file that every typed getter and setter shares; it is not
     * final, so it stays fixed only while nothing reassigns it.
     */
    private static String PREF_FILE_NAME = "Wapo";

    /**
     * Keys for the preferences file and the side stores. A key must be read with the same typed
     * getter it was saved with, since SharedPreferences throws ClassCastException on a type
     * mismatch.
     */
    public static final String KEY_UNIQUE_DEVICE_ID = "kUniqueDeviceId";

    public static final String KEY_EXPERIMENT_GROUP_ROOT_KEY = "kExperimentGroupRootKey";
    public static final String KEY_EXPERIMENT_GROUP_DATE_CHECKED_ROOT_KEY = "kExperimentGroupDateCheckedRootKey";

    public static final String KEY_HIGHEST_MESSAGE_LOCAL_UID_ON_FIRST_RUN = "kHighestMessageLocalUidOnFirstRun";

    public static final String KEY_DID_TRANSFER_PROFILE_TO_NEW_APP_PERSISTENT = "kOijdoij";

    public static final String KEY_FRONTAL_AD_UID = "kFrontalAdUid";
    public static final String KEY_FRONTAL_AD_DURATION = "kFrontalAdDuration";
    public static final String KEY_FRONTAL_AD_IMAGE_URL = "kFrontalAdImageUrl";
    public static final String KEY_FRONTAL_AD_DESTINATION_URL = "kFrontalAdDestinationUrl";
    public static final String KEY_FRONTAL_AD_BACKGROUND_COLOR = "kBackgroundColor";
    public static final String KEY_FRONTAL_AD_CLICK_COUNT = "kFrontalAdClickCount";
    public static final String KEY_FRONTAL_AD_SHOWN_COUNT = "kFrontalAdShownCount";
    public static final String KEY_DATE_LAST_SHOWED_FULLSCREEN_AD_FROM_PROFILE_VIEW = "kDtLastShowedFullScreenAdFromProfileView";

    public static final String KEY_DID_REGISTER_DEVICE_TOKEN = "kDidRegisterDeviceToken";
    public static final String KEY_SECURE_TOKEN = "kSecureToken";
    public static final String KEY_ACCOUNT_UDID_SECURE_PERSISTENT = "kLkjdlkjusk";

    public static final String KEY_ACCOUNT_UDID_SECURE = "kUdidSecure";
    public static final String KEY_ACCOUNT_UDID = "keyAccountUdid";
    public static final String KEY_ACCOUNT_ID_PERSISTENT = "kLkjflkjfld";
    public static final String KEY_ACCOUNT_ID = "keyAccountId";

    public static final String KEY_PERSISTENT_ACCOUNT_ID = "kIspao";
    public static final String KEY_PERSISTENT_ACCOUNT_UDID = "kIpliu";

    public static final String KEY_REGISTERED_DIGITS_PHONE_NUMBER = "kRegisteredDigitsPhoneNumber";
    public static final String KEY_DIGITS_USER_ID = "kDigitsUserId";

    public static final String KEY_SHOULD_REFRESH_PROFILE_DRAWER = "kShouldRefreshProfileDrawer";
    public static final String KEY_ACTIONBAR_IS_COLLAPSED = "kActionBarIsCollapsed";

    public static final String KEY_DIRTY_PHOTOS = "kDirtyPhotos";

    public static final String KEY_IS_LOGGED_OUT = "kIsLoggedOut";
    public static final String KEY_AGE = "kAge";

    public static final String KEY_PREMIUM_TYPE = "kPremiumType";
    public static final String KEY_HAS_UPGRADED = "kHasUpgraded";
    public static final String KEY_HAS_UPGRADED_TO_HIGHER_QUALITY_SERVER_IMAGES = "kHasUpgradedToHigherQualityServerImages";
    public static final String KEY_ACCOUNT_HAS_PRIVATE_PHOTOS = "kAccountHasPrivatePhotos";
    public static final String KEY_IS_PREMIUM = "kIsPremium";
    public static final String KEY_DATE_CHECKED_SUBSCRIPTION_STATUS = "kDtCheckedSubscriptionStatus";
    public static final String KEY_MONTHLY_PRICE = "kMonthlyIabPrice";
    public static final String KEY_YEARLY_PRICE = "kYearlyIabPrice";
    public static final String KEY_ACCOUNT_MAIN_PHOTO_FILENAME = "kAccountMainPhotoFilename";
    public static final String KEY_ACCOUNT_MAIN_PHOTO_FILENAME_INCLUDING_XXX = "kAccountMainPhotoFilenameIncludingXXX";
    public static final String KEY_ACCOUNT_USERNAME = "kAccountUsername";
    public static final String KEY_DATE_UNTIL_NEXT_SHOW_CLOSED_VIEW = "kDateUntilNextShowClosedView";
    public static final String KEY_MESSAGES_LATEST_ACTIVITY = "kMessagesLatestActivity";
    public static final String KEY_UNREAD_MESSAGE_COUNT = "kUnreadMessageCount";
    public static final String KEY_UNREAD_CONVERSATIONS_NOTIFIED = "kUnreadConversationNotified";
    public static final String KEY_TRANSLATE_TIP = "kTranslateTip";
    public static final String KEY_TRANSLATE_FREE_COUNT = "kTranslateFreeCount";
    public static final String KEY_TRANSLATE_MESSAGE_ORIGINAL = "kTranslateMessageOriginal";
	public static final String KEY_DID_SHOW_VIDEO_LENGTH_UPGRADE_TIP = "kDidShowVideoLengthUpgradeTip";

    public static final String KEY_MEASUREMENT_SYSTEM = "keyMeasurementSystem";
    public static final String KEY_PREVIOUS_IS_LOGGED_IN = "kPreviousIsLoggedIn";
    public static final String KEY_PREVIOUS_IS_HIDDEN = "kPreviousIsHidden";
    public static final String KEY_PREVIOUS_IS_TRAVELLING = "kPreviousIsTravelling";
    public static final String KEY_PREVIOUS_DEVICE_TYPE = "kPreviousDeviceType";
    public static final String KEY_PREVIOUS_OS_VERSION = "kPreviousOsVersion";
    public static final String KEY_PREVIOUS_CLIENT_VERSION = "kPreviousClientVersion";

    public static final String KEY_SELECTED_LOCATION_DESCRIPTION = "kSelectedLocationDescription";
    public static final String KEY_SELECTED_LOCATION_LAT = "kSelectedLocationLat";
    public static final String KEY_SELECTED_LOCATION_LON = "kSelectedLocationLon";
    public static final String KEY_HAS_USED_TRAVEL = "kHasUsedTravel";

    public static final String STATE_LAST_SELECTED_DRAWER_POSITION = "kStateLastSelectedDrawerPosition";

    /**
     * Returns -1 both for a missing key and for a null context, so a stored -1 can't be told apart
     * from absence; use contains() when that matters. Mode 0 is Context.MODE_PRIVATE.
     */
    public static int getInt(Context context, String key) {
        int value = -1;
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREF_FILE_NAME, 0);
            value = settings.getInt(key, -1);
        }
        return value;
    }

    /**
     * commit() blocks until the value is written. With a null context the value is dropped without
     * any signal to the caller.
     */
    public static void saveInt(Context context, String key, int value) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREF_FILE_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(key, value);
            editor.commit();
        }

    }

    /**
     * Removes the key only from the preferences file; a file written by saveStringPersistently
     * under the same key stays, which is what deletePersistently handles.
     */
    public static void delete(Context context, String key) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREF_FILE_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(key);
            editor.commit();
        }
    }

    /**
     * Removes the preference entry under the plain key, then the external file under the suffixed
     * key. The suffix must match the one the persistent save and read methods append, or a
     * different file would be targeted.
     */
    public static void deletePersistently(Context context, String key) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREF_FILE_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(key);
            editor.commit();
            // Also remove the file that saveStringPersistently wrote under the same key
            if (WapoApplication.isWapoBuild(context)) {
                key += "wapo";
            }
            if (WapoApplication.isWapaBuild(context)) {
                key += "wapa";
            }
            // The path here has one slash before "system" while saveStringPersistently builds
            // "/Download//system" plus the key; java.io.File collapses repeated separators, so
            // both name the same file. delete() returns false without throwing when the file does
            // not exist.
            new File(Environment.getExternalStorageDirectory() + "/Download/system" + key).delete();
        }
    }

    /**
     * A missing key and a null context both yield the empty string.
     */
    public static String getString(Context context, String key) {
        String value = "";
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREF_FILE_NAME, 0);
            value = settings.getString(key, "");
        }
        return value;
    }

    public static void saveString(Context context, String key, String value) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREF_FILE_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, value);
            editor.commit();
        }

    }

    /**
     * Returns 0 for a missing key or a null context, the same as a stored 0.
     */
    public static long getLong(Context context, String key) {
        long value = 0;
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREF_FILE_NAME, 0);
            value = settings.getLong(key, 0);
        }
        return value;
    }

    public static void saveLong(Context context, String key, long value) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREF_FILE_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(key, value);
            editor.commit();
        }

    }

    /**
     * The boxed result is never null here, because both the default and the missing-key case give
     * false.
     */
    public static Boolean getBoolean(Context context, String key) {
        Boolean value = false;
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREF_FILE_NAME, 0);
            value = settings.getBoolean(key, false);
        }
        return value;
    }

    /**
     * putBoolean takes a primitive, so a null value is unboxed and throws NullPointerException.
     */
    public static void saveBoolean(Context context, String key, Boolean value) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREF_FILE_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    /**
     * Tells a stored default value (for example -1, 0, false or "") apart from a key that was
     * never saved.
     */
    public static Boolean contains(Context context, String key) {
        Boolean value = false;
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREF_FILE_NAME, 0);
            value = settings.contains(key);
        }
        return value;
    }

    /**
     * This method has no null check, so the context must be non-null. It empties the whole
     * preferences file but leaves the files written by saveSerializable and
     * saveStringPersistently.
     */
    public static void clearAll(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_FILE_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Serializes the object into memory first, then writes the bytes to an app-private file named
     * by the key, replacing earlier content. The object graph must be Serializable; otherwise
     * writeObject throws NotSerializableException, an IOException, and nothing is written. The key
     * must contain no path separator, since openFileOutput rejects such names.
     */
    public static void saveSerializable(Context context, String key, Object object) {
        if (context != null) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutput out = new ObjectOutputStream(bos);
                out.writeObject(object);
                byte[] baObject = bos.toByteArray();

                // try-with-resources closes the file stream even when write() throws.
                try (FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE)) {
                    fos.write(baObject);
                }
                out.close();
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deserializes the file written by saveSerializable under the same key. It returns null for a
     * null context, for a missing file (FileNotFoundException is an IOException) and for a class
     * that can't be resolved. The caller casts the result to the type it saved.
     */
    public static Object getSerializable(Context context, String key) {
        Object object = null;
        if (context != null) {
            try {
                byte[] baObject;
                try (FileInputStream fis = context.openFileInput(key)) {
                    baObject = new byte[fis.available()];
                    fis.read(baObject);
                }

                ByteArrayInputStream bis = new ByteArrayInputStream(baObject);
                ObjectInput in = new ObjectInputStream(bis);
                object = in.readObject();
                bis.close();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    /**
     * Saves the string to a file in the external Download directory, so it outlives the app's own data.
     */
    @SuppressLint("WorldWriteableFiles")
    public static void saveStringPersistently(Context context, String key, String value) {
        // Create wapo-separate entries
        if (WapoApplication.isWapoBuild(context)) {
            key += "wapo";
        }
        // Both checks run in this order, so if both builds match, the suffix is "wapowapa".
        // getStringPersistently and deletePersistently append in the same order so that they reach
        // the same file.
        if (WapoApplication.isWapaBuild(context)) {
            key += "wapa";
        }

        // Check whether external storage is writable
        boolean mExternalStorageWriteable = false;
        // Only MEDIA_MOUNTED allows the write; with read-only media or any other state the value
        // is skipped without a log entry.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            mExternalStorageWriteable = false;
        }

        // Save to SD card!!
        if (mExternalStorageWriteable) {
            try {
                String appStoragePath = Environment.getExternalStorageDirectory() + "/Download/";
                File downloadDirectory = new File(appStoragePath);
                // mkdirs() returns false when the directory already exists, so the exists() check
                // below decides whether to go on, not mkdirs() itself.
                downloadDirectory.mkdirs();
                if (downloadDirectory.exists()) {
                    // The file name is "system" followed by the suffixed key. For example, key
                    // "kAge" in a build where only isWapoBuild holds gives
                    // Download/systemkAgewapo.
                    File file = new File(appStoragePath + "/system" + key);
                    if (file.exists()) {
                        file.delete();
                    }
                    // Encoded with the platform default charset (UTF-8 on Android), which
                    // convertByteArrayToString uses again on read.
                    byte[] baEncoded = convertStringToByteArray(value);

                    try {
                        FileOutputStream fos = new FileOutputStream(appStoragePath + "/system" + key);
                        fos.write(baEncoded);
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception sdErr) {
                // Any other failure, such as a SecurityException when the storage permission is
                // missing, is logged and swallowed, so the caller cannot tell that the write did
                // not happen.
                Log.e(WapoApplication.getTag(), "Unable to save string to external storage");
            }
        }
    }

    /**
     * Reads a string saved by saveStringPersistently; returns an empty string if none can be read.
     */
    public static String getStringPersistently(Context context, String key) {
        // Create wapo-separate entries
        if (WapoApplication.isWapoBuild(context)) {
            key += "wapo";
        }
        // The suffix order matches saveStringPersistently, so the same key resolves to the same
        // file.
        if (WapoApplication.isWapaBuild(context)) {
            key += "wapa";
        }

        String value = "";

        // Check whether external storage is readable
        boolean externalStorageReadable = false;
        String state = Environment.getExternalStorageState();

        // Read-only media is accepted here, unlike in saveStringPersistently, because reading is
        // all this method does.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageReadable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media, which is all this needs
            externalStorageReadable = true;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            externalStorageReadable = false;
        }

        // Read from SD card
        if (externalStorageReadable) {
            try {
                String appStoragePath = Environment.getExternalStorageDirectory() + "/Download/";
                File downloadDirectory = new File(appStoragePath);
                downloadDirectory.mkdirs();
                if (downloadDirectory.exists()) {
                    try {
                        // A missing file makes the FileInputStream constructor throw
                        // FileNotFoundException. The catch below handles it and leaves value
                        // empty.
                        File file = new File(appStoragePath + "/system" + key);

                        // Read the content as bytes
                        byte[] fileContent;
                        FileInputStream fis = new FileInputStream(file);
                        fileContent = new byte[(int) file.length()];
                        fis.read(fileContent);
                        fis.close();

                        // Convert the bytes to string
                        value = convertByteArrayToString(fileContent);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception sdErr) {
                Log.e(WapoApplication.getTag(), "Unable to save string to external storage");
            }
        }

        // The result is the empty string when storage is not readable, the file is missing or the
        // read fails; this cannot be told apart from a stored empty string.
        return value;
    }

    /**
     * Decodes with the platform default charset; it pairs with convertStringToByteArray, so both
     * sides must keep using the same charset.
     */
    public static String convertByteArrayToString(byte[] ba) {
        return new String(ba);
    }

    /**
     * The value must be non-null, otherwise getBytes() throws NullPointerException.
     */
    public static byte[] convertStringToByteArray(String value) {
        return value.getBytes();
    }
}
