/*
 * Hosts a ConversationFragment in a single container and forwards "com.drasario.messagereceived"
 * broadcasts to it while the activity exists. The receiver is registered in onCreate and
 * unregistered in onDestroy, so both calls must stay paired. When launched with the
 * "isFromNotification" extra, Back rebuilds or navigates to the parent activity instead of just
 * closing.
 */
package com.drasario.views;

import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;

import com.drasario.R;
import com.drasario.WapoApplication;

public class ConversationActivity extends ActionBarActivity {
    /**
     * This is false unless the launching intent's extras set it; missing extras leave it false.
     */
    private boolean mIsFromNotification;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WapoApplication.initialiseApp(getApplicationContext());

        setContentView(R.layout.activity_simple_fragment_holder);

        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores the existing one, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            Fragment newFragment = new ConversationFragment();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.simple_fragment, newFragment).commit();
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mIsFromNotification = extras.getBoolean("isFromNotification");
        }

        // Register to receive messages
        registerReceiver(broadcastReceiverMessageReceived, new IntentFilter("com.drasario.messagereceived"));
    }

    @Override
    public void onResume() {
        super.onResume();

        WapoApplication.globalOnResume(getApplicationContext(), "ConversationActivity");
    }

    @Override
    public void onPause() {
        super.onPause();

        WapoApplication.globalOnPause(getApplicationContext(), "ConversationActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregister messages receiver
        unregisterReceiver(broadcastReceiverMessageReceived);
    }

    //Receive broadcast of received messages
    private BroadcastReceiver broadcastReceiverMessageReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Pass the received messages to the conversation fragment
            ConversationFragment conversationFragment = (ConversationFragment) getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
            // A broadcast that arrives when no fragment is in the container is dropped.
            if (conversationFragment != null) {
                conversationFragment.onMessagesReceived(intent);
            }
        }
    };

    @Override
    public void onBackPressed() {
        if (mIsFromNotification) {
            //If the user came from a notification, the parent activity has to be "injected"
            //because tapping on the notification doesn't create it
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            // A fresh task with the parent stack is built when the system says Up must recreate
            // the task, or when this activity is the only one in its task; otherwise the existing
            // parent is brought forward.
            if (NavUtils.shouldUpRecreateTask(this, upIntent)
                    || isTaskRoot()) {
                TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(upIntent)
                        .startActivities();
            } else {
                NavUtils.navigateUpTo(this, upIntent);
            }

        } else {
            super.onBackPressed();
        }
    }
}
