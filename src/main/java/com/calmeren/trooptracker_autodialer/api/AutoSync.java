/*
 * Pulls server-side table changes into the local SQLite store and decides when that pull should
 * run. checkForSync either calls syncNow at once or, within a minute of the last recorded sync,
 * hands off to scheduleSync, which posts a delayed SyncTask. SyncTask sends the local table
 * structure with the stored bearer token and passes the reply to afterSyncTask. afterSyncTask
 * applies row inserts, updates and id changes, refreshes per-table sync times, repoints dependent
 * lead rows, records the sync time through updateSyncTime and restarts the dashboard. The
 * "UserData" and "SyncData" preferences carry the token, version, URL and timing values between
 * these steps.
 */
package com.calmeren.trooptracker_autodialer.api;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calmeren.trooptracker_autodialer.activity.DashboardActivity;
import com.calmeren.trooptracker_autodialer.database.CloudDatabase;
import com.calmeren.trooptracker_autodialer.model.CustomDialog;
import com.calmeren.trooptracker_autodialer.model.NetworkChecking;
import com.calmeren.trooptracker_autodialer.model.UpdateDialog;
import com.calmeren.trooptracker_autodialer.model.debugMode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one Activity's dialogs and the per-sync state that the Volley callbacks read later, so
 * each instance is tied to the Activity passed in.
 */
public class AutoSync {

    CloudDatabase cloudDatabase ;
    Context context;
    /**
     * Request payload, filled from CloudDatabase.table_structure just before queue.add; getParams
     * reads it only when Volley sends the request.
     */
    JSONArray all_data;
    /**
     * Both values are read from "UserData" in SyncTask; afterSyncTask compares app_version with
     * the server's version, so it relies on SyncTask having run first.
     */
    String app_version, api_url_prefix;
    Activity activity;
    CustomDialog customDialog;
    UpdateDialog updateDialog;
    /**
     * showProgress records whether this sync opened the loading dialog, so each later exit closes
     * it only in that case; showUpdate records that the update dialog was opened, so afterSyncTask
     * closes it at the end.
     */
    Boolean showProgress=true,showUpdate=false;

    public AutoSync(Context context)
    {
        this.context=context;
        // The cast requires an Activity context; any other Context throws ClassCastException here,
        // before the dialogs are built on it.
        activity= (Activity)context;
        customDialog=new CustomDialog(activity);
        updateDialog = new UpdateDialog(activity);

    }
    /**
     * Runs one sync round trip; the method returns at once, and the work continues in the Volley
     * callbacks for the response or the error.
     */
    private void SyncTask(Boolean progress)
    {
        NetworkChecking networkChecking = new NetworkChecking();
        // Without a "connected" result nothing is sent and only a toast is shown, so neither
        // dialog opens.
        if(networkChecking.internet_checking(context).equals("connected")) {
            // Stored in the field because the error listener and afterSyncTask run later and must
            // know whether to close the loading dialog.
            showProgress=progress;
            if (progress)
                customDialog.startLoading();

            all_data = new JSONArray();
            try {
                SharedPreferences obj_pref = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
                String api_token = obj_pref.getString("api_token", "");
                app_version = obj_pref.getString("app_version", "");
                api_url_prefix = obj_pref.getString("api_url_prefix", "");
                // An empty token, including a missing key, ends here without any request being
                // sent.
                if (api_token.equals("")) {
                    new DashboardActivity().UnauthorizeTask(context);
                } else {
                    // A new queue is made for each sync; the finished listener added below stops
                    // it once this single request completes, so its dispatcher threads do not stay
                    // alive.
                    RequestQueue queue = Volley.newRequestQueue(context);
                    String url = api_url_prefix + "api/AppSyncController";
                    cloudDatabase=new CloudDatabase(context);
                    all_data=cloudDatabase.table_structure();
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // Every success body, including an empty one, goes to
                                    // afterSyncTask, which closes the loading dialog itself.
                                    afterSyncTask(response);

                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                    if (showProgress)
                                        customDialog.stopLoading();

                                    // networkResponse is null on timeouts and connection failures,
                                    // so those cases close the dialog without any toast; a 401
                                    // shows a plain failure message and does not sign the user
                                    // out.
                                    NetworkResponse response = error.networkResponse;
                                    if (response != null && response.data != null) {
                                        switch (response.statusCode) {
                                            case 500:
                                                Toast.makeText(context, "Server Error.Contact Your Administrator", Toast.LENGTH_LONG).show();
                                                break;
                                            case 401:
                                                Toast.makeText(context, "Sync Failed ", Toast.LENGTH_LONG).show();
                                                break;
                                            default:
                                                Toast.makeText(context, "Some Error Occurred", Toast.LENGTH_LONG).show();
                                        }
                                    }

                                }
                            }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {

                            Map<String, String> headers = new HashMap<String, String>();

                            headers.put("Content-Type", "application/x-www-form-urlencoded");
                            headers.put("Authorization", "Bearer " + api_token);

                            return headers;
                        }

                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("params", String.valueOf(all_data));
                            return params;
                        }
                    };
                    // The 120000 ms initial timeout is two minutes per attempt; with
                    // DEFAULT_MAX_RETRIES and the default backoff multiplier, Volley may resend
                    // the POST after a timeout.
                    int socketTimeout = 120000;
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    queue.add(stringRequest);
                    queue.addRequestFinishedListener(finished -> queue.stop());
                }
            } catch (Exception ex) {
                ex.printStackTrace();

                if (showProgress)
                    customDialog.stopLoading();

                debugMode.ourInstance.printInLog(context,"SyncTask API Exception ",String.valueOf(ex),"Log");
            }
        }
        else
        {
            Toast.makeText(context,"No Internet!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the server reply in three passes over one parsed array, then refreshes sync times
     * and restarts the dashboard. JSON errors are logged and still reach database.close; any other
     * exception escapes to the outer catch, which skips the close, updateSyncTime and the
     * dashboard restart.
     */
    private void afterSyncTask(String response)
    {
        try {
            if (response != null) {
                debugMode.ourInstance.printInLog(context,"AutoSync Response ",response,"Message");
                CloudDatabase database = new CloudDatabase(context);
                // formatting SYSTEM TIME
                Calendar c = Calendar.getInstance();
                // The pattern starts with a space, so every live_time written here begins with
                // one; all rows touched in this call share this single timestamp.
                SimpleDateFormat sdf = new SimpleDateFormat(" yyyy-MM-dd HH:mm:ss");
                String currentDateandTime = sdf.format(c.getTime());

                SQLiteDatabase db_R = database.getReadableDatabase();
                SQLiteDatabase db_W = database.getWritableDatabase();

                try {
                    // The loading dialog closes before parsing, so the long table writes below run
                    // without it.
                    if (showProgress)
                        customDialog.stopLoading();

                    JSONObject jsonObj = new JSONObject(response);
                    String status = jsonObj.getString("status");
                    if (status.equals("success")) {
                        String response_data = jsonObj.getString("response");
                        String new_appVersion = jsonObj.getString("app_version");

                        // Versions compare as decimals: a stored "2.3" against a server "2.4"
                        // opens the update dialog and stores AppUpdateFragment as
                        // currentFragmentName. An empty stored version throws
                        // NumberFormatException, which lands in the outer catch before any table
                        // is written.
                        if (Float.parseFloat(app_version) < Float.parseFloat(new_appVersion))
                        {
                            showUpdate=true;
                            updateDialog.startLoading();
                            SharedPreferences obj_pref = context.getSharedPreferences("CurrentFragment", Context.MODE_PRIVATE);
                            SharedPreferences.Editor obj_editor = obj_pref.edit();
                            obj_editor.putString("currentFragmentName","AppUpdateFragment");
                            obj_editor.commit();
                        }

                        JSONArray table_ArrayObj = new JSONArray(response_data);
                        int length = table_ArrayObj.length();
                        debugMode.ourInstance.printInLog(context,"length ",String.valueOf(length),"Message");
                        for (int i = 0; i < length; i++) {
                            // Entry i of the reply is matched to the column list with id i+1: the
                            // first table in the reply uses the columns registered under
                            // table_name_list id 1, so the server's order must follow those ids.
                            int table_list_Id = i + 1;
                            // Columns come back in ascending Table_Column_List_id order, and that
                            // order is the position mapping for every incoming value array.
                            Cursor cursor_table_field = db_R.rawQuery(" Select " + CloudDatabase.Table__Column_List_column_name + " from " + "table_column_list" + " WHERE " + CloudDatabase.Table__Column_List_Table_Name_List_Id + " = " + table_list_Id + " ORDER BY " + CloudDatabase.Table_Column_List_id + " ASC ", null);
                            int count_field = cursor_table_field.getCount();
                            String[] table_column_array = new String[count_field];
                            String table_column = "";
                            for (int j = 0; j < count_field; j++) {
                                cursor_table_field.moveToNext();
                                String column_name = cursor_table_field.getString(cursor_table_field.getColumnIndex(CloudDatabase.Table__Column_List_column_name));
                                table_column += column_name + ",";
                                table_column_array[j] = column_name;
                            }
                            cursor_table_field.close();

                            debugMode.ourInstance.printInLog(context,"table Field ",String.valueOf(table_column_array),"Message");
                            // Drops the trailing comma, so "id,name," becomes "id,name". A table
                            // with no registered columns gives an empty string, substring(0,-1)
                            // throws, and the outer catch ends the whole sync.
                            String column_names = table_column.substring(0, table_column.length() - 1);
                            JSONObject jobj = table_ArrayObj.getJSONObject(i);
                            // Quoted for use in raw SQL; the third pass below reads the unquoted
                            // name for its equality checks.
                            String table_name = quoteIdentifier(jobj.getString("table_name"));
                            String table_value = jobj.getString("table_value");

                            // table_value is either "[]" or an object keyed by row id, each value
                            // an array of column values; "[]" sends the entry to the id-change
                            // branch instead.
                            if (!table_value.equals("[]")) {
                                JSONObject jsonObjectLive = new JSONObject(table_value.trim());
                                Iterator<String> keys = jsonObjectLive.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    // Keys must be integer strings, and a non-numeric key throws
                                    // NumberFormatException into the outer catch. A count above
                                    // zero means the row exists locally and is updated; otherwise
                                    // it is inserted.
                                    Cursor cursor_sync = db_R.rawQuery(" Select * from " + table_name + " WHERE  id  =" +  Integer.parseInt(key),null);
                                    int check_sync= cursor_sync.getCount();
                                    cursor_sync.close();
                                    if(check_sync>0){
                                        JSONArray jsonArray_ = jsonObjectLive.getJSONArray(key);
                                        String[] array_values = new String[jsonArray_.length()];
                                        String liveTableValue = "";
                                        // Value j goes to column j. With columns id,name and
                                        // values [7,"Ann"], the statement becomes SET id=?,name=?,
                                        // then live_time and sync='yes', WHERE id=7, with
                                        // arguments "7" and "Ann". More values than columns throws
                                        // ArrayIndexOutOfBoundsException.
                                        for (int j = 0; j < jsonArray_.length(); j++) {
                                            String valuesIns = String.valueOf(jsonArray_.get(j));
                                            liveTableValue += table_column_array[j] + "=?,";
                                            array_values[j] = valuesIns;
                                        }
                                        String assignments = liveTableValue.substring(0, liveTableValue.length() - 1);
                                        // A failed update is logged and the loop moves on to the
                                        // next key, so one bad row does not stop the rest of the
                                        // table.
                                        try {
                                            db_W.execSQL(" UPDATE " + table_name + " SET " + assignments + ", live_time ='" + currentDateandTime+ "', sync ='yes' Where id =" + Integer.parseInt(key), array_values);
                                        } catch (Exception ex) {
                                            debugMode.ourInstance.printInLog(context, "Query Exception ", String.valueOf(ex.getCause()), "Error");
                                            debugMode.ourInstance.printInLog(context, "Query Exception ", String.valueOf(ex.getMessage()), "Error");
                                        }

                                    }else{
                                        JSONArray jsonArray_ = jsonObjectLive.getJSONArray(key);
                                        String[] array_values = new String[jsonArray_.length()];
                                        String liveTableValue = "";
                                        // Inserts use one placeholder per value but list every
                                        // registered column, so SQLite accepts the row only when
                                        // the value count equals the column count.
                                        for (int j = 0; j < jsonArray_.length(); j++) {
                                            String valuesIns = String.valueOf(jsonArray_.get(j));
                                            liveTableValue += "?,";
                                            array_values[j] = valuesIns;
                                        }
                                        String placeholders = liveTableValue.substring(0, liveTableValue.length() - 1);
                                        try {
                                            // live_time and sync are appended after the listed
                                            // columns, so every inserted row is marked as synced.
                                            db_W.execSQL("INSERT INTO " + table_name + "("+ column_names  +",live_time,sync"+") VALUES  ("+placeholders+",'" + currentDateandTime + "','yes')", array_values);
                                        } catch (Exception ex) {
                                            debugMode.ourInstance.printInLog(context, "Query1 Exception ", String.valueOf(ex.getCause()), "Error");
                                            debugMode.ourInstance.printInLog(context, "Query1 Exception ", String.valueOf(ex.getMessage()), "Error");
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // update_id maps an old local id (the key) to a new id (the
                                // value); each matching row takes the new id and is marked synced.
                                // For example, {"12":"340"} turns row 12 into row 340.
                                String table_value_new = jobj.getString("update_id");
                                if (!table_value_new.equals("[]")) {
                                    JSONObject jsonObjectLive = new JSONObject(table_value_new.trim());
                                    Iterator<String> keys = jsonObjectLive.keys();
                                    // The try wraps the whole loop, so one bad pair aborts the
                                    // remaining id changes for this table.
                                    try {
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            String keyvalues = jsonObjectLive.getString(key);
                                            ContentValues values = new ContentValues();
                                            values.put("id", Integer.parseInt(keyvalues));
                                            String where = "id" + "=?";
                                            String[] whereArgs = new String[]{key.toString()};
                                            values.put("live_time", currentDateandTime);
                                            values.put("sync","yes");
                                            db_W.update(table_name, values, where, whereArgs);
                                        }
                                    } catch (Exception ex) {
                                        debugMode.ourInstance.printInLog(context, "tablevalue Exception ", String.valueOf(ex.getCause()), "Error");
                                        debugMode.ourInstance.printInLog(context, "tablevalue Exception ", String.valueOf(ex.getMessage()), "Error");
                                    }
                                }
                            }

                        }

                        // A fixed set of tables whose newest updated_at is copied into
                        // table_name_list as their sync time; tables outside this list keep their
                        // previous value.
                        String[] table_name_array = {"mca_statuses", "mca_categories", "mca_priorities","users","app_call_details","crm_outbound_entries","app_campaign_actions","ast_smart_voice_lists","senderids","smstemplates"};
                        for (int i = 0; i < table_name_array.length; i++) {

                            String sync_table = table_name_array[i];
                            String maxupdateTime = "";
                            // MAX on an empty table still returns one row holding NULL, so
                            // maxupdateTime becomes null and the check below leaves that table's
                            // sync time untouched.
                            Cursor cursor = db_R.rawQuery("Select  MAX(updated_at) as updated_at    FROM " + sync_table, null);
                            int countLiveTime = cursor.getCount();
                            for (int j = 0; j < countLiveTime; j++) {
                                cursor.moveToNext();
                                maxupdateTime = cursor.getString(cursor.getColumnIndex("updated_at"));
                            }
                            cursor.close();
                            if (maxupdateTime!=null) {
                                try {
                                    db_W.execSQL(" UPDATE " + "table_name_list" + " SET " + CloudDatabase.Table_Name_List_Sync_Time + " = ? Where " + CloudDatabase.Table_Name_List_Name + "= ?", new Object[]{maxupdateTime, sync_table});
                                } catch (Exception ex) {
                                    debugMode.ourInstance.printInLog(context,"Query2 Exception ",String.valueOf(ex.getCause()),"Error");
                                    debugMode.ourInstance.printInLog(context,"Query2 Exception ",String.valueOf(ex.getMessage()),"Error");
                                }
                            }
                        }

                        // Third pass, run after the id changes above are written so the new ids
                        // can be found: child rows that pointed at an old parent id are repointed
                        // and set to sync "NO".
                        for (int i = 0; i < length; i++) {
                            // Each table entry has its own try, so a failure is logged and the
                            // next entry still runs.
                            try {
                                JSONObject jobj = table_ArrayObj.getJSONObject(i);
                                final String table_name = jobj.getString("table_name");
                                final String table_value_new = jobj.getString("update_id");

                                if (!table_value_new.equals("[]")) {

                                    JSONObject jsonObjectLive = new JSONObject(table_value_new.trim());
                                    Iterator<String> keys = jsonObjectLive.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        String keyvalues = jsonObjectLive.getString(key);
                                        // For basic_lead_info, crm_lead rows whose
                                        // basic_lead_info_id equals the old key take the new id;
                                        // with {"12":"340"} they move from 12 to 340, but only
                                        // once row 340 exists.
                                        if(table_name.equals("basic_lead_info")) {
                                            String crm_lead_query = " select * from " + table_name + " where id = ?";
                                            Cursor crm_lead_Cursor = db_R.rawQuery(crm_lead_query,new String[]{keyvalues});
                                            int crm_lead_count = crm_lead_Cursor.getCount();
                                            crm_lead_Cursor.close();
                                            if(crm_lead_count>0) {
                                                ContentValues values = new ContentValues();
                                                values.put("basic_lead_info_id", Integer.parseInt(keyvalues));
                                                String where = "basic_lead_info_id" + "=?";
                                                String[] whereArgs = new String[]{key.toString()};
                                                values.put("sync", "NO");
                                                values.put("live_time", currentDateandTime);
                                                values.put("updated_at", currentDateandTime);
                                                db_W.update("crm_lead", values, where, whereArgs);
                                            }
                                        }

                                        // The same step one level down: crm_lead_comment rows
                                        // follow a crm_lead id change through lead_id.
                                        if(table_name.equals("crm_lead"))
                                        {
                                            String crm_lead_query = " select * from " + table_name + " where id = ?";
                                            Cursor crm_lead_Cursor = db_R.rawQuery(crm_lead_query,new String[]{keyvalues});
                                            int crm_lead_count = crm_lead_Cursor.getCount();
                                            crm_lead_Cursor.close();
                                            if(crm_lead_count>0) {
                                                ContentValues values = new ContentValues();
                                                values.put("lead_id", Integer.parseInt(keyvalues));
                                                String where = "lead_id" + "=?";
                                                String[] whereArgs = new String[]{key.toString()};
                                                values.put("sync", "NO");
                                                values.put("live_time", currentDateandTime);
                                                values.put("updated_at", currentDateandTime);
                                                db_W.update("crm_lead_comment", values, where, whereArgs);
                                            }
                                        }

                                    }
                                }
                                debugMode.ourInstance.printInLog(context,"1 ",String.valueOf(length),"Message");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                debugMode.ourInstance.printInLog(context,"Exception ",String.valueOf(ex.getCause()),"Error");
                                debugMode.ourInstance.printInLog(context,"Exception ",String.valueOf(ex.getMessage()),"Error");
                            }
                        }

                        // The sync time recorded here is what checkForSync later reads to hold off
                        // the next sync for a minute.
                        updateSyncTime();
                        if(showUpdate)
                            updateDialog.stopLoading();

                        // NEW_TASK with CLEAR_TASK discards the activities in the current task and
                        // starts a fresh dashboard.
                        Intent sync_intent = new Intent(context, DashboardActivity.class);
                        sync_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(sync_intent);

                    } else if (status.equals("Unauthorized") || status.equals(" Unauthorized ")) {
                        new DashboardActivity().UnauthorizeTask(context);
                    }
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                    debugMode.ourInstance.printInLog(context,"Exception ",String.valueOf(ex.getCause()),"Error");
                    debugMode.ourInstance.printInLog(context,"Exception ",String.valueOf(ex.getMessage()),"Error");

                }
                // Reached after success or a JSON error; the outer catch bypasses it.
                database.close();

            }
            else
            {
                // A null body skips all database work but still closes the loading dialog and
                // restarts the dashboard.
                Toast.makeText(context, "No Value", Toast.LENGTH_LONG).show();

                if (showProgress)
                    customDialog.stopLoading();

                Intent sync_intent = new Intent(context, DashboardActivity.class);
                sync_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(sync_intent);
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
            debugMode.ourInstance.printInLog(context,"Exception Autosync ",String.valueOf(ex),"Error");

        }
    }

    /**
     * Chooses between syncing now and scheduling: "1" forces an immediate sync, and otherwise the
     * stored sync_time sets a one-minute hold. A null flag, or a missing or empty sync_time or
     * request_time, throws and is only logged, so no sync happens until both keys hold the
     * "yyyy-MM-dd HH:mm:ss" form.
     */
    public void  checkForSync(String syncFlag)
    {
        try
        {
            if(syncFlag.equals("1"))
            {
                syncNow(true);
            }
            else
            {
                Date currentDateTime = Calendar.getInstance().getTime();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String currentDateTimeString = sdf.format(currentDateTime);
                // Formatting and then parsing drops the milliseconds, so the comparison works on
                // whole seconds like the stored values.
                currentDateTime = sdf.parse(currentDateTimeString);

                SharedPreferences obj_pref = context.getSharedPreferences("SyncData", Context.MODE_PRIVATE);
                String syncTimeString = obj_pref.getString("sync_time","");
                String requestTimeString = obj_pref.getString("request_time","");

                Date synctime = sdf.parse(syncTimeString);
                Date requesttime = sdf.parse(requestTimeString);

                Calendar callendar = Calendar.getInstance();
                callendar.setTime(synctime);
                callendar.add(Calendar.MINUTE, 1);
                // Example: a sync_time of 10:00:00 gives a next allowed time of 10:01:00.
                Date nextAllowedRequestTime = sdf.parse(sdf.format(callendar.getTime()));

                // The difference is absolute, so a next allowed time more than a minute away in
                // either direction syncs now. At 10:00:30 the gap is 30 s and a sync is scheduled;
                // at 10:05:00 the gap is 4 min and the sync runs now; a gap of exactly 60 s still
                // schedules.
                long diff = Math.abs(nextAllowedRequestTime.getTime() - currentDateTime.getTime());
                if (diff > 60*1000)
                    syncNow(true);
                else
                    scheduleSync(nextAllowedRequestTime, requesttime);
            }

        }catch (Exception ex)
        {
            ex.printStackTrace();
            debugMode.ourInstance.printInLog(context,"Exception ",String.valueOf(ex),"Error","1");
        }

    }
    /**
     * Stamps sync_time with the current second; commit writes synchronously, so the value is in
     * place before the dashboard restarts.
     */
    public void updateSyncTime()
    {
        try {
            Date currentDateTime = Calendar.getInstance().getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String sync_time = sdf.format(currentDateTime);

            SharedPreferences obj_pref = context.getSharedPreferences("SyncData", Context.MODE_PRIVATE);
            SharedPreferences.Editor obj_editor = obj_pref.edit();
            obj_editor.putString("sync_time", sync_time);
            obj_editor.commit();
        }catch (Exception ex)
        {
            debugMode.ourInstance.printInLog(context,"Update Sync Time Exception ",String.valueOf(ex),"Warning");

        }

    }

    /**
     * Public entry point; the flag decides whether the loading dialog is shown and later closed.
     */
    public void syncNow(Boolean progress)
    {
        SyncTask(progress);
    }

    /**
     * Wraps the name in double quotes and doubles any quote inside it, so SQLite reads it as one
     * identifier: my"t becomes "my""t".
     */
    private static String quoteIdentifier(String name)
    {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Schedules only when the next allowed time is later than the last request time. The delay runs
     * from now to the next allowed time.
     */
    public void scheduleSync(Date nextAllowedRequestTime, Date requestTime) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (nextAllowedRequestTime.compareTo(requestTime) > 0) {

                // Delay in ms from now; if the next allowed time has already passed, the delay is
                // negative and the Handler runs the task as soon as it can.
                long diff = nextAllowedRequestTime.getTime() - Calendar.getInstance().getTimeInMillis();

                // request_time is moved 61 s past its previous value and stored. Example: with
                // request_time 10:00:00 and a next allowed time of 10:01:00, the sync is scheduled
                // once and 10:01:01 is stored; a later check before the sync sees that 10:01:00 is
                // not later and schedules nothing more.
                Calendar requesttimeCal = Calendar.getInstance();
                requesttimeCal.setTime(requestTime);
                requesttimeCal.add(Calendar.SECOND, 61);

                requestTime = sdf.parse(sdf.format(requesttimeCal.getTime()));

                SharedPreferences obj_pref = context.getSharedPreferences("SyncData", Context.MODE_PRIVATE);
                SharedPreferences.Editor obj_editor = obj_pref.edit();
                // Stored in the "yyyy-MM-dd HH:mm:ss" form that checkForSync parses.
                obj_editor.putString("request_time",sdf.format(requestTime));
                obj_editor.commit();

                // The Handler binds to the calling thread's Looper, so the caller must be on a
                // thread that has one, such as the main thread; no reference to the posted task is
                // kept here.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Always shows the loading dialog, whatever flag the original caller used.
                        SyncTask(true);
                    }
                }, diff);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            debugMode.ourInstance.printInLog(context,"ScheduleSync Exception ",String.valueOf(ex),"Error");

        }
    }

}
