/*
 * Broadcast receiver that starts GetMessagesService for any intent it receives, so the polling
 * runs on that service's worker thread.
 */
package com.drasario.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GetMessagesReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent getMessagesIntent = new Intent(context, GetMessagesService.class);
        context.startService(getMessagesIntent);
    }
}
