/*
 * Shows SubscriptionFragment inside the simple fragment holder layout. Once the fragment has
 * placed its billing helper in mParentIabHelper, this activity owns that helper: purchase results
 * are forwarded to it, and it is disposed and cleared when the activity is destroyed. The
 * not-supported dialog is built by a static method so that another host can create the same
 * dialog.
 */
package com.drasario.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.drasario.R;
import com.drasario.utils.IabHelper;

/**
 * Hosts SubscriptionFragment on its own. The fragment puts its billing helper in mParentIabHelper
 * and sets up the toolbar from its own layout; purchase results are handed to the helper.
 */
public class SubscriptionsActivity extends ActionBarActivity {

    /**
     * This id is passed to the deprecated showDialog mechanism, and onCreateDialog maps it to
     * notSupportedDialog.
     */
    public static final int DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED = 3;

    /**
     * Public so the fragment can set it. It is null before the fragment sets it and again after
     * onDestroy.
     */
    public IabHelper mParentIabHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_fragment_holder);

        // On recreation the fragment manager restores the fragment already added.
        if (savedInstanceState == null) {
            Fragment newFragment = Fragment.instantiate(this, SubscriptionFragment.class.getName());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.simple_fragment, newFragment)
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mParentIabHelper != null) {
            mParentIabHelper.dispose();
            // Clearing the field makes any late onActivityResult fall through to the default
            // handling.
            mParentIabHelper = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mParentIabHelper == null || !mParentIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // Results the helper does not claim, or every result when no helper is set, go to the
            // default handling, which also forwards them to fragments.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED) {
            return notSupportedDialog(this);
        }
        // Any other id gets the default answer, which is null.
        return super.onCreateDialog(id);
    }

    /** The dialog SubscriptionFragment asks either of its hosts for when billing has no subscriptions. */
    public static Dialog notSupportedDialog(Activity activity) {
        // The dialog is cancelable, so back dismisses it just as the OK button does.
        return new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.subscriptions_not_supported))
                .setCancelable(true)
                .setNegativeButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
