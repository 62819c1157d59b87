/*
 * Forwards each newly issued Firebase messaging token to Adjust for push tracking and logs it;
 * incoming messages get only the default handling.
 */
package com.dradevik.pdownloaderapp.flowvideos;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        try {
            Log.e("NEW_TOKEN", s);
            // A failure here is only printed, so an Adjust error never breaks token refresh.
            com.adjust.sdk.Adjust.setPushToken(s, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
