/*
 * Syncs finished call reports with the server's reportAndFetch endpoint and stores the next
 * numbers it hands back. reportAndFetchApi collects every "Completed" autodialer_reports row into
 * a JSON array, marks each one "Processing" and posts the array; with no completed rows it sends
 * one "start" entry for the given entry id instead. ReportApi sends the request and ReportApiTask
 * reads the reply, inserting fetched callers as "Pending" rows, updating campaign pending counts
 * and deleting the "Processing" rows, or reverting them to "Completed" when the status is neither
 * success nor Unauthorized. The methods pass state through instance fields, so the async callbacks
 * depend on values the first method set.
 */
package com.calmeren.trooptracker_autodialer.api;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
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
import com.calmeren.trooptracker_autodialer.model.debugMode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportAndFetchApi {

    /**
     * Saved by reportAndFetchApi and read later by the response callbacks and insertData; it stays
     * null until a connected call has run.
     */
    Context m_context;
    /**
     * Set only when a dialog is allowed; the cast in reportAndFetchApi throws if the context
     * passed in is not an Activity.
     */
    Activity activity;

    SharedPreferences sharedPreferences;
    String api_token, api_url_prefix;
    CustomDialog customDialog;


    /**
     * Rebuilt for each cursor row; only jsonArrayReport keeps every row's data.
     */
    JSONObject valueParams;
    /**
     * Read lazily by getParams when Volley builds the body, so it must be complete before
     * ReportApi is called.
     */
    JSONArray jsonArrayReport;
    JSONObject dataParams;

    /**
     * Overwritten for each completed row, so after the loop crm_entry_id holds the last row's
     * entry id; ReportApiTask and insertData both use that value.
     */
    int autodialer_reports_id, crm_pre_id, duration, crm_entry_id;
    String status, path, update_lead_data;

    /**
     * Controls the loading dialog, toasts and dashboard navigation in every later callback of the
     * same run.
     */
    boolean dialog = false;

    /**
     * Nothing is sent unless the connection check returns exactly "connected"; otherwise only a
     * toast is shown. crmEntryId is used only when there are no completed reports. Exceptions are
     * printed and not rethrown.
     */
    public void reportAndFetchApi(Context mContext, int crmEntryId, boolean canShowDialog) {

        try {
            NetworkChecking networkChecking = new NetworkChecking();
            String internetStatus = networkChecking.internet_checking(mContext);

            if (internetStatus.equals("connected")) {

                m_context = mContext;
                dialog = canShowDialog;

                if (canShowDialog) {
                    // The cast means canShowDialog may be true only when mContext is an Activity.
                    activity = (Activity) mContext;
                    customDialog = new CustomDialog(activity);
                    customDialog.startLoading();
                }

                /* GET API TOKEN AND API URL PREFIX FROM SHARED PREFERENCES */
                sharedPreferences = mContext.getSharedPreferences("UserData", Context.MODE_PRIVATE);
                api_token = sharedPreferences.getString("api_token", "");
                api_url_prefix = sharedPreferences.getString("api_url_prefix", "");

                jsonArrayReport = new JSONArray();

                CloudDatabase dbHelper = new CloudDatabase(mContext);
                String completed_reports_query = " Select * from autodialer_reports WHERE sync_status = 'Completed'";
                SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
                // A non-empty result decides between reporting finished calls and a plain start
                // request.
                Cursor completedCursor = readableDatabase.rawQuery(completed_reports_query, null);

                if (completedCursor.getCount() > 0) {

                    String pending_reports_query = " Select * from autodialer_reports WHERE sync_status = 'Pending'";
                    // The pending row count is queried once, so every entry in this batch carries
                    // the same "pending" value.
                    Cursor pendingCursor = readableDatabase.rawQuery(pending_reports_query, null);


                    /*INSERT COMPLETE CALL DETAILS INTO JSON ARRAY FOR SEND IT TO THE API*/
                    int i = 0;
                    while (completedCursor.moveToNext()) {

                        // Columns are read as strings and parsed, so a null or non-numeric id,
                        // entry id, pre id or duration throws NumberFormatException and the outer
                        // catch stops the whole send.
                        autodialer_reports_id = Integer.parseInt(completedCursor.getString(completedCursor.getColumnIndex("id")));
                        crm_entry_id = Integer.parseInt(completedCursor.getString(completedCursor.getColumnIndex("crm_entry_id")));
                        crm_pre_id = Integer.parseInt(completedCursor.getString(completedCursor.getColumnIndex("crm_pre_id")));
                        status = completedCursor.getString(completedCursor.getColumnIndex("status"));
                        duration = Integer.parseInt(completedCursor.getString(completedCursor.getColumnIndex("duration")));
                        path = completedCursor.getString(completedCursor.getColumnIndex("filepath"));
                        String is_masked = completedCursor.getString(completedCursor.getColumnIndex("is_masked"));
                        update_lead_data = completedCursor.getString(completedCursor.getColumnIndex("update_lead_data"));

                        valueParams = new JSONObject();
                        dataParams = new JSONObject();
                        valueParams.put("status", status);
                        valueParams.put("pre_entry_id", crm_pre_id);
                        valueParams.put("duration", duration);
                        valueParams.put("filePath", path);
                        valueParams.put("mask", is_masked);
                        dataParams.put("obd_entry_id", crm_entry_id);
                        // Example: with 2 completed and 4 pending rows, both entries sent carry
                        // "pending": 4.
                        dataParams.put("pending", pendingCursor.getCount());
                        dataParams.put("value", valueParams);
                        dataParams.put("customer_lead_data", update_lead_data);

                        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
                        // Each row is marked "Processing" before the request is sent. On a later
                        // success it is deleted, and on a non-success status or a failed request it
                        // goes back to "Completed" for resending.
                        writableDatabase.execSQL("UPDATE autodialer_reports SET sync_status='Processing' WHERE id = " + autodialer_reports_id);
                        writableDatabase.close();

                        // i starts at 0 and rises by one per row, so entries land in cursor order;
                        // three completed rows fill indices 0, 1 and 2.
                        jsonArrayReport.put(i, dataParams);
                        i++;
                        debugMode.ourInstance.printInLog(m_context, "CallReport jsonArrayReport", String.valueOf(jsonArrayReport), "Log");
                    }//while
                    completedCursor.close();
                    pendingCursor.close();

                } else {
                    completedCursor.close();
                    // Example: with no completed rows and crmEntryId 42 the body is
                    // [{"obd_entry_id":42,"action":"start","pending":0}]; the field also gives
                    // ReportApiTask its entry id.
                    crm_entry_id = crmEntryId;
                    dataParams = new JSONObject();
                    dataParams.put("obd_entry_id", crm_entry_id);
                    dataParams.put("action", "start");
                    dataParams.put("pending", 0);
                    jsonArrayReport.put(0, dataParams);
                    debugMode.ourInstance.printInLog(m_context, "CallReport jsonArrayReport", String.valueOf(jsonArrayReport), "Log");
                }

                // Runs after the array is complete, because getParams reads jsonArrayReport only
                // when Volley serialises the request.
                ReportApi();

            } else {
                Toast.makeText(mContext, "No Internet", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* ************************* Report and Fetch API **********************************/

    private void ReportApi() {
        try {
            // Creates a new queue for this request and stops it through the finished listener
            // below.
            RequestQueue queue = Volley.newRequestQueue(m_context);
            String url = api_url_prefix + "api/reportAndFetch";

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The dialog is closed before parsing, and ReportApiTask may close it again on
                    // some paths.
                    if (dialog) {
                        customDialog.stopLoading();
                    }
                    ReportApiTask(response);
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        if (dialog) {
                            customDialog.stopLoading();
                            Toast.makeText(m_context, "Something Went Wrong", Toast.LENGTH_LONG).show();
                        }
                        debugMode.ourInstance.printInLog(m_context, "CallReport API Error ", String.valueOf(error), "Log");
                        SQLiteDatabase database = new CloudDatabase(m_context).getWritableDatabase();
                        // Reverts every "Processing" row, not only this batch's, so the next run
                        // reports them again.
                        database.execSQL("UPDATE autodialer_reports SET sync_status='Completed' WHERE sync_status='Processing'");
                        database.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            })
            {
                 /*
                 * HEADERS AND FORM PARAMETERS OF THE REQUEST
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("Authorization", "Bearer " + api_token);
                    return headers;
                }
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // Sends the whole report array as one JSON string in the single form field
                    // "data".
                    params.put("data", String.valueOf(jsonArrayReport));
                    return params;
                }
            };

            // Allows up to 90 seconds per attempt, with Volley's default retry count and backoff
            // multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    90000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(stringRequest);
            queue.addRequestFinishedListener(finished -> queue.stop());

        } catch (Exception e) {
            e.printStackTrace();
            if (dialog) {
                customDialog.stopLoading();
            }
            debugMode.ourInstance.printInLog(m_context, "CallReport API Exception ", String.valueOf(e), "Log");
        }
    }

    /**
     * Acts on the reply's status: "success" branches on msg, Unauthorized hands off to the
     * dashboard, and any other status reverts the batch. Only JSONException is caught here, so
     * other runtime exceptions, such as a failed parseInt, leave this method.
     */
    private void ReportApiTask(String result) {

        try {
            debugMode.ourInstance.printInLog(m_context, "ReportApiTask", result, "Log");
            JSONObject jsonObject = new JSONObject(result);
            int list_count = 0;
            String status = "";
            CloudDatabase dbHelper = new CloudDatabase(m_context);

            // A reply with no "status" key throws JSONException and goes to the catch at the end.
            status = jsonObject.getString("status");
            if (status.equals("success")) {

                String msg = jsonObject.getString("msg");
                int selected = -1;

                // Maps the three known msg values to case numbers; any other msg, including a
                // normal fetch reply, leaves selected at -1 and takes the default branch.
                switch (msg) {
                    case "No Pending Number":
                        selected = 0;
                        break;
                    case "Not Ready":
                        selected = 1;
                        break;
                    case "Retry":
                        selected = 2;
                        break;
                }

                switch (selected) {

                    // The server has no number left: count the local Pending rows for this entry
                    // and write that count to agent_campaign_list.total_pending.
                    case 0:
                        try {
                            SQLiteDatabase database8 = dbHelper.getWritableDatabase();
                            String reports_table_query_update = " Select * from autodialer_reports WHERE sync_status = 'Pending' AND crm_entry_id=" + crm_entry_id;
                            Cursor cursor8 = database8.rawQuery(reports_table_query_update, null);
                            list_count = cursor8.getCount();
                            cursor8.close();
                            database8.close();
                            // The dashboard opens only when no local Pending rows remain for the
                            // entry and UI feedback is allowed.
                            if (list_count == 0) {
                                if (dialog) {
                                    customDialog.stopLoading();
                                    Intent intent = new Intent(m_context, DashboardActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    m_context.startActivity(intent);
                                    Toast.makeText(m_context, "No Pending Numbers Left", Toast.LENGTH_LONG).show();
                                }
                            }
                            SQLiteDatabase database9 = dbHelper.getWritableDatabase();
                            database9.execSQL("UPDATE agent_campaign_list SET total_pending =" + list_count + " WHERE campaign_id = " + crm_entry_id);
                            database9.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    // Data is not ready yet: this case counts Pending rows like case 0 but leaves
                    // agent_campaign_list unchanged.
                    case 1:
                        SQLiteDatabase database55 = dbHelper.getWritableDatabase();
                        String reports_table_query_update55 = " Select * from autodialer_reports WHERE sync_status = 'Pending' AND crm_entry_id=" + crm_entry_id;
                        Cursor cursor55 = database55.rawQuery(reports_table_query_update55, null);
                        list_count = cursor55.getCount();
                        cursor55.close();
                        database55.close();
                        if (list_count == 0) {
                            if (dialog) {
                                customDialog.stopLoading();
                                Intent intent = new Intent(m_context, DashboardActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                m_context.startActivity(intent);
                                Toast.makeText(m_context, "Data not ready. Please try after some time.", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;

                    // The server asks for a later retry: scheduled_time becomes app_retry_time in
                    // both tables, along with the server's pending count.
                    case 2:
                        String scheduled_time = jsonObject.getString("scheduled_time");
                        String pending = jsonObject.getString("pending");

                        SQLiteDatabase database1 = dbHelper.getWritableDatabase();
                        // The time and count are bound as arguments; the entry id is joined into
                        // the SQL text.
                        database1.execSQL("UPDATE agent_campaign_list SET app_retry_time =?, total_pending= ? WHERE campaign_id = " + crm_entry_id, new Object[]{scheduled_time, pending});
                        database1.execSQL("UPDATE crm_outbound_entries SET app_retry_time =? WHERE id = " + crm_entry_id, new Object[]{scheduled_time});
                        database1.close();


                        SQLiteDatabase database2 = dbHelper.getWritableDatabase();
                        String reports_table_query_update2 = " Select * from autodialer_reports WHERE sync_status = 'Pending' AND crm_entry_id=" + crm_entry_id;
                        Cursor cursor2 = database2.rawQuery(reports_table_query_update2, null);
                        list_count = cursor2.getCount();
                        cursor2.close();
                        database2.close();
                        if (list_count == 0) {
                            if (dialog) {
                                customDialog.stopLoading();
                                Intent intent = new Intent(m_context, DashboardActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                m_context.startActivity(intent);
                                Toast.makeText(m_context, "Please Retry After : " + scheduled_time, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;

                    // Handles a fetch reply, where "data" is a JSON string holding pending_count
                    // and a caller_data array. Each item holds calling_details, itself a JSON
                    // string, plus lead_details.
                    default:
                        if (dialog) {
                            // The "Play" action is recorded only when UI feedback is allowed.
                            insertData();
                            customDialog.stopLoading();
                        }


                        String data = jsonObject.getString("data");
                        JSONObject dataObj = new JSONObject(data);

                        String pending_count = dataObj.getString("pending_count");
                        JSONArray array = dataObj.getJSONArray("caller_data");

                        if (array.length() != 0) {


                            for (int i = 0; i < array.length(); i++) {
                                JSONObject caller_data = array.getJSONObject(i);

                                // calling_details arrives as a string and is parsed a second time;
                                // a missing key throws JSONException.
                                JSONObject calling_details = new JSONObject(caller_data.getString("calling_details"));

                                String number = calling_details.getString("number");
                                String pre_entry_id = calling_details.getString("pre_entry_id");
                                String mask_number = calling_details.getString("mask_number");
                                String confirmation = calling_details.getString("confirmation");
                                String detail = calling_details.getString("detail");
                                String customer_name = calling_details.getString("customer_name");
                                String customer_email = calling_details.getString("customer_email");
                                String customer_mobile = calling_details.getString("customer_mobile");

                                String lead_details = caller_data.getString("lead_details");

                                // The local-time timestamp is used for both created_at and
                                // updated_at.
                                String created_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());

                                String update_if_exists = "";
                                String is_masked = "";
                                String fetch_data_from = "";

                                // Takes mask, fetch_data_from and update_if_exists from this
                                // entry's crm_outbound_entries row. They stay empty strings when
                                // no row exists, and the last row wins when there are several.
                                database1 = dbHelper.getReadableDatabase();
                                // get details from table -------
                                String table_crm_outbound_entries_query_select = " Select * from crm_outbound_entries WHERE id=" + crm_entry_id;

                                Cursor cursor = database1.rawQuery(table_crm_outbound_entries_query_select, null);
                                int count = cursor.getCount();

                                if (count > 0) {
                                    while (cursor.moveToNext()) {
                                        is_masked = cursor.getString(cursor.getColumnIndex("mask"));
                                        fetch_data_from = cursor.getString(cursor.getColumnIndex("fetch_data_from"));
                                        update_if_exists = cursor.getString(cursor.getColumnIndex("update_if_exists"));
                                    }
                                }
                                cursor.close();
                                database2 = dbHelper.getWritableDatabase();
                                ContentValues values = new ContentValues();
                                values.put("crm_entry_id", crm_entry_id);
                                values.put("crm_pre_id", pre_entry_id);
                                values.put("number", number);
                                values.put("mask_number", mask_number);
                                values.put("confirmation", confirmation);
                                values.put("detail", detail);
                                // pending_count must be an integer string, or parseInt throws
                                // NumberFormatException, which the JSONException catch does not
                                // handle.
                                values.put("pending_number", Integer.parseInt(pending_count));
                                values.put("customer_name", customer_name);
                                values.put("customer_email", customer_email);
                                values.put("customer_mobile", customer_mobile);
                                // status, duration, filepath and update_lead_data start empty and
                                // sync_status starts as "Pending".
                                values.put("status", "");
                                values.put("duration", "");
                                values.put("filepath", "");
                                values.put("sync_status", "Pending");
                                values.put("lead_details", lead_details);
                                values.put("update_lead_data", "");
                                values.put("update_if_exists", update_if_exists);
                                values.put("is_masked", is_masked);
                                values.put("fetch_data_from", fetch_data_from);
                                values.put("created_at", created_at);
                                values.put("updated_at", created_at);


                                // insert returns -1 on failure, and that result is only logged, so
                                // the loop continues.
                                long query_result = database2.insert("autodialer_reports", null, values);
                                debugMode.ourInstance.printInLog(m_context, "Table_Autodialer_Reports Insert query_result ", String.valueOf(query_result), "Message");

                            }

                            SQLiteDatabase database8 = dbHelper.getWritableDatabase();
                            String reports_table_query_update1 = " Select * from autodialer_reports WHERE sync_status = 'Pending' AND crm_entry_id=" + crm_entry_id;
                            Cursor cursor8 = database8.rawQuery(reports_table_query_update1, null);
                            // The count includes the rows just inserted, since they are Pending
                            // for the same entry.
                            int rem_count = cursor8.getCount();
                            cursor8.close();
                            database8.close();
                            // Example: pending_count "10", 3 callers fetched, 5 Pending rows
                            // found: remaining = 3 - 5 = -2, so total_pending = 10 - (-2) = 12;
                            // with 0 Pending rows it is just 10.
                            int total_pending = 0;
                            if (rem_count == 0) {
                                total_pending = Integer.parseInt(pending_count);
                            } else {
                                int remaining = array.length() - rem_count;
                                total_pending = Integer.parseInt(pending_count) - remaining;
                            }

                            SQLiteDatabase database3 = dbHelper.getWritableDatabase();
                            // The count is written inside quotes, so SQLite receives it as text.
                            database3.execSQL("UPDATE agent_campaign_list SET total_pending ='" + total_pending + "'" + " WHERE campaign_id = " + crm_entry_id);
                            database3.close();

                            SharedPreferences sharedPrefs = m_context.getSharedPreferences("CampaignData", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            // The same total is mirrored in the "CampaignData" preferences as a
                            // string.
                            editor.putString("pending_count", String.valueOf(total_pending));
                            editor.commit();

                            SQLiteDatabase database = dbHelper.getWritableDatabase();
                            // The reported rows are removed only after the new numbers have been
                            // stored.
                            database.execSQL("DELETE FROM autodialer_reports WHERE sync_status='Processing'");
                            database.close();


                            if (dialog) {
                                Intent intent = new Intent(m_context, DashboardActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                m_context.startActivity(intent);
                            }
                        } else {
                            if (dialog) {
                                customDialog.stopLoading();
                                Intent intent = new Intent(m_context, DashboardActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                m_context.startActivity(intent);
                                Toast.makeText(m_context, "No Pending Numbers Left", Toast.LENGTH_LONG).show();
                            }
                        }
                }
            } else if (status.equals("Unauthorized") || status.equals(" Unauthorized ")) {

                new DashboardActivity().UnauthorizeTask(m_context);

            } else {
                // Any other status puts the "Processing" rows back to "Completed" so they are sent
                // again on the next run.
                SQLiteDatabase database = dbHelper.getWritableDatabase();
                database.execSQL("UPDATE autodialer_reports SET sync_status='Completed' WHERE sync_status='Processing'");
                database.close();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // When UI feedback is allowed, a parse failure closes the dialog and returns to the
            // dashboard before logging.
            if (dialog) {
                customDialog.stopLoading();
                Intent intent = new Intent(m_context, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                m_context.startActivity(intent);
            }
            debugMode.ourInstance.printInLog(m_context, "ReportApiOnPost Exception ", String.valueOf(e), "Error");

        }

    }

    /* **************** RECORD CAMPAIGN PLAY ACTION *************************/

    public void insertData() {
        try {
            // Logs a "Play" row in app_campaign_actions for the current crm_entry_id with sync set
            // to "yes"; a failed insert returns -1 and is only logged, and exceptions are logged,
            // not thrown.
            String created_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());

            sharedPreferences = m_context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
            String agent_id = sharedPreferences.getString("user_id", "");
            String orgination_id = sharedPreferences.getString("parent_id", "");

            CloudDatabase dbHelper = new CloudDatabase(m_context);
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // The user_id column takes the stored "parent_id" and agent_id takes the stored
            // "user_id"; both default to empty strings.
            values.put("user_id", orgination_id);
            values.put("agent_id", agent_id);
            values.put("action", "Play");
            values.put("time", created_at);
            values.put("campaign_id", crm_entry_id);
            values.put("created_at", created_at);
            values.put("updated_at", created_at);
            values.put("sync", "yes");
            long result = database.insert("app_campaign_actions", null, values);
            debugMode.ourInstance.printInLog(m_context, "result ", String.valueOf(result), "Message");


        } catch (Exception e) {
            debugMode.ourInstance.printInLog(m_context, "insertData Exception ", String.valueOf(e), "Error");

        }
    }
}
