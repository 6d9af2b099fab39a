/*
 * Sends a call report for one campaign entry to the server and applies the server's reply locally.
 * callReport reads the API token and URL prefix from the "UserData" preferences and takes the
 * newest autodialer_reports row for the entry. If a row exists, it sends that row's status,
 * pre_entry_id, duration and file path; if not, it sends a "start" status stamped with the current
 * time. ReportApi posts the report as a form with a bearer token. CallReoprtTask then deletes the
 * sent row and either marks the campaign as having nothing pending, or stores the next pending
 * entry in "ConfirmationDetails" and decides whether to reopen DashboardActivity. The steps pass
 * their data through instance fields, so one instance should handle one report at a time.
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

public class CallReportApi {
    /**
     * Kept so the Volley callbacks, which run after callReport returns, can reach preferences, the
     * database and toasts.
     */
    Context m_context;
    Activity activity;
    /**
     * Created only when canShowDialog is true; every stopLoading call is guarded by the dialog
     * flag for that reason.
     */
    CustomDialog customDialog;
    SharedPreferences sharedPreferences;

    /**
     * callReport fills these fields and getParams, CallReoprtTask and insertData read them later;
     * calling callReport again on the same instance before the reply arrives overwrites them.
     */
    private int entry_id, pre_entry_id, duration;
    private String action, api_token, api_url_prefix, date, status, path;
    /**
     * insertData treats "0" as "no start time" and writes nothing, so this initial value
     * suppresses the action row.
     */
    String startTime = "0";
    JSONObject postDataParams;
    boolean dialog = false;

    /**
     * When canShowDialog is true, the context must be an Activity, because it is cast to one to
     * host the loading dialog.
     */
    public void callReport(Context context, int agentCampaignListId, boolean canShowDialog) {
        m_context = context;
        dialog = canShowDialog;
        if (canShowDialog) {
            activity = (Activity) context;
            customDialog = new CustomDialog(activity);
            customDialog.startLoading();
        }

        // Read the stored API credentials
        sharedPreferences = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        api_token = sharedPreferences.getString("api_token", "");
        api_url_prefix = sharedPreferences.getString("api_url_prefix", "");

        SQLiteDatabase sqLiteDatabase = new CloudDatabase(context).getReadableDatabase();
        // Sorted newest first with limit 1, so the loop below runs at most once.
        Cursor cursor = sqLiteDatabase.rawQuery(" Select * from autodialer_reports WHERE crm_entry_id = " + agentCampaignListId + " Order by created_at desc limit 1", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                // crm_entry_id, crm_pre_id and duration must hold integer text; Integer.parseInt
                // runs outside the try, so other text throws out of callReport before any request
                // is sent.
                entry_id = Integer.parseInt(cursor.getString(cursor.getColumnIndex("crm_entry_id")));
                pre_entry_id = Integer.parseInt(cursor.getString(cursor.getColumnIndex("crm_pre_id")));
                status = cursor.getString(cursor.getColumnIndex("status"));
                duration = Integer.parseInt(cursor.getString(cursor.getColumnIndex("duration")));
                date = cursor.getString(cursor.getColumnIndex("created_at"));
                path = cursor.getString(cursor.getColumnIndex("filepath"));
                try {
                    postDataParams = new JSONObject();
                    postDataParams.put("status", status);
                    postDataParams.put("pre_entry_id", pre_entry_id);
                    postDataParams.put("duration", duration);
                    postDataParams.put("filePath", path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // No stored report means the call has only started: entry_id becomes the given id,
            // pre_entry_id keeps its previous value (0 on a new instance), and date is the local
            // time as yyyy-MM-dd HH:mm:ss.
            try {
                entry_id = agentCampaignListId;

//              Get Current Date and Time from java. For Call Start Database
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date currentLocalTime = calendar.getTime();
                date = dateFormat.format(currentLocalTime);

                postDataParams = new JSONObject();
                postDataParams.put("status", "start");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Both the cursor and the database are closed before the network call, because the reply
        // is handled on a later callback.
        cursor.close();
        sqLiteDatabase.close();

        //  Send the report to the server
        ReportApi();
    }

    private void ReportApi() {
        try {
            // Each report gets its own queue, which the listener added below stops once the
            // request finishes.
            RequestQueue requestQueue = Volley.newRequestQueue(m_context);
            // The stored prefix is joined to the path with no separator, so it must already end
            // with a slash.
            String final_url = api_url_prefix + "api/app_notification";
            StringRequest request = new StringRequest(Request.Method.POST, final_url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            CallReoprtTask(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network or HTTP error, the only actions are closing the dialog, a toast
                    // and a log line; the request is not retried beyond the retry policy set
                    // below.
                    if (dialog) {
                        customDialog.stopLoading();
                    }
                    Toast.makeText(m_context, "Something Went Wrong", Toast.LENGTH_LONG).show();
                    debugMode.ourInstance.printInLog(m_context, "CallReport API Error ", String.valueOf(error), "Log");
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    // With no stored token, the header is sent as "Bearer " with nothing after it.
                    headers.put("Authorization", "Bearer " + api_token);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("purpose", "report");
                    params.put("date", date);
                    params.put("obd_entry_id", String.valueOf(entry_id));
                    // The JSON built in callReport is sent as one string field; if building it
                    // failed, String.valueOf turns a null object into the text "null".
                    params.put("value", String.valueOf(postDataParams));
                    return params;
                }
            };

            int socketTimeout = 90000; //90 seconds
            // Each attempt waits up to 90000 ms, with Volley's default retry count and backoff
            // multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            //  adding the string request to request queue
            requestQueue.add(request);
            // The listener is registered after the add, but it only fires when a request finishes;
            // this queue holds just this one request, so it is stopped once the report completes.
            requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        } catch (Exception e) {
            e.printStackTrace();
            if (dialog) {
                customDialog.stopLoading();
            }
            debugMode.ourInstance.printInLog(m_context, "CallReport API Exception ", String.valueOf(e), "Log");
        }
    }

    /**
     * Expects a reply shaped like {"data":{"data":{"value":...}}}; if any level is missing,
     * control jumps to the outer catch, which inspects the status field instead.
     */
    private void CallReoprtTask(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject jsonObjectData = jsonObject.getJSONObject("data");

            debugMode.ourInstance.printInLog(m_context, "ReportApi jsonObjectData ", String.valueOf(jsonObjectData), "Message");

            JSONObject data = jsonObjectData.getJSONObject("data");
            String value = data.getString("value");

            CloudDatabase cloudDatabase = new CloudDatabase(m_context);
            //Delete the selected data from table.
            SQLiteDatabase sqLiteDatabase = cloudDatabase.getWritableDatabase();
            // Removes the local report rows for the pre_entry_id just sent; in the "start" case
            // this is whatever pre_entry_id the instance held, 0 on a new one.
            sqLiteDatabase.execSQL("DELETE FROM autodialer_reports WHERE crm_pre_id = " + pre_entry_id);
            sqLiteDatabase.close();

            // A value of exactly "[]" means no numbers are left. The campaign's pending count is
            // set to '0', the confirmation and alert data are cleared, the custom dialog is turned
            // off, and the dashboard is opened.
            if (value.equals("[]")) {
                SQLiteDatabase sqLiteDatabases = cloudDatabase.getWritableDatabase();
                sqLiteDatabases.execSQL("UPDATE agent_campaign_list SET pending ='0' WHERE campaign_id = " + entry_id);
                sqLiteDatabases.close();

                debugMode.ourInstance.printInLog(m_context, "ReportApi values", value, "Message");

                //Redirect to Dashboard
                SharedPreferences confirmationPrefs = m_context.getSharedPreferences("ConfirmationDetails", Context.MODE_PRIVATE);
                SharedPreferences.Editor confirmationEditor = confirmationPrefs.edit();
                confirmationEditor.clear();
                confirmationEditor.commit();

                SharedPreferences alertDialogPrefs = m_context.getSharedPreferences("AlertDialogData", Context.MODE_PRIVATE);
                SharedPreferences.Editor alertDialogEditor = alertDialogPrefs.edit();
                alertDialogEditor.clear();
                alertDialogEditor.commit();

                SharedPreferences customDialogPrefs = m_context.getSharedPreferences("CustomDialog", Context.MODE_PRIVATE);
                SharedPreferences.Editor customDialogEditor = customDialogPrefs.edit();
                customDialogEditor.putString("showDialog", "false");
                customDialogEditor.commit();

                Toast.makeText(m_context, "No Pending Numbers Left", Toast.LENGTH_LONG).show();

                Intent intent = new Intent(m_context, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                m_context.startActivity(intent);

            } else {
                // Errors while reading the pending entries are only logged
                try {
                    // insertData runs before the value is parsed, so the action row, when written,
                    // is stored even if parsing then fails.
                    insertData(action, startTime);
                    // Each key maps to an array of nine items in a fixed order: pre entry id,
                    // number, masked number, confirmation, detail, customer name, email, mobile
                    // and pending count. For example, {"a":[15,n,m,c,d,name,mail,mob,3]} stores
                    // pre_entry_id "15" and sets pending to "3".
                    JSONObject jsonObject_value = new JSONObject(value.trim());//value convert to json Object

                    Iterator<String> iteratorObj = jsonObject_value.keys();//This should be the iterator

                    while (iteratorObj.hasNext()) {
                        String key = iteratorObj.next();
                        JSONArray finalValue = jsonObject_value.getJSONArray(key);// This will be the JSON array
                        String pre_entry_id = String.valueOf(finalValue.get(0));
                        String number = String.valueOf(finalValue.get(1));
                        String mask_number = String.valueOf(finalValue.get(2));
                        String confirmation = String.valueOf(finalValue.get(3));
                        String detail = String.valueOf(finalValue.get(4));
                        String customer_name = String.valueOf(finalValue.get(5));
                        String customer_email = String.valueOf(finalValue.get(6));
                        String customer_mobile = String.valueOf(finalValue.get(7));
                        String pending_number = String.valueOf(finalValue.get(8));

                        // Every key writes to the same preference keys, so when the value holds
                        // several entries, the last one iterated is the one kept.
                        SharedPreferences confirmationPrefs = m_context.getSharedPreferences("ConfirmationDetails", Context.MODE_PRIVATE);
                        SharedPreferences.Editor confirmationEditor = confirmationPrefs.edit();
                        confirmationEditor.putString("pre_entry_id", pre_entry_id);
                        confirmationEditor.putString("number", number);
                        confirmationEditor.putString("mask_number", mask_number);
                        confirmationEditor.putString("confirmation", confirmation);
                        confirmationEditor.putString("detail", detail);
                        confirmationEditor.putString("pending_number", pending_number);
                        confirmationEditor.putString("customer_name", customer_name);
                        confirmationEditor.putString("customer_email", customer_email);
                        confirmationEditor.putString("customer_mobile", customer_mobile);
                        confirmationEditor.putString("call_status", "Pending");
                        confirmationEditor.commit();

                        SQLiteDatabase sqLiteDatabases = cloudDatabase.getWritableDatabase();
                        // The pending count is bound as an argument; only entry_id is placed into
                        // the SQL text.
                        sqLiteDatabases.execSQL("UPDATE agent_campaign_list SET pending = ? WHERE campaign_id = " + entry_id, new Object[]{pending_number});
                        sqLiteDatabases.close();

                        debugMode.ourInstance.printInLog(m_context, "ReportApi jsonObject_value ", String.valueOf(jsonObject_value), "Message");
                    }

                    // Clears the same alert and dialog state as the "[]" branch, so no stale popup
                    // appears for the next number.
                    SharedPreferences alertDialogPrefs = m_context.getSharedPreferences("AlertDialogData", Context.MODE_PRIVATE);
                    SharedPreferences.Editor alertDialogEditor = alertDialogPrefs.edit();
                    alertDialogEditor.clear();
                    alertDialogEditor.commit();

                    SharedPreferences customDialogPrefs = m_context.getSharedPreferences("CustomDialog", Context.MODE_PRIVATE);
                    SharedPreferences.Editor customDialogEditor = customDialogPrefs.edit();
                    customDialogEditor.putString("showDialog", "false");
                    customDialogEditor.commit();

                    // The saved call and popup state decides below whether the dashboard is
                    // reopened.
                    SharedPreferences callAndPopupStatusPrefs = m_context.getSharedPreferences("CallAndPopupStatus", Context.MODE_PRIVATE);
                    String call_status = callAndPopupStatusPrefs.getString("call_status", "");
                    String popup_status = callAndPopupStatusPrefs.getString("popup_status", "");

                    //check crm_popup_type
                    SharedPreferences userDataPrefs = m_context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
                    String popupType = userDataPrefs.getString("crm_popup_type", "");

                    //record current fragment
                    SharedPreferences currentFragmentPrefs = m_context.getSharedPreferences("CurrentFragment", Context.MODE_PRIVATE);
                    SharedPreferences.Editor currentFragmentEditor = currentFragmentPrefs.edit();
                    currentFragmentEditor.putString("currentFragmentName", "AutoDialerFragment");
                    currentFragmentEditor.commit();

                    if (!popupType.equals("never")) {
                        // && binds tighter than ||, so the dashboard opens when the state is
                        // offCall with the popup "Close", or when both values are empty; offCall
                        // with "Open" only logs, and any other combination does nothing.
                        if (call_status.equals("offCall") && popup_status.equals("Close") || (call_status.equals("") && popup_status.equals(""))) {
                            Intent intent = new Intent(m_context, DashboardActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            m_context.startActivity(intent);
                            debugMode.ourInstance.printInLog(m_context, "ReportApi if call_status ", call_status, "Message");
                        } else if (call_status.equals("offCall") && popup_status.equals("Open")) {
                            debugMode.ourInstance.printInLog(m_context, "ReportApi else call_status ", call_status, "Message");
                        }
                    } else if (popupType.equals("never")) {
                        Intent intent = new Intent(m_context, DashboardActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        m_context.startActivity(intent);
                    }

                    //clear the recording path
                    SharedPreferences recordingPathPrefs = m_context.getSharedPreferences("RecordingPath", Context.MODE_PRIVATE);
                    SharedPreferences.Editor recordingPathEditor = recordingPathPrefs.edit();
                    recordingPathEditor.putString("filePath", "");
                    recordingPathEditor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                    debugMode.ourInstance.printInLog(m_context, "ReportApionPostData Exception ", String.valueOf(e), "Warning");
                }
            }

            if (dialog) {
                customDialog.stopLoading();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            if (dialog) {
                customDialog.stopLoading();
            }
            debugMode.ourInstance.printInLog(m_context, "ReportApiOnPost Exception ", String.valueOf(e), "Error");

            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(response);
                status = jsonObject.getString("status");
                // An Unauthorized status, with or without surrounding spaces, hands over to
                // UnauthorizeTask; any other status shows the server's data text as a toast.
                if (status.equals("Unauthorized") || status.equals(" Unauthorized ")) {

                    new DashboardActivity().UnauthorizeTask(m_context);

                } else {
                    String data = jsonObject.getString("data");
                    Toast.makeText(m_context, "" + data, Toast.LENGTH_LONG).show();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(m_context, "Something bad Happened", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Writes one row to app_campaign_actions, tagged with the agent (UserData user_id), the parent
     * user (parent_id) and entry_id, with date as both timestamps and sync set to "yes".
     * SQLiteDatabase.insert returns -1 on failure, and that result is only logged.
     */
    public void insertData(String action, String time) {
        try {
            if (!time.equals("0")) {
                sharedPreferences = m_context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
                String autodialer_agent_id = sharedPreferences.getString("user_id", "");
                String autodialer_user_id = sharedPreferences.getString("parent_id", "");

                CloudDatabase cloudDatabase = new CloudDatabase(m_context);
                SQLiteDatabase sqLiteDatabase = cloudDatabase.getWritableDatabase();

                ContentValues values = new ContentValues();

                values.put("user_id", autodialer_user_id);
                values.put("agent_id", autodialer_agent_id);
                values.put("action", action);
                values.put("time", time);
                values.put("campaign_id", entry_id);
                values.put("created_at", date);
                values.put("updated_at", date);
                values.put("sync", "yes");
                long result = sqLiteDatabase.insert("app_campaign_actions", null, values);
                debugMode.ourInstance.printInLog(m_context, "result ", String.valueOf(result), "Message");
            }
        } catch (Exception e) {
            debugMode.ourInstance.printInLog(m_context, "insertData Exception ", String.valueOf(e), "Error");
        }
    }
}
