/*
 * Shows the in-app passcode-lock screen and switches between a "no passcode" panel and a "passcode
 * set" panel, based on the default shared preferences. onCreateView logs a view event, wires three
 * buttons and sets up ads. showAppropriateView reads the same three preference keys that the
 * disable button clears and PasswordSettingsActivity edits, so onResume calls it again to pick up
 * changes made there. The medium banner set up here is destroyed in onDestroy.
 */
package com.drasario.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mopub.mobileads.MoPubView;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.widgets.SubscriptionDialogs;

public class LockAppFragment extends Fragment {
    /**
     * Panel shown when no usable passcode is stored. It also tells showAppropriateView whether the
     * views have been found yet.
     */
    private LinearLayout mLlHolderNoPasswordSet;
    private LinearLayout mLlHolderPasswordSet;
    /**
     * Holder for the app-wide small banner. Both ad branches assign it, and both leave it hidden.
     */
    ViewGroup mVgBannerAdHolder = null;
    MoPubView mMoPubMediumView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View viewer = inflater.inflate(R.layout.fragment_lock_app,
                container, false);

        Bundle hitBundle = new Bundle();
        hitBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "aLockTheAppView");
        hitBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "LockTheAppView");
        hitBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "View");
        WapoApplication.gFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, hitBundle);

        // Returning here leaves the panel fields null, and showAppropriateView checks for that.
        if (getActivity() == null || getResources() == null) { return viewer; }

        mLlHolderNoPasswordSet = (LinearLayout) viewer.findViewById(R.id.holder_no_password_set);
        mLlHolderPasswordSet = (LinearLayout) viewer.findViewById(R.id.holder_password_set);

        showAppropriateView();

        ButtonWithImageBoxCustom bwibcSetPasscode = (ButtonWithImageBoxCustom) viewer.findViewById(R.id.bwibc_set_passcode);
        bwibcSetPasscode.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting a passcode needs an active subscription or premium features being free.
                // Otherwise a premium-only dialog is shown and the settings screen is not opened.
                if (!WapoApplication.isUserSubscribed(getActivity()) && !WapoApplication.arePremiumFeaturesFree(getActivity())) {
                    AlertDialog alert = SubscriptionDialogs.PremiumOnly_General(getActivity());
                    alert.show();
                } else {
                    Intent intentLock = new Intent(getActivity(), PasswordSettingsActivity.class);
                    getActivity().startActivity(intentLock);
                }
            }
        });

        // Unlike the set button, this opens the same settings screen with no subscription check.
        ButtonWithImageBoxCustom bwibcChangePasscode = (ButtonWithImageBoxCustom) viewer.findViewById(R.id.bwibc_change_passcode);
        bwibcChangePasscode.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentLock = new Intent(getActivity(), PasswordSettingsActivity.class);
                getActivity().startActivity(intentLock);
            }
        });

        ButtonWithImageBoxCustom bwibcDisablePasscode = (ButtonWithImageBoxCustom) viewer.findViewById(R.id.bwibc_disable_passcode);
        bwibcDisablePasscode.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                // Clears all three keys that showAppropriateView checks, so any later call treats
                // the app as unprotected. commit writes them synchronously, before the dialog and
                // the panel switch.
                editor.putBoolean("checkbox_use_password", false);
                editor.putString("edittext_password", "");
                editor.putString("edittext_password_confirm", "");
                editor.commit();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.we_have_turned_off_your_passcode))
                        .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

                // Change views.
                mLlHolderNoPasswordSet.setVisibility(View.VISIBLE);
                mLlHolderPasswordSet.setVisibility(View.GONE);
            }
        });

        mMoPubMediumView = (MoPubView) viewer.findViewById(R.id.adview);

        // Ads are hidden only for subscribed users whose stored premium type is not "free",
        // compared ignoring case. A subscriber whose type is stored as "FREE" still takes the ad
        // branch.
        if (WapoApplication.isUserSubscribed(getActivity()) && !PrimitiveDataStorage.getString(getActivity().getApplicationContext(), "kPremiumType").equalsIgnoreCase("free")) {
            // Hide both ad views.
            mVgBannerAdHolder = (ViewGroup)viewer.findViewById(R.id.adviewholder);
            mVgBannerAdHolder.setVisibility(View.GONE);
            mMoPubMediumView.setVisibility(View.GONE);
        } else {
            mVgBannerAdHolder = (ViewGroup)viewer.findViewById(R.id.adviewholder);

            // Move the shared small ad into this view's (hidden) holder.
            MoPubView moPubViewSmall = WapoApplication.getMoPubViewSingleton();
            if (moPubViewSmall != null) {
                // An Android view can have only one parent, so the shared banner is detached from
                // its previous parent before being added here. It stays hidden in this screen.
                WapoApplication.removeMoPubViewSingletonFromParent();
                mVgBannerAdHolder.addView(WapoApplication.getMoPubViewSingleton());
                mVgBannerAdHolder.setVisibility(View.GONE);
            }

            // Load the medium ad.
            Boolean isMediumOn = WapoApplication.gFirebaseRemoteConfig.getBoolean("medium_ads_enabled");
            if (isMediumOn) {
                mMoPubMediumView.setAdUnitId(WapoApplication.gMoPubAdUnitId_Medium);
                mMoPubMediumView.loadAd();
            } else {
                mMoPubMediumView.setVisibility(View.GONE);
            }
        }

        return viewer;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-evaluates the panels on return from PasswordSettingsActivity, where the stored values
        // may have changed.
        showAppropriateView();
    }

    @Override
    public void onDestroy() {
        mMoPubMediumView.destroy();
        super.onDestroy();
    }

    /**
     * Chooses a panel from the stored settings. Protection needs the checkbox on, a non-empty
     * password and an equal confirmation. For example, on/"1234"/"1234" shows the set panel, while
     * on/"1234"/"123" or on/""/"" shows the no-passcode panel.
     */
    private void showAppropriateView() {
        // Null until onCreateView has found the views, for example after its early return.
        if (mLlHolderNoPasswordSet == null) { return; }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean isUsePasswordChecked = prefs.getBoolean("checkbox_use_password", false);

        boolean passwordProtected = false;
        if (isUsePasswordChecked) {
            String password = prefs.getString("edittext_password", "");
            String passwordConfirm = prefs.getString("edittext_password_confirm", "");
            if (password.length() > 0 && password.equals(passwordConfirm)) {
                passwordProtected = true;
            }
        }

        if (passwordProtected) {
            mLlHolderNoPasswordSet.setVisibility(View.GONE);
            mLlHolderPasswordSet.setVisibility(View.VISIBLE);
        } else {
            mLlHolderNoPasswordSet.setVisibility(View.VISIBLE);
            mLlHolderPasswordSet.setVisibility(View.GONE);
        }
    }
}
