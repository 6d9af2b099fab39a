/*
 * Runs the same PhoneState lifecycle as the foreground service, but without a notification: it is
 * built in onCreate, started on each start command and stopped in onDestroy.
 */
package com.calmeren.trooptracker_autodialer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calmeren.trooptracker_autodialer.model.PhoneState;
import com.calmeren.trooptracker_autodialer.model.debugMode;

public class SimpleService extends Service {

    PhoneState phoneState;

    @Override
    public void onCreate() {
        super.onCreate();
        //Init PhoneState
        phoneState = new PhoneState(this);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start request calls start again on the same PhoneState instance.
        phoneState.start();

        // The base class's default restart mode is returned, unlike the foreground service's
        // START_NOT_STICKY.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        try {
            phoneState.stop(getApplicationContext());

            super.onDestroy();

        } catch (Exception e) {
            // Errors from stop are logged as Error and not rethrown.
            debugMode.ourInstance.printInLog(getApplicationContext(), "SimpleService Exception ", String.valueOf(e), "Error");
        }
    }

}
