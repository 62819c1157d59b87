package com.dradevik.pdownloaderapp.flowvideos;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void a(RemoteMessage remoteMessage) {
        super.a(remoteMessage);
    }

    @Override
    public void b(String s) {
        super.b(s);
        try {
            Log.e("NEW_TOKEN", s);
            com.adjust.sdk.Adjust.setPushToken(s, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
