/*
 * Keeps three values in PrimitiveDataStorage: a never-ask flag, a launch count and the
 * first-launch time. app_launched is meant to run once per launch. It returns at once if the flag
 * is set. Otherwise it increments and saves the count, records the first-launch time if none is
 * stored, and shows the dialog when both thresholds hold. Rate and No thanks set the flag, and
 * Later resets the count and the start time.
 */
package com.drasario.widgets;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.drasario.R;
import com.drasario.utils.PrimitiveDataStorage;

/**
 * Asks the user to rate the app once it has been used on enough launches over enough days. Rate
 * opens the app's store page, later starts the count again, no thanks never asks again.
 */
public class AppRater {
    /**
     * Both thresholds must hold: at least 7 counted launches and at least 3 days since the
     * recorded first launch.
     */
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    private static final String KEY_DONT_SHOW_AGAIN = "kAppRaterDontShowAgain";
    private static final String KEY_LAUNCH_COUNT = "kAppRaterLaunchCount";
    private static final String KEY_DATE_FIRST_LAUNCH = "kAppRaterDateFirstLaunch";

    /**
     * Counts one launch and shows the prompt when both thresholds are passed. Needs an Activity.
     */
    public static void app_launched(Context context) {
        // Once the flag is set, launches are no longer even counted.
        if (PrimitiveDataStorage.getBoolean(context, KEY_DONT_SHOW_AGAIN)) {
            return;
        }

        // The count is saved before the check, so the launch that reaches 7 is the one that can
        // show the dialog.
        long launchCount = PrimitiveDataStorage.getLong(context, KEY_LAUNCH_COUNT) + 1;
        PrimitiveDataStorage.saveLong(context, KEY_LAUNCH_COUNT, launchCount);

        long dateFirstLaunch = PrimitiveDataStorage.getLong(context, KEY_DATE_FIRST_LAUNCH);
        // Zero means no start time has been saved yet. Only currentTimeMillis values are ever
        // written here.
        if (dateFirstLaunch == 0) {
            dateFirstLaunch = System.currentTimeMillis();
            PrimitiveDataStorage.saveLong(context, KEY_DATE_FIRST_LAUNCH, dateFirstLaunch);
        }

        // The 24L keeps the arithmetic in long: 3 days is 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms
        // after the first launch. A dialog dismissed by Back changes nothing stored, so it appears
        // again on every later launch.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= dateFirstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(context);
        }
    }

    private static void showRateDialog(final Context context) {
        String appName = context.getString(R.string.app_name);

        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.apprater_title, appName))
                .setMessage(context.getString(R.string.apprater_message, appName))
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.apprater_rate), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The flag is saved before the store is opened, so the user is not asked
                        // again whatever the store does.
                        PrimitiveDataStorage.saveBoolean(context, KEY_DONT_SHOW_AGAIN, true);
                        try {
                            // Tries the market scheme first. If no app handles it, the catch opens
                            // the same package's page on the web store.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                        }
                    }
                })
                .setNeutralButton(context.getString(R.string.apprater_later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Later restarts both thresholds: another 7 launches and another 3 days
                        // from now.
                        PrimitiveDataStorage.saveLong(context, KEY_LAUNCH_COUNT, 0);
                        PrimitiveDataStorage.saveLong(context, KEY_DATE_FIRST_LAUNCH, System.currentTimeMillis());
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(context.getString(R.string.apprater_never), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // No thanks only sets the flag. The count and the date are left as they
                        // were.
                        PrimitiveDataStorage.saveBoolean(context, KEY_DONT_SHOW_AGAIN, true);
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
