/*
 * Broadcast receiver that starts GetTracksCountService for any intent it receives, so the request
 * runs on that service's worker thread.
 */
package com.drasario.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GetTracksCountReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent getTracksCountIntent = new Intent(context, GetTracksCountService.class);
        context.startService(getTracksCountIntent);
    }
}
