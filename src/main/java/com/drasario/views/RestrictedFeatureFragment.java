/*
 * Builds an upgrade prompt for one premium feature, chosen by the "restrictedFeatureType"
 * argument. The heading and body text differ per type. The body ends with a price line built from
 * the stored "kMonthlyIabPrice" value and rendered from HTML. A button opens
 * SubscriptionsActivity, and a toolbar with an up button and the upgrade title is shown only when
 * the host is RestrictedFeatureActivity or GuysActivity.
 */
package com.drasario.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drasario.R;
import com.drasario.billing.SubscriptionsActivity;
import com.drasario.utils.PrimitiveDataStorage;

/**
 * View to show a restricted feature
 */

public class RestrictedFeatureFragment extends Fragment
{
	/**
	 * Feature type values that callers put into the "restrictedFeatureType" argument.
	 */
	public static final int RESTRICTED_FEATURE_TYPE_TRAVEL = 0;
	public static final int RESTRICTED_FEATURE_TYPE_GLOBAL = 1;
	public static final int RESTRICTED_FEATURE_TYPE_TRACKS = 2;
	private ActionBar mActionBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// Use the layout file
		View viewer = inflater.inflate(R.layout.fragment_restricted_feature, container, false);

		if (getActivity() == null || getResources() == null)
		{
			return viewer;
		}

		// Bundle.getInt returns 0 when the key is missing, which matches the travel type.
		int restrictedFeatureType = getArguments().getInt("restrictedFeatureType");


		// If we are in an upgrade activity, then show a toolbar - due to not having the main tool bar
		if (getActivity().getClass() == RestrictedFeatureActivity.class || getActivity().getClass() == GuysActivity.class)
		{
			// The host check compares exact classes, so subclasses of those activities do not get
			// this toolbar.
			Toolbar toolbar = (Toolbar) viewer.findViewById(R.id.toolbar);
			toolbar.setVisibility(View.VISIBLE);

			if (toolbar != null)
			{
				((ActionBarActivity) getActivity()).setSupportActionBar(toolbar);
				mActionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
				mActionBar.setHomeButtonEnabled(true);
				mActionBar.setDisplayHomeAsUpEnabled(true);
				mActionBar.setTitle(getActivity().getResources().getString(R.string.upgrade));
				mActionBar.setDisplayUseLogoEnabled(false);
			}

		}


		TextBoxCustom tbcUpgradeMessage = (TextBoxCustom) viewer.findViewById(R.id.tbc_upgrade_message);
		// The stored price is formatted into the resource string and then parsed as HTML, so any
		// markup in the resource becomes styled text.
		String fromAsLittleAsString = getString(R.string.upgrade_from_as_little_as, PrimitiveDataStorage.getString(getActivity(), "kMonthlyIabPrice"));
		CharSequence fromAsLittleAsStringStyled = Html.fromHtml(fromAsLittleAsString);
		// TextUtils.concat keeps the styling spans of the price line. A type value other than the
		// three constants leaves the heading and body unset.
		if (restrictedFeatureType == RESTRICTED_FEATURE_TYPE_GLOBAL)
		{
			CharSequence messagePart1 = getString(R.string.global_is_a_premium_feature_that_lets_you_see_user);
			CharSequence fullMessage = TextUtils.concat(messagePart1, " ", fromAsLittleAsStringStyled);

			tbcUpgradeMessage.setTextHeading(getString(R.string.global));
			tbcUpgradeMessage.setTextBody(fullMessage);
		}
		else if (restrictedFeatureType == RESTRICTED_FEATURE_TYPE_TRAVEL)
		{
			CharSequence messagePart1 = getString(R.string.travel_is_a_premium_feature_that_lets_you_check_ou);
			CharSequence fullMessage = TextUtils.concat(messagePart1, " ", fromAsLittleAsStringStyled);
			tbcUpgradeMessage.setTextHeading(getString(R.string.travel));
			tbcUpgradeMessage.setTextBody(fullMessage);
		}
		else if (restrictedFeatureType == RESTRICTED_FEATURE_TYPE_TRACKS)
		{
			CharSequence messagePart1 = getString(R.string.tracks_is_a_premium_feature_that_lets_you_see_who_);
			CharSequence fullMessage = TextUtils.concat(messagePart1, " ", fromAsLittleAsStringStyled);
			tbcUpgradeMessage.setTextHeading(getString(R.string.tracks));
			tbcUpgradeMessage.setTextBody(fullMessage);
		}

		ButtonWithImageBoxCustom btnUpgradeNow = (ButtonWithImageBoxCustom)viewer.findViewById(R.id.bwibc_upgrade_now);
		// The click listener goes on the inner button of the custom view, not on the wrapper.
		btnUpgradeNow.getButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getActivity().getApplicationContext(), SubscriptionsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				// The activity is started from the application context, which needs
				// FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivity().getApplicationContext().startActivity(intent);
			}
		});

		return viewer;
	}
}
