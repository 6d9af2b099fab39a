/*
 * Keeps a PhoneState object running inside a foreground service. onCreate builds it once,
 * onStartCommand posts the persistent notification and only then starts it, and onDestroy stops
 * it. Every failure is printed and sent to debugMode's log instead of being thrown, so a bad start
 * leaves the service alive but with nothing started.
 */
package com.calmeren.trooptracker_autodialer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.activity.DashboardActivity;
import com.calmeren.trooptracker_autodialer.model.PhoneState;
import com.calmeren.trooptracker_autodialer.model.debugMode;

public class ForegroundService extends Service {

    public static final String CHANNEL_ID = "ForegroundServiceChannel";

    /**
     * Created in onCreate and shared by onStartCommand and onDestroy, so both work on the same
     * PhoneState instance.
     */
    PhoneState phoneState;

    @Override
    public void onCreate() {
        super.onCreate();
        //Init PhoneState
        phoneState = new PhoneState(this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // The caller's "inputExtra" becomes the notification text; a null intent throws here,
            // so neither the notification nor PhoneState starts.
            String input = intent.getStringExtra("inputExtra");
            // On API 26+ the channel must exist before the notification that names it is built;
            // creating an existing channel again does not fail.
            createNotificationChannel();

            Intent notificationIntent = new Intent(this, DashboardActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    0, notificationIntent, 0);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("Troop Tracker")
                    .setContentText(input)
                    .setSmallIcon(R.mipmap.trooptracker_logo)
                    .setContentIntent(pendingIntent)
                    .build();
            // Id 1 is the fixed, non-zero notification id; once it is posted, the service counts
            // as foreground.
            startForeground(1, notification);

            //Start PhoneState after startForeground Run
            phoneState.start();

        } catch (Exception e) {
            e.printStackTrace();

            debugMode.ourInstance.printInLog(getApplicationContext(), "Foreground Exception ", String.valueOf(e), "Error");

        }
        // If the system kills the process, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Stop failures are logged as Warning rather than Error, since the service is going
            // away anyway.
            phoneState.stop(getApplicationContext());

        } catch (Exception e) {
            e.printStackTrace();

            debugMode.ourInstance.printInLog(getApplicationContext(), "Foreground Exception ", String.valueOf(e), "Warning");

        }
    }

    /**
     * Below API 26 nothing is created and the builder's channel id is ignored.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "TroopTracker Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);

            manager.createNotificationChannel(serviceChannel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }
}
