// Stand-in for Firebase Cloud Messaging's settings entry point: keeps the auto-init flag.
package com.google.firebase.messaging;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private boolean autoInitEnabled;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enable) {
        autoInitEnabled = enable;
    }
}
