package com.fentevio.mbe.ebox;

import android.content.Context;
import android.content.SharedPreferences;

import com.fentevio.mbe.ebox.Helpers.Helpers;
import com.fentevio.mbe.ebox.Model.User;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Called if the FCM registration token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the FCM registration token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onNewToken(String token) {
        sendRegistrationToServer(token);
    }

    /**
     * Stores the token locally and, if a user is logged in, sends it to the server
     * associated with the user's customer id.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        SharedPreferences.Editor editor = getSharedPreferences("token", Context.MODE_PRIVATE).edit();
        editor.putString("id", token);
        editor.apply();

        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);

        if (sharedPreferences.contains("user")) {
            String jsonUser = sharedPreferences.getString("user", "");
            User me = new Gson().fromJson(jsonUser, User.class);

            if (!me.getCustomerId().trim().isEmpty()) {
                Helpers.sendToken(getApplicationContext(), token, me.getCustomerId());
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Incoming messages are not handled here.
    }
}
