/*
 * Six public factories differ only in their message resource, and all go through premiumOnly.
 * premiumOnly builds a cancelable dialog with a fixed title, the given message, an Upgrade button
 * and a Not now button. It returns the dialog without showing it, so the caller can add listeners
 * before calling show.
 */
package com.drasario.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.drasario.R;
import com.drasario.billing.SubscriptionsActivity;

/**
 * The "premium only" dialogs. Each explains a premium feature and offers Upgrade, which opens
 * SubscriptionsActivity, or not now. The caller shows the dialog.
 */
public class SubscriptionDialogs {

    /**
     * Each factory pairs its method name with one message string. Adding a new case only needs
     * another one-line method.
     */
    public static AlertDialog PremiumOnly_General(Activity activity) {
        return premiumOnly(activity, R.string.premium_only_general);
    }

    public static AlertDialog PremiumOnly_ExtraPhotosWithProfile(Activity activity) {
        return premiumOnly(activity, R.string.premium_only_extra_photos_with_profile);
    }

    public static AlertDialog PremiumOnly_ExtraPhotosWithoutProfile(Activity activity) {
        return premiumOnly(activity, R.string.premium_only_extra_photos_without_profile);
    }

    public static AlertDialog PremiumOnly_TravelFirstTime(Activity activity) {
        return premiumOnly(activity, R.string.premium_only_travel_first_time);
    }

    public static AlertDialog PremiumOnly_SavePhotosVideos(Activity activity) {
        return premiumOnly(activity, R.string.premium_only_save_photos_videos);
    }

    public static AlertDialog PremiumOnly_Translate(Activity activity) {
        return premiumOnly(activity, R.string.premium_only_translate);
    }

    /**
     * The Activity is the dialog's context and also starts SubscriptionsActivity, so it must be
     * the one the dialog is shown over.
     */
    private static AlertDialog premiumOnly(final Activity activity, int messageResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.premium_only_title))
                .setMessage(activity.getString(messageResId))
                .setCancelable(true)
                .setPositiveButton(activity.getString(R.string.upgrade_exclamation), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Upgrade only starts the screen. The AlertDialog's default handling of a
                        // button press then closes the dialog.
                        activity.startActivity(new Intent(activity, SubscriptionsActivity.class));
                    }
                })
                .setNegativeButton(activity.getString(R.string.not_now), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel rather than dismiss, so any cancel listener the caller attached
                        // also runs when Not now is chosen.
                        dialog.cancel();
                    }
                });
        // create, not show: the dialog is returned unshown.
        return builder.create();
    }
}
