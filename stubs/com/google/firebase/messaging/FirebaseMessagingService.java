// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), served only inside an
// AAR; Firebase cannot be reached here. The service takes a forwarded message intent, logs it
// and stops.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FirebaseMessagingService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Unity", "Firebase message received: " + (intent == null ? null : intent.getExtras()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
