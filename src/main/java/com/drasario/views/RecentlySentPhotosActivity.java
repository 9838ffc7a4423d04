/*
 * Hosts RecentlySentPhotosFragment in a single-fragment layout and treats the action bar home item
 * as Back.
 */
package com.drasario.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.drasario.R;

public class RecentlySentPhotosActivity extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_fragment_holder);

        // After recreation, the fragment manager restores the fragment that was already added.
        // Adding only on a fresh start avoids a second copy.
        if (savedInstanceState == null) {
            Fragment newFragment = new RecentlySentPhotosFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.simple_fragment, newFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            consumed = true;
        }

        return consumed;
    }
}
