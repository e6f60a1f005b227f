// Stand-in for Firebase Cloud Messaging's message type: the app only receives it.
package com.google.firebase.messaging;

public class RemoteMessage {
}
