package com.calmeren.trooptracker_autodialer.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ProgressBar;

/**
 * One modal "Loading..." dialog on the given Activity. startLoading never stacks a second dialog,
 * and both methods do nothing (and never throw) when the activity is null, finishing or gone, or
 * when nothing is showing.
 */
public class CustomDialog {
    private final Activity activity;
    private AlertDialog dialog;

    public CustomDialog(Activity activity) {
        this.activity = activity;
    }

    public void startLoading() {
        try {
            // A dialog shown on a finishing or destroyed activity cannot attach to a window, so
            // nothing is shown then.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (dialog != null && dialog.isShowing()) {
                return;
            }
            ProgressBar progressBar = new ProgressBar(activity);
            // 16 dp in pixels, e.g. 32 px at density 2.0; the cast truncates.
            int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
            progressBar.setPadding(padding, padding, padding, padding);
            // Not cancelable: Back and outside taps leave it up, and only stopLoading closes it.
            dialog = new AlertDialog.Builder(activity)
                    .setMessage("Loading...")
                    .setView(progressBar)
                    .setCancelable(false)
                    .create();
            dialog.show();
        } catch (Exception e) {
            debugMode.ourInstance.printInLog(activity, "CustomDialog startLoading Exception ", String.valueOf(e), "Warning");
        }
    }

    public void stopLoading() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            debugMode.ourInstance.printInLog(activity, "CustomDialog stopLoading Exception ", String.valueOf(e), "Warning");
        }
        // Cleared even when dismiss throws, so the next startLoading builds a fresh dialog.
        dialog = null;
    }
}
