// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (Google's push service, whose
// library no reachable registry serves): Firebase calls onNewToken on the real one.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Unlike Firebase's service, nothing here calls onNewToken; only direct calls reach it.
 */
public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
