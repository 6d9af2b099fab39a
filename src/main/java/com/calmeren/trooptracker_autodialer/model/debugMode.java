package com.calmeren.trooptracker_autodialer.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.calmeren.trooptracker_autodialer.database.CloudDatabase;

/**
 * The app's logger. Every message goes to logcat; while UserData "debugEnable" is "1" it is also
 * kept in the app_debugs table, which DashboardActivity.dumpDebug uploads. It never throws: it is
 * called from catch blocks, worker threads and with a null Context.
 */
public class debugMode {
    /**
     * One shared instance; the synchronized method keeps concurrent callers from interleaving
     * their writes.
     */
    public static final debugMode ourInstance = new debugMode();

    public void printInLog(Context context, String tag, String message, String type) {
        printInLog(context, tag, message, type, null);
    }

    /** spValue is kept in the row's sp_value column. */
    public synchronized void printInLog(Context context, String tag, String message, String type, String spValue) {
        try {
            // Logcat always gets the line, before any check below can return early.
            Log.d(String.valueOf(tag), type + ": " + message);
            // With no Context only the database row is skipped; the logcat line is already out.
            if (context == null) {
                return;
            }
            SharedPreferences sharedPreferences = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
            // Any value but "1", including a missing key, skips the row.
            if (!sharedPreferences.getString("debugEnable", "").equals("1")) {
                return;
            }
            String user_id = sharedPreferences.getString("user_id", "");
            // A "User" account is its own parent. For user_type "User" and user_id "7", both
            // user_id and agent_id are stored as "7".
            String parent_id = sharedPreferences.getString("user_type", "").equals("User") ? user_id : sharedPreferences.getString("parent_id", "");
            ContentValues values = new ContentValues();
            // An empty parent id is stored as "0".
            values.put("user_id", parent_id.isEmpty() ? "0" : parent_id);
            values.put("agent_id", user_id);
            values.put("message", message);
            values.put("tag", tag);
            values.put("context", context.getClass().getSimpleName());
            values.put("type", type);
            values.put("sp_value", spValue);
            SQLiteDatabase db = new CloudDatabase(context).getWritableDatabase();
            // The finally block closes the database even when the insert throws. A new
            // CloudDatabase is opened on every call.
            try {
                db.insert(CloudDatabase.Table_App_Debug, null, values);
            } finally {
                db.close();
            }
        } catch (Exception e) {
            // Only logged, never rethrown, because callers are catch blocks and worker threads.
            Log.e("debugMode", String.valueOf(e));
        }
    }
}
