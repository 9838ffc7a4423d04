/*
 * Chooses which fragment to show from the "gridType" extra and adds it to a single container. It
 * shows a GuysFragment in modal mode, a RestrictedFeatureFragment, or a TravelSearchFragment,
 * depending on subscription state, whether premium features are free and, for travel, the account
 * id. Fragments are added only on first creation, and Up is handled as Back.
 */
package com.drasario.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.drasario.R;
import com.drasario.WapoApplication;

public class GuysActivity extends ActionBarActivity {
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_fragment_holder);

        // On recreation the fragment manager restores the earlier fragment, so nothing is added
        // again.
        if (savedInstanceState == null) {
            // Obtain gridType from intent extras
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // A missing "gridType" key reads as 0, and 0 or any value other than 1, 2, 3 and 5
                // leaves the container empty.
                int gridType = extras.getInt("gridType");

                if (gridType == 1 || gridType == 2) {
                    Fragment fragment = Fragment.instantiate(this, GuysFragment.class.getName());

                    Bundle args = new Bundle();
                    args.putInt("gridType", gridType);
                    args.putBoolean("isModal", true);
                    fragment.setArguments(args);

                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.simple_fragment, fragment).commit();
                } else if (gridType == 3) {
                    Fragment fragment;
                    // Grid 3 is gated: a user who is neither subscribed nor on free premium gets
                    // RestrictedFeatureFragment with type 1.
                    if (!WapoApplication.isUserSubscribed(getApplicationContext()) && !WapoApplication.arePremiumFeaturesFree(getApplicationContext())) {
                        fragment = Fragment.instantiate(this, RestrictedFeatureFragment.class.getName());

                        Bundle args = new Bundle();
                        args.putInt("restrictedFeatureType", 1);
                        fragment.setArguments(args);
                    } else {
                        fragment = Fragment.instantiate(this, GuysFragment.class.getName());

                        Bundle args = new Bundle();
                        args.putInt("gridType", gridType);
                        args.putBoolean("isModal", true);
                        fragment.setArguments(args);
                    }

                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.simple_fragment, fragment).commit();
                } else if (gridType == 5) {
                    boolean freeTravelLoad = extras.getBoolean("freeTravelLoad");
                    //Accounts with an id below this limit get travel for free
                    boolean legacyUserWhoShouldGetFreeTravel = false;
                    if (WapoApplication.getAccountId(getApplicationContext()) < 15750000) {
                        legacyUserWhoShouldGetFreeTravel = true;
                    }
                    Fragment fragment;
                    // Travel is restricted only if all four conditions fail. For example, an
                    // unsubscribed user without free premium, without freeTravelLoad, and with
                    // account id 20,000,000 gets RestrictedFeatureFragment type 0; the same user
                    // with account id 100 gets TravelSearchFragment.
                    if (!WapoApplication.isUserSubscribed(getApplicationContext()) && !WapoApplication.arePremiumFeaturesFree(getApplicationContext()) && !freeTravelLoad && !legacyUserWhoShouldGetFreeTravel) {
                        fragment = Fragment.instantiate(this, RestrictedFeatureFragment.class.getName());

                        Bundle args = new Bundle();
                        args.putInt("restrictedFeatureType", 0);
                        fragment.setArguments(args);
                    } else {
                        fragment = Fragment.instantiate(this, TravelSearchFragment.class.getName());

                        Bundle args = new Bundle();
                        // TravelSearchFragment receives an empty argument bundle.
                        fragment.setArguments(args);
                    }

                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.simple_fragment, fragment).commit();
                }
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        WapoApplication.globalOnResume(getApplicationContext(), "GuysActivity");
    }

    @Override
    public void onPause() {
        super.onPause();

        WapoApplication.globalOnPause(getApplicationContext(), "GuysActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        boolean isHandeled = false;

        // Up goes through onBackPressed; other items return false so the default menu handling
        // still runs.
        if (item.getItemId() == android.R.id.home) {
            isHandeled = true;
            onBackPressed();
        }

        return isHandeled;
    }
}
