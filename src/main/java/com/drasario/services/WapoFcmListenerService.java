package com.drasario.services;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.drasario.WapoApplication;

import java.util.Map;

/**
 * The service to receive Firebase messages and trigger a check for new messages when one arrives.
 */
public class WapoFcmListenerService extends FirebaseMessagingService {

    /**
     * The method for receiving and handling Firebase messages
     * @param message Represents a message sent from the server to FCM
     */
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        String from = message.getFrom();
        Map data = message.getData();

        Log.e(WapoApplication.getTag(), "From: " + from);
        Log.e(WapoApplication.getTag(), "Message: " + data.toString());

        // A "new message" notification means we need to poll the server for new messages.
        if (data.toString().contains("new message")) {
            Log.e(WapoApplication.getTag(), "User message received. Checking for new messages on server");
            // The match is on the text of the whole data map, so the phrase in any key or value
            // triggers a server check.
            WapoApplication.checkForNewMessagesOnceImmediately(this);
        }
        else {
            // Any other payload is only logged; nothing else acts on it here.
            Log.e(WapoApplication.getTag(), "Firebase message received. Access keys and perform appropriate action");
        }
    }
}
