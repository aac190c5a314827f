package com.brineno.app.charge;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Started by every screen. When the user swipes the app away from the recent apps, it reports the
 * exit the same way the screens do when the app is left, then stops.
 */
public class OnClearFromRecentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i("LOG", "OnClearFromRecentService: task removed");
        G.ensureGuestSession("exit", "");
        stopSelf();
    }
}
