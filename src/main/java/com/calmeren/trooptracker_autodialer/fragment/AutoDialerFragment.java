/*
 * Shows the next queued auto-dialer campaign from a local SQLite database and dials its numbers
 * one at a time. Steps share state through SharedPreferences files: ConfirmationDetails holds the
 * number picked from autodialer_reports, AlertDialogData holds what the dialog and direct call
 * read, CampaignData holds pending_count, and CampaignStatus holds Play or Pause. onCreateView
 * first rebuilds agent_campaign_list with insertInAgentTable, then resumes a number still marked
 * Pending through getCampaignData, or calls fetchNextNumber when the status is Play.
 * getCampaignData calls get_confirmation, which must run before dialog or start_calling because it
 * copies ConfirmationDetails into AlertDialogData. When no local number is Pending, Play and
 * Cancel ask ReportAndFetchApi for more.
 */
package com.calmeren.trooptracker_autodialer.fragment;

import static android.content.Context.MODE_PRIVATE;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.activity.Pop_UpActivity;
import com.calmeren.trooptracker_autodialer.api.ReportAndFetchApi;
import com.calmeren.trooptracker_autodialer.database.CloudDatabase;
import com.calmeren.trooptracker_autodialer.model.CustomDialog;
import com.calmeren.trooptracker_autodialer.model.debugMode;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AutoDialerFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; showSnackbar anchors its Snackbar here, so showSnackbar
     * must not run before onCreateView.
     */
    View view;
    LinearLayout no_data_layout, tabledata_layout, ad_unauthorize_layout;
    TextView campaign_edit_text, total_numbers_et, pending_text, ad_total_pending_text,
            status_edit_text, confirmation_et, masking_et, ad_created_at_text, txt_resume_campaign;
    CloudDatabase cloudDatabase;
    AlertDialog.Builder builder;
    AlertDialog alertDialog;
    /**
     * sharedPreference is reassigned to a different preferences file at almost every step, so read
     * it only right after it is set; sharedPreferences always holds UserData.
     */
    SharedPreferences sharedPreference, sharedPreferences;
    Button play_button;
    /**
     * detail is built by get_confirmation and used as the dialog message, so get_confirmation must
     * run before dialog.
     */
    String campaign_id,parent_id, get_number, entry_id, action, date,detail;
    CustomDialog customDialog;
    SQLiteDatabase sql_db_read, sql_db_write;
    SimpleDateFormat df;
    /**
     * repeat_index is appended to masked dial strings; onCreateView replaces the "0" start value
     * with the stored value, or "" when none is stored.
     */
    String user_id,repeat_index="0";


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_auto_dialer, container, false);
        getActivity().setTitle("Auto Dialer");
        cloudDatabase = new CloudDatabase(getContext());
        customDialog = new CustomDialog(getActivity());
        no_data_layout = view.findViewById(R.id.autodialer_no_data);
        tabledata_layout = view.findViewById(R.id.tableData);
        ad_unauthorize_layout = view.findViewById(R.id.ad_unauthorize_layout);
        campaign_edit_text = view.findViewById(R.id.campaign_edit_text);
        total_numbers_et = view.findViewById(R.id.total_numbers_et);
        pending_text = view.findViewById(R.id.pending_text);
        ad_total_pending_text = view.findViewById(R.id.ad_total_pending_text);
        status_edit_text = view.findViewById(R.id.status_edit_text);
        confirmation_et = view.findViewById(R.id.confirmation_et);
        masking_et = view.findViewById(R.id.masking_et);
        ad_created_at_text = view.findViewById(R.id.ad_created_at_text);
        txt_resume_campaign = view.findViewById(R.id.txt_resume_campaign);
        play_button = view.findViewById(R.id.play_button);
        // Records this fragment's name under CurrentFragment; commit writes synchronously, so the
        // value is stored before the view is returned.
        sharedPreference=getContext().getSharedPreferences("CurrentFragment",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString("currentFragmentName","AutoDialerFragment");
        editor.commit();

        sharedPreferences = getContext().getSharedPreferences("UserData", MODE_PRIVATE);
        // Every UserData value defaults to "", so later equals checks on these strings do not hit
        // null.
        user_id = sharedPreferences.getString("user_id", "");
        repeat_index = sharedPreferences.getString("repeat_index", "");
        parent_id = sharedPreferences.getString("parent_id", "");
        String app_license = sharedPreferences.getString("app_license","");


        // Without a valid license only the unauthorized notice is shown
        if(app_license.equals("false") || app_license.equals("False")){
            tabledata_layout.setVisibility(View.GONE);
            ad_unauthorize_layout.setVisibility(View.VISIBLE);
        }else {
            try {
                // agent_campaign_list is refreshed from crm_outbound_entries first, so the query
                // below sees current status, pending and retry times.
                insertInAgentTable(user_id);

                // Same pattern as the timestamps written elsewhere in this class; app_retry_time
                // is compared with it as text below.
                String currentDateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());

                sql_db_read = cloudDatabase.getReadableDatabase();
                // Picks the lowest-id queued campaign with pending numbers whose retry time has
                // passed; LIMIT 1 means the loop below runs at most once.
                Cursor agent_campaign_cursor = sql_db_read.rawQuery(" Select * from agent_campaign_list"
                        + " WHERE total_pending !='0' AND status='queued' AND app_retry_time <='" + currentDateTimeString + "' ORDER BY id ASC LIMIT 1", null);

                if (agent_campaign_cursor.getCount() > 0) {
                    try {
                        while (agent_campaign_cursor.moveToNext()) {
                            campaign_edit_text.setText(agent_campaign_cursor.getString(agent_campaign_cursor.getColumnIndex("campaign_name")));
                            total_numbers_et.setText(agent_campaign_cursor.getString(agent_campaign_cursor.getColumnIndex("total")));
                            pending_text.setText(agent_campaign_cursor.getString(agent_campaign_cursor.getColumnIndex("pending")));
                            ad_total_pending_text.setText(agent_campaign_cursor.getString(agent_campaign_cursor.getColumnIndex("total_pending")));
                            status_edit_text.setText(agent_campaign_cursor.getString(agent_campaign_cursor.getColumnIndex("status")));
                            ad_created_at_text.setText(agent_campaign_cursor.getString(agent_campaign_cursor.getColumnIndex("created_at")));
                            // campaign_id is kept in the field because the Play button passes it
                            // to the server request when no local number remains.
                            campaign_id = agent_campaign_cursor.getString(agent_campaign_cursor.getColumnIndex("campaign_id"));

                            String confirmation = agent_campaign_cursor.getString(agent_campaign_cursor.getColumnIndex("confirmation"));
                            // The table values are shown as labels: confirmation "yes" and mask
                            // "1" read Enabled, any other value reads Disabled.
                            if (confirmation.equals("yes")) {
                                confirmation_et.setText("Enabled");
                            } else {
                                confirmation_et.setText("Disabled");
                            }
                            String masking = agent_campaign_cursor.getString(agent_campaign_cursor.getColumnIndex("mask"));
                            if (masking.equals("1")) {
                                masking_et.setText("Enabled");
                            } else {
                                masking_et.setText("Disabled");
                            }
                        }
                        agent_campaign_cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        debugMode.ourInstance.printInLog(getContext(), "Campaign Exception ", String.valueOf(e), "Error");

                    }

                } else {
                    try {
                        // With no campaign to show, the table is hidden and the empty-state layout
                        // takes its place.
                        tabledata_layout.setVisibility(View.GONE);
                        no_data_layout.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        debugMode.ourInstance.printInLog(getContext(), "noCampaign Exception ", String.valueOf(e), "Warning");

                    }
                }

                // A number left with call_status Pending (for example after leaving mid-call) is
                // resumed before anything else.
                sharedPreference = getContext().getSharedPreferences("ConfirmationDetails", Context.MODE_PRIVATE);
                String pre_entry_id = sharedPreference.getString("pre_entry_id", "");
                String call_status = sharedPreference.getString("call_status", "");

                if (!pre_entry_id.equals("") && call_status.equals("Pending")) {
                    getCampaignData(getContext());
                } else {
                    // Without such a number, fetching only starts automatically when the last
                    // state was Play; after Pause the agent must press Play.
                    sharedPreference = getContext().getSharedPreferences("CampaignStatus", Context.MODE_PRIVATE);
                    String campaign_status = sharedPreference.getString("campaign_status", "");
                    if (campaign_status.equals("Play")) {
                        fetchNextNumber();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                debugMode.ourInstance.printInLog(getContext(), "onCreateViewAD Exception ", String.valueOf(e), "Error");
            }
        }



        // Play saves the Play status before dispatching, so onCreateView resumes automatically the
        // next time the view is created.
        play_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    sharedPreference = getContext().getSharedPreferences("ConfirmationDetails", Context.MODE_PRIVATE);
                    String pre_entry_id = sharedPreference.getString("pre_entry_id", "");
                    String call_status = sharedPreference.getString("call_status", "");

                    sharedPreference = getContext().getSharedPreferences("CampaignStatus", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreference.edit();
                    editor.putString("campaign_status", "Play");
                    editor.commit();

                    // Same priority as in onCreateView: a staged Pending number is offered again
                    // instead of fetching a new one.
                    if (!pre_entry_id.equals("") && call_status.equals("Pending")) {
                        getCampaignData(getContext());
                    } else {
                        if (!fetchNextNumber()) {
                            // No local Pending report is left, so the server request is made for
                            // the displayed campaign_id; Integer.parseInt throws on a null or
                            // non-numeric id, and the catch below logs it.
                            new ReportAndFetchApi().reportAndFetchApi(getContext(),Integer.parseInt(campaign_id),true);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    debugMode.ourInstance.printInLog(getContext(), "ClickPlay Exception ", String.valueOf(e), "Warning");

                }
            }
        });

        return view;

    }

    /**
     * Returns true when a Pending report was staged and handed to getCampaignData, false when none
     * exists locally; Play and Cancel both react to false.
     */
    public boolean fetchNextNumber() {
        sql_db_read = cloudDatabase.getReadableDatabase();
        Cursor completedCursor = sql_db_read.rawQuery(" Select * from autodialer_reports WHERE sync_status = 'Completed'", null);

        // Completed reports are pushed to the server before the next number is picked
        if (completedCursor.getCount() > 0) {
            new ReportAndFetchApi().reportAndFetchApi(getContext(),0,false);
        }
        completedCursor.close();

        // Takes one Pending report with no ordering clause; LIMIT 1 makes the copy loop run once.
        Cursor sql_cursor = sql_db_read.rawQuery(" Select * from autodialer_reports WHERE sync_status = 'Pending' LIMIT 1", null);
        if (sql_cursor.getCount() > 0) {


            while (sql_cursor.moveToNext()) {
                // The row is copied into ConfirmationDetails, with crm_pre_id stored as
                // pre_entry_id; get_confirmation later reads these keys, so names must match
                // there.
                SharedPreferences.Editor editor = getContext().getSharedPreferences("ConfirmationDetails", Context.MODE_PRIVATE).edit();
                editor.putString("pre_entry_id", sql_cursor.getString(sql_cursor.getColumnIndex("crm_pre_id")));
                editor.putString("crm_entry_id", sql_cursor.getString(sql_cursor.getColumnIndex("crm_entry_id")));
                editor.putString("number",  sql_cursor.getString(sql_cursor.getColumnIndex("number")));
                editor.putString("mask_number",  sql_cursor.getString(sql_cursor.getColumnIndex("mask_number")));
                editor.putString("confirmation", sql_cursor.getString(sql_cursor.getColumnIndex("confirmation")));
                editor.putString("detail", sql_cursor.getString(sql_cursor.getColumnIndex("detail")));
                editor.putString("pending_number", sql_cursor.getString(sql_cursor.getColumnIndex("pending_number")));
                editor.putString("customer_name", sql_cursor.getString(sql_cursor.getColumnIndex("customer_name")));
                editor.putString("customer_email", sql_cursor.getString(sql_cursor.getColumnIndex("customer_email")));
                editor.putString("customer_mobile", sql_cursor.getString(sql_cursor.getColumnIndex("customer_mobile")));
                editor.putString("is_masked", sql_cursor.getString(sql_cursor.getColumnIndex("is_masked")));
                editor.putString("fetch_data_from", sql_cursor.getString(sql_cursor.getColumnIndex("fetch_data_from")));
                editor.putString("update_if_exists", sql_cursor.getString(sql_cursor.getColumnIndex("update_if_exists")));
                // Marking call_status Pending lets onCreateView and Play resume this same number
                // instead of fetching another.
                editor.putString("call_status", "Pending");
                editor.commit();

            }
            sql_cursor.close();

            // Control passes straight on to the popup, dialog or direct call for the staged
            // number.
            getCampaignData(getContext());
            return true;

        } else {
            // The caller decides what to do on false. Play and Reject then request more numbers
            // from the server; onCreateView does not, so the resume text asks for Play.
            txt_resume_campaign.setVisibility(View.VISIBLE);
            return false;
        }

    }

    /**
     * Syncs agent_campaign_list with every crm_outbound_entries row assigned to this agent,
     * inserting unknown campaigns and updating known ones.
     */
    private void insertInAgentTable(String agentID) {
        try {
            SQLiteDatabase readableDatabase = cloudDatabase.getReadableDatabase();
            // The pattern needs the id between two commas of agent_list. For example, for id 7,
            // ",3,7,9," matches and ",17," does not.
            Cursor sql_cursor = readableDatabase.rawQuery(" Select * from crm_outbound_entries WHERE agent_list LIKE ?", new String[]{"%," + agentID + ",%"});
            if (sql_cursor.getCount() > 0) {
                while (sql_cursor.moveToNext()) {
                    String id = sql_cursor.getString(sql_cursor.getColumnIndex("id"));
                    String campaign_name = sql_cursor.getString(sql_cursor.getColumnIndex("campaign_name"));
                    String status = sql_cursor.getString(sql_cursor.getColumnIndex("status"));
                    String pending = sql_cursor.getString(sql_cursor.getColumnIndex("Pending"));
                    String created_at = sql_cursor.getString(sql_cursor.getColumnIndex("created_at"));
                    String number_count = sql_cursor.getString(sql_cursor.getColumnIndex("total"));
                    String confirmation = sql_cursor.getString(sql_cursor.getColumnIndex("confirmation"));
                    String is_masked_crm = sql_cursor.getString(sql_cursor.getColumnIndex("mask"));
                    String app_retry_time = sql_cursor.getString(sql_cursor.getColumnIndex("app_retry_time"));

                    // Two counts are taken per campaign: whether it is already listed, and how
                    // many of its reports are still Pending locally.
                    Cursor agent_campaign_cursor = readableDatabase.rawQuery(" Select * from agent_campaign_list WHERE campaign_id = ?", new String[]{id});
                    int count = agent_campaign_cursor.getCount();
                    Cursor pendingReportsCursor = readableDatabase.rawQuery(" Select * from autodialer_reports WHERE sync_status = 'Pending' AND crm_entry_id=?" ,new String[]{id});
                    int pending_reports_count = pendingReportsCursor.getCount();
                    // A new campaign gets all its fields; pending is the local Pending report
                    // count, e.g. 3 Pending reports for campaign 12 give pending 3, while
                    // total_pending takes the entry's Pending column.
                    if (count <= 0) {
                        SQLiteDatabase writableDatabase = cloudDatabase.getWritableDatabase();
                        ContentValues cv = new ContentValues();
                        cv.put("campaign_id",id);
                        cv.put("campaign_name",campaign_name);
                        cv.put("total_pending",pending);
                        cv.put("pending",pending_reports_count);
                        cv.put("status",status);
                        cv.put("mask",is_masked_crm);
                        cv.put("total",number_count);
                        cv.put("confirmation",confirmation);
                        cv.put("app_retry_time",app_retry_time);
                        cv.put("created_at",created_at);
                        cv.put("updated_at","");
                        long result = writableDatabase.insert("agent_campaign_list", null, cv);
                        debugMode.ourInstance.printInLog(getContext(), "CampaignListInsert ", String.valueOf(result), "Message");

                    } else {
                        // Known campaigns only get status, pending and app_retry_time refreshed;
                        // name, total and total_pending keep their stored values, and
                        // total_pending is changed by the Cancel handler instead.
                        String query = "UPDATE agent_campaign_list SET status = ?,pending=" +pending_reports_count+",app_retry_time = ? WHERE campaign_id = ?";
                        cloudDatabase.getWritableDatabase().execSQL(query, new Object[]{status, app_retry_time, id});
                    }

                    // Both inner cursors are closed in each pass, since a new pair is opened for
                    // every entry.
                    agent_campaign_cursor.close();
                    pendingReportsCursor.close();
                }
            }
            sql_cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
            debugMode.ourInstance.printInLog(getContext(), "CampaignList Exception ", String.valueOf(e), "Error");
        }

    }

    /**
     * A report in ShowPopup state takes priority over calling: Pop_UpActivity starts with NEW_TASK
     * and CLEAR_TASK, which replaces the current task, and isAutodialer tells it where it came
     * from.
     */
    public void getCampaignData(Context context) {

        try {
            SQLiteDatabase readableDatabase = cloudDatabase.getReadableDatabase();
            Cursor popupCursor = readableDatabase.rawQuery(" Select * from autodialer_reports WHERE sync_status = 'ShowPopup'" ,null);
            if(popupCursor.getCount() > 0){
                Intent intent = new Intent(context, Pop_UpActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("isAutodialer", true);
                startActivity(intent);
            }else {

                // get_confirmation both stages AlertDialogData and returns the confirmation flag:
                // "yes" asks the agent first, "0" dials at once, and any other value, including
                // "", does nothing.
                String confirmation = get_confirmation(context);
                switch (confirmation) {
                    case "yes":
                        dialog(context);
                        break;
                    case "0":
                        start_calling();
                        break;
                }
            }
            popupCursor.close();


        } catch (Exception e) {
            // Any failure is only logged, so an error here leaves the staged number Pending for
            // the next resume.
            debugMode.ourInstance.printInLog(getContext(), "getCampaignData Exception ", String.valueOf(e), "Error");
        }
    }

    void dialog(Context context) {
        get_number = "";
        sharedPreference = context.getSharedPreferences("CampaignData", MODE_PRIVATE);
        // entry_id is read from CampaignData; the buttons below take their ids from
        // AlertDialogData instead.
        entry_id = sharedPreference.getString("crm_obd_entry_id", "");

        sharedPreference = context.getSharedPreferences("AlertDialogData", MODE_PRIVATE);

        get_number = sharedPreference.getString("contact_no", "");
        String crm_pre_id = sharedPreference.getString("pre_entry_id", "");
        String is_masked = sharedPreference.getString("is_masked", "");
        date = "";
        df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // date is fixed when the dialog is built; Pause logs this time, not the moment the button
        // is pressed.
        date = df.format(Calendar.getInstance().getTime());

        builder = new AlertDialog.Builder(context);

        View dialog_title = getLayoutInflater().inflate(R.layout.alertdialog_title_layout, null);
        builder.setCustomTitle(dialog_title);
        builder.setMessage(detail);
        builder.setCancelable(false);

        // Copied into a local so the Call button dials the number shown when the dialog was built,
        // even if get_number changes later.
        String dialed_number = get_number;
        builder.setPositiveButton("Call", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Masked calls dial the number, a pause, then tones; for number 5551234, pre
                    // id 55 and repeat index 0 the string is "5551234,2*55*0", where dialers treat
                    // the comma as a pause.
                    if (is_masked.equals("1")) {
                        call(dialed_number + ",2*" + crm_pre_id + "*" + repeat_index);
                    } else {
                        call(dialed_number);
                    }
                } catch (Exception e) {
                    Log.d("call error", "" + e);
                }
                dialog.dismiss();
            }
        });
        // Cancel rejects the current number: its report becomes Agent Rejected with duration 0 and
        // sync_status Completed, so the next fetchNextNumber reports it to the server.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sharedPreference = context.getSharedPreferences("AlertDialogData", Context.MODE_PRIVATE);

                String crm_entry_id = sharedPreference.getString("crm_entry_id", "");

                // A new CloudDatabase replaces the field, and the writable handle is stored in
                // sql_db_write.
                cloudDatabase =new CloudDatabase(getContext());
                sql_db_write = cloudDatabase.getWritableDatabase();

                String query_update_status = "UPDATE autodialer_reports SET status ='Agent Rejected' , " +
                        "duration ='0' , filepath = 'Not Available' , " +
                        "sync_status ='Completed'" +
                        " WHERE crm_pre_id = ?";
                sql_db_write.execSQL(query_update_status, new Object[]{crm_pre_id});

                sharedPreference = context.getSharedPreferences("AlertDialogData", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreference.edit();
                // Clearing AlertDialogData and ConfirmationDetails removes the Pending marker, so
                // this number is not resumed again.
                editor.clear();
                editor.commit();

                sharedPreference = context.getSharedPreferences("ConfirmationDetails", Context.MODE_PRIVATE);
                SharedPreferences.Editor confirmationDetailsEditor = sharedPreference.edit();
                confirmationDetailsEditor.clear();
                confirmationDetailsEditor.commit();

                sharedPreference = context.getSharedPreferences("CampaignData", Context.MODE_PRIVATE);
                String pending_count = sharedPreference.getString("pending_count", "");

                // Uses the sql_db_read field opened earlier; the count is taken after the update
                // above, so the rejected report is no longer counted.
                Cursor pendingCursor = sql_db_read.rawQuery(" Select * from autodialer_reports WHERE sync_status = 'Pending' AND crm_entry_id=?" ,new String[]{crm_entry_id});

                // An empty pending_count makes parseInt throw here. The total does not go below 0.
                // For example, "5" gives 4 and "0" gives 0.
                int total_pending = Integer.parseInt(pending_count);
                int pending_count_reduce = Math.max(total_pending - 1, 0);
                // pending gets the recounted local reports and total_pending the reduced total for
                // the campaign in crm_entry_id.
                String query = "UPDATE agent_campaign_list SET pending ='" +pendingCursor.getCount() + "', total_pending= "+ pending_count_reduce +" WHERE campaign_id = ?";
                sql_db_write.execSQL(query, new Object[]{crm_entry_id});
                // The database handle is closed only after the count was read into the query
                // string.
                sql_db_write.close();


                sharedPreference = context.getSharedPreferences("CampaignData", Context.MODE_PRIVATE);
                SharedPreferences.Editor campaignDataEditor = sharedPreference.edit();
                // CampaignData keeps the reduced count so the next dialog's "Total Pending
                // Numbers" line matches the table.
                campaignDataEditor.putString("pending_count", String.valueOf(pending_count_reduce));
                campaignDataEditor.commit();
                pendingCursor.close();

                dialog.dismiss();
                // The next local number is offered at once; if none is left, the server is asked
                // for more for this campaign, and parseInt throws if crm_entry_id is empty.
                if (!fetchNextNumber()) {
                    new ReportAndFetchApi().reportAndFetchApi(getContext(),Integer.parseInt(crm_entry_id),true);
                }
            }
        });

        // Pause logs the action, clears the staged number and saves Pause; the report stays
        // Pending in autodialer_reports, so the next Play stages it again through fetchNextNumber.
        builder.setNeutralButton("Pause", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                action = "Pause";
                showSnackbar("Campaign Paused");
                // insertData reads crm_entry_id from AlertDialogData, so it must run before that
                // file is cleared below.
                insertData(action, date);


                sharedPreference = getContext().getSharedPreferences("AlertDialogData", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreference.edit();
                editor.clear();
                editor.commit();

                sharedPreference = getContext().getSharedPreferences("ConfirmationDetails", Context.MODE_PRIVATE);
                SharedPreferences.Editor confirmationDetailsEditor = sharedPreference.edit();
                confirmationDetailsEditor.clear();
                confirmationDetailsEditor.commit();

                sharedPreference = getContext().getSharedPreferences("CampaignStatus", Context.MODE_PRIVATE);
                SharedPreferences.Editor campaignStatusEditor = sharedPreference.edit();
                // With Pause saved, onCreateView no longer fetches numbers on its own until Play
                // is pressed.
                campaignStatusEditor.putString("campaign_status", "Pause");
                campaignStatusEditor.commit();

                dialog.dismiss();
            }
        });

        try {
            alertDialog = builder.create();

            // Button colors are set once the dialog is showing, when getButton returns the
            // dialog's buttons.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#0037FF"));
                    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.parseColor("#0037FF"));
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#D81B60"));

                }
            });
            alertDialog.show();
        } catch (Exception e) {
            debugMode.ourInstance.printInLog(getContext(), "alertDialog Exception ", String.valueOf(e), "Error");
        }
    }


    /**
     * Builds the dialog message from the staged number and, when a number exists, copies its
     * details into AlertDialogData; returns the confirmation flag, or whatever was read before an
     * exception.
     */
    String get_confirmation(Context context) {
        String confirmation = "";
        String number = "",maskNumber="", entryID = "", preEntryID = "", customerName = "", customerEmail = "", contactNo = "", is_masked = "", pending_count = "", fetch_data_from = "", update_if_exists = "";
        try {
            detail = "";
            // pending_count comes from CampaignData, not from the staged report, and is only
            // displayed here.
            sharedPreference = getContext().getSharedPreferences("CampaignData", MODE_PRIVATE);
            pending_count = sharedPreference.getString("pending_count", "");

            sharedPreference = getContext().getSharedPreferences("ConfirmationDetails", MODE_PRIVATE);
            preEntryID = sharedPreference.getString("pre_entry_id", "");
            entryID = sharedPreference.getString("crm_entry_id", "");
            number = sharedPreference.getString("number", "");
            maskNumber = sharedPreference.getString("mask_number", "");
            confirmation = sharedPreference.getString("confirmation", "");
            customerName = sharedPreference.getString("customer_name", "");
            customerEmail = sharedPreference.getString("customer_email", "");
            is_masked = sharedPreference.getString("is_masked", "");
            fetch_data_from = sharedPreference.getString("fetch_data_from", "");
            update_if_exists = sharedPreference.getString("update_if_exists", "");

            String detail_value = sharedPreference.getString("detail", "");
            // Each ", "-separated part becomes its own line; for detail "Name: A, City: B" and
            // pending_count "4" the message is "Name: A\nCity: B\n\nTotal Pending Numbers :4".
            String[] detail_parts = detail_value.split(", ");
            for (int i = 0; i < detail_parts.length; i++) {
                detail += detail_parts[i] + "\n";
            }

            detail += "\n" + "Total Pending Numbers :" + pending_count;

            // With no number staged, AlertDialogData keeps its earlier contents and only the
            // message and flag are produced.
            if (!number.equals("")) {
                // Plus signs are removed and spaces trimmed, e.g. "+15550100 " becomes "15550100".
                contactNo = number.replace("+", "").trim();

                sharedPreference = context.getSharedPreferences("AlertDialogData", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreference.edit();
                editor.putString("contact_no", contactNo);
                editor.putString("pre_entry_id", preEntryID);
                editor.putString("crm_entry_id", entryID);
                editor.putString("customer_email", customerEmail);
                editor.putString("customer_name", customerName);
                editor.putString("mask_number", maskNumber);
                editor.putString("is_masked", is_masked);
                editor.putString("fetch_data_from", fetch_data_from);
                editor.putString("update_if_exists", update_if_exists);
                // AlertDialogData is also marked Pending, mirroring ConfirmationDetails.
                editor.putString("call_status", "Pending");
                editor.commit();
            }

        } catch (Exception e) {
            e.printStackTrace();
            debugMode.ourInstance.printInLog(getContext(), "getConfirmation Exception ", String.valueOf(e), "Error");
        }
        return confirmation;
    }

    /**
     * Dials without asking, using the same masked dial-string rule as the dialog's Call button and
     * the values staged by get_confirmation.
     */
    void start_calling() {
        try {
            get_number = "";
            sharedPreference = getContext().getSharedPreferences("AlertDialogData", MODE_PRIVATE);
            get_number = sharedPreference.getString("contact_no", "");
            String is_masked = sharedPreference.getString("is_masked", "");
            String crm_pre_id = sharedPreference.getString("pre_entry_id", "");
            if (is_masked.equals("1")) {
                call(get_number + ",2*" + crm_pre_id + "*" + repeat_index);
            } else {
                call(get_number);
            }
        } catch (Exception e) {
            debugMode.ourInstance.printInLog(getContext(), "start_calling Exception ", String.valueOf(e), "Error");
        }

    }

    /**
     * Dismissing here keeps the confirmation dialog from outliving the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
            debugMode.ourInstance.printInLog(getContext(), "onDestroy Exception ", String.valueOf(e), "Warning");
        }
    }


    /**
     * Dials through a tel: URI with ACTION_CALL, which places the call directly instead of opening
     * the dialer.
     */
    void call(String dial_number) {
        try {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + dial_number));
            // When CALL_PHONE is not granted the permission request is shown, and startActivity
            // still runs; any exception it throws ends in the catch below.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // The cast requires the fragment to be hosted by an Activity.
                ActivityCompat.requestPermissions((Activity) getContext(),
                        new String[]{
                                Manifest.permission.CALL_PHONE,
                        },
                        101);
            }
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            debugMode.ourInstance.printInLog(getContext(), "callHIgh Exception ", String.valueOf(e), "Error");
        }
    }

    /**
     * Logs a campaign action row with sync NO for the campaign in AlertDialogData; a time of "0"
     * skips the insert, and created_at and updated_at use the date field set by dialog.
     */
    public void insertData(String action, String time) {
        try {
            if (!time.equals("0")) {
                sharedPreference = getContext().getSharedPreferences("AlertDialogData", MODE_PRIVATE);
                String campaign_id = sharedPreference.getString("crm_entry_id", "");

                cloudDatabase = new CloudDatabase(getContext());
                sql_db_write = cloudDatabase.getWritableDatabase();

                ContentValues cValues = new ContentValues();

                // user_id takes parent_id and agent_id takes this agent's user_id, both read from
                // UserData in onCreateView.
                cValues.put("user_id", parent_id);
                cValues.put("agent_id", user_id);
                cValues.put("action", action);
                cValues.put("time", time);
                cValues.put("campaign_id", campaign_id);
                cValues.put("created_at", date);
                cValues.put("updated_at", date);
                cValues.put("sync", "NO");
                long result = sql_db_write.insert("app_campaign_actions", null, cValues);
                debugMode.ourInstance.printInLog(getContext(), "insertData result ", String.valueOf(result), "Message");
            }

        } catch (Exception e) {
            debugMode.ourInstance.printInLog(getContext(), "insertData Exception ", String.valueOf(e), "Error");
        }

    }

    public void showSnackbar(String message) {
        // LENGTH_LONG is replaced by an explicit 8000 ms duration.
        Snackbar snackbar = Snackbar.make(view, "" + message, Snackbar.LENGTH_LONG).setDuration(8000);
        snackbar.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        snackbar.setBackgroundTint(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        snackbar.show();
    }
}
