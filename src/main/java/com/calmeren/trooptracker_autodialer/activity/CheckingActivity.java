/*
 * Collects the permissions not yet granted and asks for all of them in one system prompt. It
 * routes onward from onCreate when nothing is missing, otherwise from the result callback. Both
 * paths end in openNextScreen, which chooses the next screen from the stored token.
 */
package com.calmeren.trooptracker_autodialer.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.model.debugMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher. Asks once for the runtime permissions the app's jobs need (calls, call state, call log,
 * SMS, contacts, location, recording, notifications), then opens DashboardActivity when a session
 * (UserData api_token) exists, else WelcomeActivity, and finishes. Denied permissions do not stop it.
 */
public class CheckingActivity extends AppCompatActivity {

    /**
     * Identifies this activity's prompt in onRequestPermissionsResult; results carrying any other
     * code are ignored.
     */
    private static final int PERMISSION_REQUEST_CODE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checking);

        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.CALL_PHONE);
        permissions.add(Manifest.permission.READ_CALL_LOG);
        permissions.add(Manifest.permission.SEND_SMS);
        permissions.add(Manifest.permission.READ_CONTACTS);
        permissions.add(Manifest.permission.WRITE_CONTACTS);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissions.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is requested only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Only ungranted permissions are requested. For example, if contacts and location are
            // already granted, the prompt lists only the rest.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        if (missing.isEmpty()) {
            openNextScreen();
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults are never checked, so the next screen opens whatever the user chose,
        // including when the prompt was dismissed.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            openNextScreen();
        }
    }

    private void openNextScreen() {
        SharedPreferences sharedPreferences = getSharedPreferences("UserData", MODE_PRIVATE);
        String api_token = sharedPreferences.getString("api_token", "");
        Intent intent;
        // Any non-empty token counts as a session. A missing key gives "" and leads to
        // WelcomeActivity.
        if (!api_token.equals("")) {
            intent = new Intent(getApplicationContext(), DashboardActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), WelcomeActivity.class);
        }
        debugMode.ourInstance.printInLog(getApplicationContext(), "CheckingActivity ", "Session: " + !api_token.equals(""), "Message");
        startActivity(intent);
        // Finishing removes this launcher from the back stack, so Back from the next screen does
        // not return here.
        finish();
    }
}
