/*
 * Handles Firebase Cloud Messaging token refreshes by logging the event and handing each new token
 * to sendTokenToServer.
 */
package com.nornevan.clockwidgetsweather;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {

        // The log records only that a refresh happened, not the token value.
        Log.d("MyFirebaseMsgService", "Refreshed token");

        sendTokenToServer(token);
    }

    private void sendTokenToServer(String token) {
    }
}
