package com.drasario.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.drasario.R;
import com.drasario.WapoApplication;

/**
 * Hosts TracksFragment and reports resume and pause to the application under the tag
 * "TracksActivity".
 */
public class TracksActivity extends ActionBarActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_fragment_holder);

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            Fragment newFragment = Fragment.instantiate(this, TracksFragment.class.getName());

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.simple_fragment, newFragment)
                    .commit();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        WapoApplication.globalOnResume(getApplicationContext(),
                "TracksActivity");
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Paired with the resume call, using the same tag.
        WapoApplication.globalOnPause(getApplicationContext(),
                "TracksActivity");
    }

    /**
     * Handles the home button by going back; other items are not consumed.
     *
     * @param item The menu item that was selected.
     *
     * @return true if the item was handled here, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult = false;

        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            bResult = true;
        }

        return bResult;
    }
}
