package com.calmeren.trooptracker_autodialer.model;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.calmeren.trooptracker_autodialer.activity.DashboardActivity;
import com.calmeren.trooptracker_autodialer.activity.Pop_UpActivity;
import com.calmeren.trooptracker_autodialer.database.CloudDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Follows the phone's call state while ForegroundService/SimpleService runs and closes each call:
 * writes CallAndPopupStatus call_status "onCall"/"offCall"; after an auto-dialer call it reports
 * the autodialer_reports row and opens the auto-dialer popup for its feedback (or, without popups,
 * the dashboard), after which the dashboard's dialer loop goes on; after any other call it queues
 * a popup (call_queue), logs the call in app_call_details and opens Pop_UpActivity unless
 * crm_popup_type is "never" or a popup is open. The number of an incoming call comes with
 * RINGING; the number of an outgoing call from the NEW_OUTGOING_CALL broadcast. An incoming call is answered when it
 * went OFFHOOK; its duration runs from OFFHOOK to IDLE. An outgoing call goes OFFHOOK as soon as it is dialled, so its
 * outcome is read from the phone's call log: the newest entry for the number dated at or after its NEW_OUTGOING_CALL
 * broadcast (an entry of an earlier call does not count), answered when its duration is not 0 (without such an entry it
 * is measured as an incoming call).
 */
public class PhoneState {
    private final Context context;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    private BroadcastReceiver outgoingReceiver;

    private int lastState = TelephonyManager.CALL_STATE_IDLE;
    private boolean incoming;
    private String number = "";
    private String dialledNumber = "";
    private long dialledAt;
    private long callStart;
    /**
     * 0 means the current call has not gone OFFHOOK, which the timing rule counts as not answered.
     */
    private long offHookTime;

    public PhoneState(Context context) {
        // Registering on the application context keeps the receiver and listener independent of
        // the caller's lifetime.
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
    }

    /** Registers once; later calls do nothing. */
    public void start() {
        if (phoneStateListener != null) {
            return;
        }
        outgoingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String dialled = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                dialledNumber = dialled != null ? dialled : "";
                dialledAt = System.currentTimeMillis();
            }
        };
        context.registerReceiver(outgoingReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));

        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                try {
                    callStateChanged(state, phoneNumber);
                } catch (Exception e) {
                    debugMode.ourInstance.printInLog(context, "PhoneState Exception ", String.valueOf(e), "Error");
                }
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void stop(Context context) {
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
        }
        if (outgoingReceiver != null) {
            // Unregisters through the context that start registered on; calling stop twice does
            // nothing the second time.
            this.context.unregisterReceiver(outgoingReceiver);
            outgoingReceiver = null;
        }
    }

    private void callStateChanged(int state, String phoneNumber) {
        // Repeated reports of the same state are ignored, so a second OFFHOOK does not restart the
        // timing.
        if (state == lastState) {
            return;
        }
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            // Only RINGING from IDLE starts an incoming call; RINGING after OFFHOOK leaves the
            // current call's data as it is.
            if (lastState == TelephonyManager.CALL_STATE_IDLE) {
                incoming = true;
                number = phoneNumber != null ? phoneNumber : "";
                callStart = System.currentTimeMillis();
                offHookTime = 0;
            }
            putCallStatus("onCall");
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            // OFFHOOK from IDLE is an outgoing call; from RINGING it answers the incoming call and
            // keeps its number.
            if (lastState == TelephonyManager.CALL_STATE_IDLE) {
                incoming = false;
                number = dialledNumber;
                callStart = System.currentTimeMillis();
            }
            // For an outgoing call this is the dialling time, not the answer time, hence the
            // call-log check below.
            offHookTime = System.currentTimeMillis();
            putCallStatus("onCall");
        } else {
            putCallStatus("offCall");
            boolean answered = offHookTime != 0;
            // Whole seconds, truncated: OFFHOOK at 10,000 ms and IDLE at 75,500 ms give 65.
            int duration = answered ? (int) ((System.currentTimeMillis() - offHookTime) / 1000) : 0;
            // Incoming calls skip the call log; for an outgoing call a logged duration of 0 means
            // Not Answered, and any logged value replaces the timed one.
            int logged = incoming ? -1 : loggedDuration(number, dialledAt);
            if (logged >= 0) {
                answered = logged > 0;
                duration = logged;
            }
            callEnded(answered ? "Answered" : "Not Answered", duration);
            // Cleared so the next call cannot reuse this one's number; incoming and callStart are
            // rewritten when the next call starts.
            number = "";
            dialledNumber = "";
            offHookTime = 0;
        }
        lastState = state;
    }

    /** The duration in seconds of the call log's newest entry for this number placed since the given time, -1 when there is none to read. */
    private int loggedDuration(String number, long since) {
        // The number is reduced to its dialable characters before matching, e.g. "555-0100"
        // becomes "5550100"; the call-log number must equal that exactly.
        try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.DURATION}, CallLog.Calls.NUMBER + " = ? AND " + CallLog.Calls.DATE + " >= ?",
                new String[]{PhoneNumberUtils.extractNetworkPortion(number), String.valueOf(since)}, CallLog.Calls.DATE + " DESC")) {
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } catch (SecurityException e) {
            return -1;
        }
    }

    private void putCallStatus(String status) {
        SharedPreferences.Editor editor = context.getSharedPreferences("CallAndPopupStatus", Context.MODE_PRIVATE).edit();
        editor.putString("call_status", status);
        editor.commit();
    }

    private void callEnded(String status, int duration) {
        SharedPreferences userData = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        // Popups are on for any crm_popup_type but "never", including when none is stored.
        boolean popup = !userData.getString("crm_popup_type", "").equals("never");
        String call_status = context.getSharedPreferences("ConfirmationDetails", Context.MODE_PRIVATE).getString("call_status", "");
        String pre_entry_id = context.getSharedPreferences("AlertDialogData", Context.MODE_PRIVATE).getString("pre_entry_id", "");

        SQLiteDatabase db = new CloudDatabase(context).getWritableDatabase();
        // Only an outgoing call while ConfirmationDetails says "Pending" and a pre_entry_id is
        // stored counts as the auto-dialer's call.
        if (!incoming && call_status.equals("Pending") && !pre_entry_id.equals("")) {
            // The auto-dialer's call: report it, collect its feedback in the auto-dialer popup, and
            // let the dashboard pick the next number (the popup opens it when done).
            ContentValues values = new ContentValues();
            values.put("status", status);
            values.put("duration", duration);
            values.put("filepath", "Not Available");
            values.put("sync_status", popup ? "ShowPopup" : "Completed");
            db.update(CloudDatabase.Table_Autodialer_Reports, values, "crm_pre_id = ?", new String[]{pre_entry_id});
            db.close();

            // Cleared so the next call is not taken for an auto-dialer call again; pre_entry_id
            // was read before this point.
            context.getSharedPreferences("ConfirmationDetails", Context.MODE_PRIVATE).edit().clear().commit();
            context.getSharedPreferences("AlertDialogData", Context.MODE_PRIVATE).edit().clear().commit();
            SharedPreferences.Editor editor = context.getSharedPreferences("CurrentFragment", Context.MODE_PRIVATE).edit();
            editor.putString("currentFragmentName", "AutoDialerFragment");
            editor.commit();

            Intent intent = popup ? new Intent(context, Pop_UpActivity.class).putExtra("isAutodialer", true)
                    : new Intent(context, DashboardActivity.class);
            // The context is normally the application context, which needs NEW_TASK to start an
            // activity; CLEAR_TASK drops the task's current screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            return;
        }

        String user_id = userData.getString("user_id", "");
        String parent_id = userData.getString("user_type", "").equals("User") ? user_id : userData.getString("parent_id", "");
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(callStart != 0 ? callStart : Calendar.getInstance().getTimeInMillis());
        ContentValues call = new ContentValues();
        call.put("user_id", user_id);
        call.put("parent_id", parent_id);
        call.put("type", incoming ? "Incoming" : "Outgoing");
        call.put("status", status);
        call.put("contact_no", number);
        call.put("call_duration", String.valueOf(duration));
        call.put("user_location", userData.getString("user_location", ""));
        call.put("created_at", time);
        call.put("updated_at", time);
        db.insert(CloudDatabase.Table_App_Call_Detail, null, call);

        boolean queued = false;
        // A call without a known number is logged but queues no popup.
        if (!number.equals("")) {
            ContentValues queue = new ContentValues();
            queue.put("number", number);
            queue.put("name", "");
            queue.put("email", "");
            queue.put("masked", "");
            queue.put("masked_number", "");
            queue.put("pre_entry_id", "");
            queue.put("fetch_data_from", "");
            queue.put("update_if_exist", "");
            queued = db.insert(CloudDatabase.Table_Call_Queue, null, queue) != -1;
        }
        db.close();

        String popup_status = context.getSharedPreferences("CallAndPopupStatus", Context.MODE_PRIVATE).getString("popup_status", "");
        // The popup opens only when the queue row was stored, popups are on and popup_status is
        // not "Open"; without CLEAR_TASK, the existing task's screens stay.
        if (queued && popup && !popup_status.equals("Open")) {
            Intent intent = new Intent(context, Pop_UpActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
