/*
 * Shows the bulk voice call report. The user picks a from and till date-time through a date dialog
 * followed by a time dialog, and the report button posts both values to the report endpoint, whose
 * paged rows fill a RecyclerView. Paging works by loading a new instance of this fragment: the
 * next and previous buttons store their choice and a flag in the "ReportDetails" preferences, and
 * the new instance sees the flag, skips date selection and fetches the stored page URL.
 * VoiceReportApi clears that preference file before each request, and VoiceReportTask then writes
 * the new page links back, so each page sees only the links of the page before it.
 */
package com.calmeren.trooptracker_autodialer.Reports;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calmeren.trooptracker_autodialer.Adapter.BulkVoiceReportAdapter;
import com.calmeren.trooptracker_autodialer.Adapter.BulkVoiceReportInfo;
import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.activity.DashboardActivity;
import com.calmeren.trooptracker_autodialer.model.CustomDialog;
import com.calmeren.trooptracker_autodialer.model.debugMode;
import com.google.android.material.snackbar.Snackbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views and the parsed response are kept in fields so the Volley callbacks and click listeners,
 * which run after onCreateView returns, can reach them.
 */
public class BulkVoiceFragment extends Fragment {
    View view;
    LinearLayout voice_date_selection_layout,no_data_layout;
    JSONObject jsonObject;
    JSONArray jsonArray;
    RecyclerView rv;
    CustomDialog customDialog;
    /**
     * Rows of the current page; a new list is made in each onCreateView, so a rebuilt view starts
     * empty before rows are appended.
     */
    ArrayList<BulkVoiceReportInfo> arrayList;
    CardView voice_report_cardview;
    TextView from_date,till_date,next_btn,prev_btn;
    Button btn_report;
    /**
     * Endpoint of the last request, chosen in VoiceReportApi from the stored paging choice.
     */
    String URL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_bulk_voice, container, false);
        getActivity().setTitle("Bulk Voice Report");
        arrayList = new ArrayList<>();
        rv=view.findViewById(R.id.bulk_voice_report);
        voice_report_cardview=view.findViewById(R.id.voice_report_card_view);
        from_date=view.findViewById(R.id.voice_from_date);
        till_date=view.findViewById(R.id.voice_till_date);
        btn_report=view.findViewById(R.id.btn_voice_report);
        voice_date_selection_layout=view.findViewById(R.id.voice_date_selection_layout);
        no_data_layout=view.findViewById(R.id.bulkvoice_report_no_data);
        customDialog = new CustomDialog(getActivity());
        next_btn=view.findViewById(R.id.btn_next_voice_report);
        prev_btn=view.findViewById(R.id.btn_prev_voice_report);

        // The click listeners below, VoiceReportApi and VoiceReportTask all read and write paging
        // keys in this same preference file.
        final SharedPreferences sharedPreferences = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
        // A missing key reads as "true", so a fragment opened fresh shows the date fields and
        // waits for the report button; only a paging click stores "false".
        String flag=sharedPreferences.getString("dateSelect","true");
        if (flag.equals("false")){
            voice_date_selection_layout.setVisibility(View.GONE);
            // Paging requests send empty dates; the page comes from the link stored from the
            // previous response, which VoiceReportApi picks by button_clicked.
            VoiceReportApi("","");
        }

        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor=sharedPreferences.edit();
                editor.putString("button_clicked","next");
                editor.putString("dateSelect","false");
                // commit writes synchronously, so the fragment created on the next line reads
                // these values in its own onCreateView.
                editor.commit();
                // Paging replaces this fragment with a fresh instance instead of refreshing the
                // list in place, and the back stack keeps the earlier page.
                loadFragment(new BulkVoiceFragment());
            }
        });

        prev_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor=sharedPreferences.edit();
                editor.putString("button_clicked","previous");
                editor.putString("dateSelect","false");
                editor.commit();
                // Same as next, except that VoiceReportApi will pick prev_page_url.
                loadFragment(new BulkVoiceFragment());
            }
        });

        from_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each field gets its own date dialog and then time dialog, and the result becomes
                // that field's text.
                date(from_date);
            }
        });

        till_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                date(till_date);
            }
        });


        btn_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The texts written by timepicker are sent as they stand, in its yyyy-MM-dd H:m
                // form.
                String f_date = from_date.getText().toString();
                String t_date = till_date.getText().toString();

                VoiceReportApi(f_date,t_date);
            }
        });
        return view;
    }

    // Date Picker and Time Picker
    public void date(final TextView textView){
        // The date dialog opens on today's date.
        Calendar calendar=Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        Calendar cc = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Captured once, when the dialog opens; the picked date is compared against this moment.
        final String current_date = df.format(Calendar.getInstance().getTime());

        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
        // The current time is appended to the picked date, so picking today compares equal to
        // current_date instead of earlier or later.
        final String time_format = time.format(Calendar.getInstance().getTime());

        DatePickerDialog dialog = new DatePickerDialog(getContext(), R.style.MyDatePickerDialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                String s_month = "";
                // DatePicker months are zero-based, so March arrives as 2, becomes 3 and is padded
                // to "03"; days below 10 get the same zero padding.
                month = month + 1;
                if (month < 10) {
                    s_month = "0" + month;
                } else {
                    s_month = String.valueOf(month);
                }
                String day_value = "";
                if (dayOfMonth < 10) {
                    day_value = "0" + dayOfMonth;
                } else {
                    day_value = String.valueOf(dayOfMonth);
                }
                String selected_date = year + "-" + s_month + "-" + day_value + " " + time_format;
                try {
                    //for comparing of Current and Selected Date
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date enteredDate = df.parse(selected_date);
                    Date currentDate = df.parse(current_date);
                    // Together the two tests mean strictly after now, which holds only for a day
                    // after today, because both values carry the same clock time; today and
                    // earlier days go on to the time dialog.
                    if (enteredDate.compareTo(currentDate) >= 0 && enteredDate.compareTo(currentDate) != 0) {
                        showSnackbar("Please Select Current or Previous Date");
                    }else{
                        // Only the date parts are passed on; the time picked next takes the place
                        // of time_format in the final text.
                        timepicker(year,s_month,day_value,textView);
                    }
                }catch (ParseException e){
                    e.printStackTrace();
                    debugMode.ourInstance.printInLog(getContext(),"DatePicker Exception ",String.valueOf(e),"Warning");
                }
            }
        }, year, month, day);
        dialog.show();
    }

    /**
     * s_month and day_value are already zero-padded strings from the date picker.
     */
    public void timepicker(final int year,final String s_month,final String day_value, final TextView textView){
        Calendar cc = Calendar.getInstance();
        // The time dialog opens on the current hour and minute.
        final int hour = cc.get(Calendar.HOUR_OF_DAY);
        final int min = cc.get(Calendar.MINUTE);
        TimePickerDialog time = new TimePickerDialog(getContext(), R.style.MyDatePickerDialogTheme, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                // Hour and minute are not padded, so 9:05 becomes "2024-03-07 9:5". The picker
                // uses the 12-hour face, but hourOfDay is still 0–23.
                textView.setText(year + "-" + s_month + "-" + day_value + " " + hourOfDay + ":" + minute);
            }
        }, hour, min, false);
        time.show();
    }

    //Bulk Voice Report API
    private void VoiceReportApi(final String from_date, final String till_date){
        try {
            // The loading dialog is closed on each exit path: the error listener, VoiceReportTask
            // and the catch below.
            customDialog.startLoading();
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
            // With no stored token the header becomes just "Bearer ".
            final String api_token = sharedPreferences.getString("api_token", "");

            SharedPreferences pagePreferences = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
            // Set only by the paging buttons; any other value, including the empty default,
            // selects the first-page endpoint.
            final String button_clicked = pagePreferences.getString("button_clicked", "");
            if (button_clicked.equals("previous")) {
                URL = pagePreferences.getString("prev_page_url", "");
            } else if (button_clicked.equals("next")) {
                URL = pagePreferences.getString("next_page_url", "");
            } else {
                URL = "https://reports.example/api/voice_call_report";
            }
            SharedPreferences.Editor editor = pagePreferences.edit();
            // Clearing removes button_clicked, dateSelect, voice_report_id and the old page links,
            // so a later fresh open starts with date selection and the first page; VoiceReportTask
            // writes the new links after this has run.
            editor.clear();
            editor.commit();

            // A new queue is made for each call and is stopped once this one request finishes, as
            // set below.
            RequestQueue queue= Volley.newRequestQueue(getContext());
            StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    VoiceReportTask(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    customDialog.stopLoading();
                    // Checked after the loader is stopped, so the dialog still closes when the
                    // fragment has been detached, while the snackbar, which needs the view and
                    // context, is skipped.
                    if (!isAdded()) return;
                    showSnackbar("Some Error Occurred!! Try again");
                }
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<String, String>();
                    // The body is sent as form fields built by getParams.
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    params.put("Authorization","Bearer "+api_token);
                    return params;
                }
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("from_date", from_date);
                    params.put("till_date", till_date);

                    return params;
                }
            };
            // The timeout is 90000 ms per attempt, with Volley's default retry count and backoff
            // multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(90000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(request);
            // The queue serves only this request, so it is stopped as soon as that request
            // finishes.
            queue.addRequestFinishedListener(finished -> queue.stop());

        }catch (Exception e){
            e.printStackTrace();
            customDialog.stopLoading();
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(), "Voice Report API Exception ", String.valueOf(e), "Log");
        }
    }

    /**
     * Parses the report response. Status "success" with a non-empty data.data array fills the list
     * and the paging buttons; an empty array, or any other status except Unauthorized, shows the
     * no-data layout.
     */
    private void VoiceReportTask(String response){
        try {
            customDialog.stopLoading();
            // Without this, getContext and the views below would be used on a fragment that is no
            // longer attached.
            if (!isAdded()) return;
            jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            if (status.equals("success")) {
                // data is read as its JSON text and parsed again into an object holding the rows
                // and the page links.
                String data = jsonObject.getString("data");
                JSONObject data_obj = new JSONObject(data);
                jsonArray = data_obj.getJSONArray("data");
                // isNull(0) is true both for an empty array and for a null first element, so
                // either case goes to the no-data branch.
                if (!jsonArray.isNull(0)) {
                    voice_date_selection_layout.setVisibility(View.GONE);
                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // jsonObject is reused for each row and replaces the parsed response
                            // held there.
                            jsonObject = jsonArray.getJSONObject(i);
                            // Timestamps have Z and T replaced by spaces, so "…T10:15:00Z" shows
                            // as "… 10:15:00 " with a trailing space.
                            arrayList.add(new BulkVoiceReportInfo(
                                    jsonObject.getString("id"),
                                    jsonObject.getString("call_type"),
                                    jsonObject.getString("created_at").replace("Z", " ").replace("T", " "),
                                    jsonObject.getString("status"),
                                    jsonObject.getString("answered"),
                                    jsonObject.getString("dnd"),
                                    jsonObject.getString("not_answered"),
                                    jsonObject.getString("invalid"),
                                    jsonObject.getString("total"),
                                    jsonObject.getString("campaign_name"),
                                    jsonObject.getString("schedulled_at").replace("Z", " ").replace("T", " "),
                                    jsonObject.getString("refund_credits")
                            ));
                        }
                    } catch (JSONException e) {
                        // A row with a missing key ends the loop here; rows already added stay in
                        // the list and are still shown, and paging is still set up below.
                        e.printStackTrace();
                        debugMode.ourInstance.printInLog(getContext(), "BulkVoiceReport Data Exception ", String.valueOf(e), "Warning");
                    }
                    String p_page_url = data_obj.getString("prev_page_url");
                    // getString returns a JSON null link as the text "null", which means there is
                    // no such page, so the button is not made visible and nothing is stored.
                    if (!p_page_url.equals("null")) {
                        prev_btn.setVisibility(View.VISIBLE);
                        SharedPreferences sp = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = sp.edit();
                        // Written after VoiceReportApi cleared the file, so this link survives
                        // until the next paging click.
                        edit.putString("prev_page_url", p_page_url);
                        edit.commit();
                    }
                    String n_page_url = data_obj.getString("next_page_url");
                    if (!n_page_url.equals("null")) {
                        next_btn.setVisibility(View.VISIBLE);
                        SharedPreferences sp = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString("next_page_url", n_page_url);
                        edit.commit();
                    }

                    rv.setVisibility(View.VISIBLE);
                    rv.setHasFixedSize(true);
                    rv.setLayoutManager(new LinearLayoutManager(getContext()));
                    // A new adapter over the whole list is set on each response.
                    BulkVoiceReportAdapter adapter = new BulkVoiceReportAdapter(arrayList, getContext());
                    rv.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    adapter.setOnItemClickListener(new BulkVoiceReportAdapter.onRecylerViewItemClickListener() {
                        @Override
                        public void onItemClickListener(View v, int position) {
                            // The tapped row's id is stored under voice_report_id before the
                            // detail fragment is opened.
                            String bulkvoiceId = arrayList.get(position).getBulkvoiceId();
                            SharedPreferences.Editor editor = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE).edit();
                            editor.putString("voice_report_id", bulkvoiceId);
                            editor.commit();
                            loadFragment(new BulkVoiceDetailReportFragment());
                        }
                    });
                } else {
                    no_data_layout.setVisibility(View.VISIBLE);
                    voice_date_selection_layout.setVisibility(View.GONE);
                    rv.setVisibility(View.GONE);
                }
            } else if (status.equals("Unauthorized") || status.equals(" Unauthorized ")) {
                // Both spellings of the status, with and without surrounding spaces, are handled
                // the same way.
                new DashboardActivity().UnauthorizeTask(getContext());
            } else {
                // Any other status shows the no-data layout but leaves the date selection visible.
                no_data_layout.setVisibility(View.VISIBLE);
                rv.setVisibility(View.GONE);
            }
        }catch (JSONException e){
            e.printStackTrace();
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(), "BulkVoiceReport OnPost Exception ", String.valueOf(e), "Error");
        }
    }

    public void showSnackbar(String msg){
        // setDuration(5000) overrides LENGTH_LONG, so the message stays five seconds; ""+msg turns
        // a null message into the text "null".
        Snackbar snackbar = Snackbar.make(view, ""+msg, Snackbar.LENGTH_LONG).setDuration(5000);
        snackbar.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        snackbar.setBackgroundTint(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        snackbar.show();
    }

    //Replaces the current fragment and adds the transaction to the back stack
    public void loadFragment(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.framelayout, fragment);
        transaction.addToBackStack("DashboardActivity");
        transaction.commit();
        debugMode.ourInstance.printInLog(getContext(), "Fragment", "Inside "+ fragment, "Message");
    }
}
