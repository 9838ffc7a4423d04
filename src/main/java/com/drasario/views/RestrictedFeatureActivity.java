/*
 * Hosts a RestrictedFeatureFragment set to the tracks type in a simple fragment holder, and treats
 * the up button as back.
 */
package com.drasario.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.drasario.R;
import com.drasario.WapoApplication;

public class RestrictedFeatureActivity extends ActionBarActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_simple_fragment_holder);

		// The fragment is added only on first creation, because after recreation the fragment
		// manager restores the existing one.
		if (savedInstanceState == null)
		{
			Bundle args = new Bundle();
			args.putInt("restrictedFeatureType",RestrictedFeatureFragment.RESTRICTED_FEATURE_TYPE_TRACKS);
			Fragment newFragment = new RestrictedFeatureFragment();
			newFragment.setArguments(args);
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.simple_fragment, newFragment)
					.commit();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Resume and pause are reported to the app under the name "TracksActivity".
		WapoApplication.globalOnResume(this.getApplicationContext(), "TracksActivity");
	}


	@Override
	public void onPause()
	{
		super.onPause();
		WapoApplication.globalOnPause(this.getApplicationContext(), "TracksActivity");

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home (up) acts like back; any other menu item is left unhandled.
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}

		return false;
	}
}
