/*
 * Hosts a ChatsFragment in the simple fragment container and hands it the intent that launched the
 * activity. While the activity exists, it listens for the "com.drasario.messagereceived"
 * broadcast. The receiver is registered in onCreate and unregistered in onDestroy. Resume and
 * pause are reported to WapoApplication's global hooks, and the toolbar Home button acts as Back.
 */
package com.drasario.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.drasario.R;
import com.drasario.WapoApplication;

public class ChatsActivity extends ActionBarActivity {
    /**
     * Set only on first creation. After the activity is recreated from saved state it stays null.
     */
    Intent mIntent = null;

    // ======================================================================================
    // Broadcast receivers
    // ======================================================================================

    private BroadcastReceiver broadcastReceiverMessageReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_fragment_holder);
		// On recreation the fragment manager restores the fragment that was added earlier. Adding
		// another one here would put a second ChatsFragment into simple_fragment.
		if (savedInstanceState == null) {
            mIntent = getIntent();

            ChatsFragment newFragment = new ChatsFragment();

            // The launching intent is given to the fragment before the transaction adds it.
            newFragment.setSharedImagesIntent(mIntent);

            getSupportFragmentManager().beginTransaction()
			.add(R.id.simple_fragment, newFragment).commit();
		}

		// Register some global broadcast receivers
		registerReceiver(broadcastReceiverMessageReceived, new IntentFilter("com.drasario.messagereceived"));
	}

    // ======================================================================================
    // Activity life cycle
    // ======================================================================================

	@Override
	public void onResume() {
        super.onResume();
        WapoApplication.globalOnResume(this, "ChatsActivity");
	}

	@Override
	public void onPause() {
        super.onPause();
        WapoApplication.globalOnPause(this, "ChatsActivity");
	}

	@Override
	protected void onDestroy() {
		// This undoes the registration made in onCreate. Each instance registers once and
		// unregisters once.
		super.onDestroy();

		// Unregister the global broadcast reciever
		unregisterReceiver(broadcastReceiverMessageReceived);
	}

	// ======================================================================================
    // Options/menu
    // ======================================================================================

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean b = false;
        // Only Home is consumed and returns true. Every other item returns false, so other
        // handlers may still process it.
        switch(item.getItemId()) {
            case android.R.id.home:
                // Home is routed through the normal back handling instead of navigating to a
                // declared parent activity.
                onBackPressed();
                b = true;
                break;
            default:
                break;
        }
        return b;
    }
}
