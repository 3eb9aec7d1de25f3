// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging, not
// served here). The push service is a host outside the app: a run delivers a token or a message by
// creating the service and calling onNewToken / onMessageReceived on it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FirebaseMessagingService extends Service {

  @Override
  public void onCreate() {
    super.onCreate();
  }

  /** Called with a new registration token of this device. */
  public void onNewToken(String token) {
    Log.i("IPC ---", "FirebaseMessagingService stand-in: new token");
  }

  /** Called with a message the push service delivered. */
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Log.i("IPC ---", "FirebaseMessagingService stand-in: message from " + remoteMessage.getFrom());
  }

  /** The real service is started by intents, never bound. */
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
