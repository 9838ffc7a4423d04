/*
 * Shows the banned-account screen. It fills a toolbar title, the account ID, the legacy UDID, the
 * secure UDID and a banned message, all fetched from WapoApplication. The message is passed
 * through appify before display. Resume and pause are reported to WapoApplication's global hooks
 * under the name "BannedActivity".
 */
package com.drasario.views;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.drasario.R;
import com.drasario.WapoApplication;

public class BannedActivity extends ActionBarActivity {

    @Override
    public void onStart() {
		super.onStart();
	}

    @Override
    protected void onStop() {
        super.onStop();
    }


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banned);

        // Set up the toolbar title.
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.banned));

        // These lookups must come after setContentView, since the IDs resolve only within the
        // activity_banned layout.
        TextView tvBannedAccountId = (TextView)findViewById(R.id.tvBannedAccountId);
        TextView tvBannedAccountUdid = (TextView)findViewById(R.id.tvBannedUdid);
        TextView tvBannedAccountSudid = (TextView)findViewById(R.id.tvBannedSudid);
        TextView tvBannedMessage = (TextView)findViewById(R.id.tvBanned);

        tvBannedAccountId.setText("ID: "+ WapoApplication.getAccountId(getApplicationContext()));
        // The UDID and SUDID values start on a new line under their labels, while the ID stays on
        // the same line as its label.
        tvBannedAccountUdid.setText("UDID:" + "\n"+WapoApplication.getAccountUdidLegacy(getApplicationContext()));
        tvBannedAccountSudid.setText("SUDID:" + "\n"+WapoApplication.getAccountUdidSecure(getApplicationContext()));

        // The raw banned_message string goes through appify, with this activity as context, and
        // the returned text is what the user sees.
        tvBannedMessage.setText(WapoApplication.appify(this,getResources().getString(R.string.banned_message)));

	}

    @Override
    protected void onResume() {
        super.onResume();
        // The screen name passed here matches the one passed to globalOnPause, so both hooks are
        // tagged with the same string.
        WapoApplication.globalOnResume(getApplicationContext(), "BannedActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        WapoApplication.globalOnPause(getApplicationContext(), "BannedActivity");
    }

	
}
