/*
 * Broadcast receiver that hands the given context to WapoApplication.updateAppDetails for any
 * intent it receives.
 */
package com.drasario.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drasario.WapoApplication;

public class OnUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        WapoApplication.updateAppDetails(context);
    }
}
