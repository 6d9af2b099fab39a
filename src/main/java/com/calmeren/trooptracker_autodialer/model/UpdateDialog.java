package com.calmeren.trooptracker_autodialer.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Modal "New version available" notice, shown by AutoSync when the server's app_version is
 * higher. Its Update button opens the app's store page. Same safety rules as CustomDialog.
 */
public class UpdateDialog {
    private final Activity activity;
    private AlertDialog dialog;

    public UpdateDialog(Activity activity) {
        this.activity = activity;
    }

    public void startLoading() {
        try {
            // Returns quietly when the activity is missing, finishing or destroyed, because a
            // dialog cannot be shown on such an activity.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // A second call while the dialog is up does nothing, so this instance never shows two
            // at once.
            if (dialog != null && dialog.isShowing()) {
                return;
            }
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("Update")
                    .setMessage("A new version of the app is available.")
                    .setCancelable(false)
                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + activity.getPackageName())));
                            } catch (Exception e) {
                                debugMode.ourInstance.printInLog(activity, "UpdateDialog Exception ", String.valueOf(e), "Warning");
                            }
                        }
                    })
                    .create();
            dialog.show();
        } catch (Exception e) {
            debugMode.ourInstance.printInLog(activity, "UpdateDialog startLoading Exception ", String.valueOf(e), "Warning");
        }
    }

    public void stopLoading() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            debugMode.ourInstance.printInLog(activity, "UpdateDialog stopLoading Exception ", String.valueOf(e), "Warning");
        }
        // Cleared even when dismiss threw, so a later startLoading never finds a stale dialog.
        dialog = null;
    }
}
