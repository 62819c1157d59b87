// Stand-in for Firebase Messaging's RemoteMessage (push host): a plain message.
package com.google.firebase.messaging;

public class RemoteMessage {
}
