/*
 * Shows a paged OBD IVR report list fetched from a server and lets the user open the detail of one
 * row. The "ReportDetails" preferences carry state between fragment instances. The Next and
 * Previous buttons record which page to load and set dateSelect to false, then replace this
 * fragment with a new instance. That instance skips date selection and calls ObdIvrReportApi with
 * empty dates. ObdIvrReportApi reads and then clears those preferences before posting, and
 * ObdIvrReportTask stores the new page URLs from the response and fills the list.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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
import com.calmeren.trooptracker_autodialer.Adapter.ObdIvrReportAdapter;
import com.calmeren.trooptracker_autodialer.Adapter.ObdIvrReportInfo;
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

public class ObdIvrReportFragment extends Fragment {

    /**
     * Views are looked up once in onCreateView; ObdIvrReportTask and the click listeners use them
     * after the response arrives.
     */
    RecyclerView rv;
    LinearLayout no_data_layout, obd_ivr_date_selection_layout;
    TextView from_date, till_date, next_btn, prev_btn;
    Button btn_report;
    String URL;
    /**
     * Holds the rows array of the last parsed page; it is read only inside ObdIvrReportTask.
     */
    private JSONArray jsonArray;
    View view;
    /**
     * Rows for the current page, in server order. Each page is loaded by a new fragment instance,
     * so the list starts empty per page. Adapter positions index straight into it.
     */
    ArrayList<ObdIvrReportInfo> arrayList;
    /**
     * Parsed first from the whole response and then reused for each row object in the loop.
     */
    JSONObject jsonObject;
    CustomDialog customDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_obd_ivr_report, container, false);
        getActivity().setTitle("OBD IVR Report");
        no_data_layout = view.findViewById(R.id.obd_ivr_report_no_data);
        from_date = view.findViewById(R.id.obd_ivr_from_date);
        till_date = view.findViewById(R.id.obd_ivr_till_date);
        obd_ivr_date_selection_layout = view.findViewById(R.id.obd_ivr_date_selection_layout);
        btn_report = view.findViewById(R.id.btn_obd_ivr_report);
        rv = view.findViewById(R.id.obd_ivr_report);
        arrayList = new ArrayList<>();
        customDialog = new CustomDialog(getActivity());
        next_btn =  view.findViewById(R.id.btn_next_obd_report);
        prev_btn  = view.findViewById(R.id.btn_prev_obd_report);

        // Captured by the Next and Previous listeners below, which write the page choice into the
        // same preferences file.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
        // A missing key counts as "true", so a fresh open shows the date pickers. Only a Next or
        // Previous click stores "false", which makes the new instance load immediately without
        // dates.
        String dateSelect = sharedPreferences.getString("dateSelect", "true");
        if(dateSelect.equals("false")){
            obd_ivr_date_selection_layout.setVisibility(View.GONE);
            ObdIvrReportApi("", "");
        }

        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("button_clicked", "next");
                editor.putString("dateSelect", "false");
                // commit writes synchronously, so the new fragment's onCreateView sees
                // button_clicked and dateSelect when it runs.
                editor.commit();
                loadFragment(new ObdIvrReportFragment());
            }
        });

        prev_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("button_clicked", "previous");
                editor.putString("dateSelect", "false");
                editor.commit();
                loadFragment(new ObdIvrReportFragment());
            }
        });

        from_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                date(from_date);
            }
        });

        till_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                date(till_date);
            }
        });

        btn_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends whatever text the pickers wrote, in the form year-MM-dd H:m. If no date
                // was picked, the fields' current text is sent.
                String fromDate = from_date.getText().toString();
                String tillDate = till_date.getText().toString();
                ObdIvrReportApi(fromDate, tillDate);
            }
        });

        return view;
    }

    /**
     * Opens a date picker on today and, after a valid pick, a time picker that writes the result
     * into textView.
     */
    public void date(final TextView textView){
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int date = c.get(Calendar.DAY_OF_MONTH);
        Calendar cal = Calendar.getInstance();
        final SimpleDateFormat sdfo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Both the full timestamp and the time of day are taken when the dialog opens. The chosen
        // date is later combined with this same time of day, so picking today compares as equal
        // rather than later.
        final String time = sdfo.format(Calendar.getInstance().getTime());
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        final String time_format = format.format(Calendar.getInstance().getTime());

        //creating date picker dialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), R.style.MyDatePickerDialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                String month_str, date_str;
                // DatePicker months are zero-based and days are not padded. For example, month 2
                // with day 7 becomes "03" and "07", matching the yyyy-MM-dd pattern used for
                // parsing.
                month = month + 1;
                if(month < 10){
                    month_str = "0"+month;
                }else{
                    month_str =  String.valueOf(month);
                }
                if(dayOfMonth < 10){
                    date_str = "0"+dayOfMonth;
                }else{
                    date_str =  String.valueOf(dayOfMonth);
                }
                //selected date with the current time of day, comparable with the current date
                String selected_date = year+"-"+month_str+"-"+date_str+" "+time_format;
                try{
                    Date selected = sdfo.parse(selected_date);
                    Date current = sdfo.parse(time);
                    // The two checks together mean strictly after now, so only future dates are
                    // rejected. Today and earlier dates go on to the time picker.
                    if(selected.compareTo(current) >= 0 && selected.compareTo(current)!=0){
                        showSnackbar("Please Select Current or Previous Date");
                    }else{
                        // Passes the padded month and day strings, so the final text keeps
                        // two-digit month and day.
                        timepicker(year, month_str, date_str, textView);
                    }
                }catch (ParseException parseException){
                    parseException.printStackTrace();
                    debugMode.ourInstance.printInLog(getContext(), "DatePicker Exception ", String.valueOf(parseException), "Warning");
                }
            }
        }, year, month, date);
        //displaying datepicker dialog
        datePickerDialog.show();
    }

    /**
     * Opens a 12-hour style time picker preset to the current hour and minute. It writes date plus
     * time into textView, which btn_report later reads as the from or till value.
     */
    public void timepicker(final int year, final String month, final String day, final TextView textView){
        Calendar calendar = Calendar.getInstance();
        int hour, minutes;
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minutes = calendar.get(Calendar.MINUTE);
        //timepicker dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), R.style.MyDatePickerDialogTheme, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                //concat date and time
                textView.setText(year+"-"+month+"-"+day+" "+hourOfDay+":"+minute);
            }
        }, hour, minutes, false);
        //show timepicker dialog
        timePickerDialog.show();
    }

    /**
     * Posts the date range to the chosen URL with the stored bearer token and hands the response
     * body to ObdIvrReportTask. The loading dialog is started here and stopped on every path:
     * response, error or exception.
     */
    private void ObdIvrReportApi(String from_date, String till_date) {
        try {
            customDialog.startLoading();
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
            final String api_token = sharedPreferences.getString("api_token", "");
            SharedPreferences shared = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
            final String button_click = shared.getString("button_clicked", "");
            // A Next or Previous click selects the page URL that the previous response stored.
            // Otherwise the base report URL is used.
            if (button_click.equals("previous")) {
                URL = shared.getString("prev_page_url", "");
            }else if(button_click.equals("next")){
                URL = shared.getString("next_page_url", "");
            }else {
                URL = "https://panel.example/api/obd_ivr_report";
            }
            SharedPreferences.Editor editor = shared.edit();
            // Clears the whole ReportDetails file after button_clicked is read. This removes the
            // page URLs, the click flag, dateSelect and any stored obd_ivr_id, so a later fresh
            // open defaults to date selection and the base URL.
            editor.clear();
            editor.commit();

            final String fromDate = from_date;
            final String tillDate = till_date;
            RequestQueue requestQueue = Volley.newRequestQueue(getContext());
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            ObdIvrReportTask(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    customDialog.stopLoading();
                    // The loading dialog is dismissed first, even if the fragment is already
                    // detached, because showSnackbar needs an attached context.
                    if (!isAdded()) return;
                    showSnackbar("Some Error Occurred!! Try again");
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("Authorization", "Bearer " + api_token);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("from_date", fromDate);
                    params.put("till_date", tillDate);
                    return params;
                }
            };
            // 90-second timeout with the default retry count and a backoff multiplier of 1, so
            // each retry keeps the same timeout.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(90000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1));
            requestQueue.add(stringRequest);
            // Each call builds its own queue, and the queue is stopped once its single request
            // finishes.
            requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        }catch (Exception e){
            e.printStackTrace();
            customDialog.stopLoading();
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(), "ObdIvr Report API Exception ", String.valueOf(e), "Log");
        }
    }

    private void ObdIvrReportTask(String response) {
        try{
            customDialog.stopLoading();
            // Nothing is touched if the fragment left the screen while the request was running.
            if (!isAdded()) return;
            jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            if(status.equals("success")){
                // The page object arrives as a nested "data" field that holds the rows array plus
                // the page URLs.
                String data = jsonObject.getString("data");
                JSONObject data_obj = new JSONObject(data);
                jsonArray = data_obj.getJSONArray("data");
                // isNull returns true for an index past the end, so an empty rows array goes to
                // the no-data branch.
                if(!jsonArray.isNull(0)){
                    obd_ivr_date_selection_layout.setVisibility(View.GONE);
                    try {
                        // A missing field in one row ends the loop. Rows added before it stay and
                        // are still shown.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            arrayList.add(new ObdIvrReportInfo(jsonObject.getString("id"),
                                    jsonObject.getString("call_type"),
                                    jsonObject.getString("created_at").replace("Z", " ").replace("T", " "),
                                    jsonObject.getString("status"), jsonObject.getString("total"),
                                    jsonObject.getString("answered"), jsonObject.getString("not_answered"),
                                    jsonObject.getString("dnd"), jsonObject.getString("invalid"),
                                    jsonObject.getString("campaign_name"), jsonObject.getString("name"),
                                    jsonObject.getString("schedulled_at").replace("Z", " ").replace("T", " "),
                                    jsonObject.getString("parallel_calls")));
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                        debugMode.ourInstance.printInLog(getContext(), "ObdIvr Report data Exception ", String.valueOf(e), "Error");
                    }
                    //get prev url for earlier page
                    String prev_page_url = data_obj.getString("prev_page_url");
                    if(!prev_page_url.equals("null")){
                        prev_btn.setVisibility(View.VISIBLE);
                        // Stored here so the next fragment instance can read it in ObdIvrReportApi
                        // after a Previous click.
                        SharedPreferences shared = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = shared.edit();
                        editor.putString("prev_page_url", prev_page_url);
                        editor.commit();
                    }
                    //get nxt url for next page
                    String next_page_url = data_obj.getString("next_page_url");
                    // Same rule for the last page: Next stays hidden and no URL is stored.
                    if(!next_page_url.equals("null")){
                        next_btn.setVisibility(View.VISIBLE);
                        SharedPreferences shared = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = shared.edit();
                        editor.putString("next_page_url", next_page_url);
                        editor.commit();
                    }
                    rv.setVisibility(View.VISIBLE);
                    rv.setHasFixedSize(true);
                    rv.setLayoutManager(new LinearLayoutManager(getContext()));
                    ObdIvrReportAdapter obdIvrReportAdapter = new ObdIvrReportAdapter(arrayList, getContext());
                    rv.setAdapter(obdIvrReportAdapter);
                    obdIvrReportAdapter.notifyDataSetChanged();
                    obdIvrReportAdapter.setOnItemClickListener(new ObdIvrReportAdapter.onRecylerViewItemClickListener() {
                        @Override
                        public void onItemClickListener(View view, int position) {
                            // The click position indexes the same list the adapter was built from.
                            String ivr_id = arrayList.get(position).getIvrId();
                            SharedPreferences shared = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = shared.edit();
                            // Written after ObdIvrReportApi already cleared the file, so the
                            // detail fragment can read this id.
                            editor.putString("obd_ivr_id", ivr_id);
                            editor.commit();
                            loadFragment(new ObdIvrDetailReportFragment());
                        }
                    });
                }else{
                    rv.setVisibility(View.GONE);
                    obd_ivr_date_selection_layout.setVisibility(View.GONE);
                    no_data_layout.setVisibility(View.VISIBLE);
                }
            }else if(status.equals("Unauthorized") || status.equals(" Unauthorized ")){
                // Both spellings of the status, with and without surrounding spaces, are handed to
                // the dashboard's unauthorized handling.
                new DashboardActivity().UnauthorizeTask(getContext());
            }else{
                // Any other status is shown as no data. The date selection layout keeps its
                // current visibility.
                rv.setVisibility(View.GONE);
                no_data_layout.setVisibility(View.VISIBLE);
            }
        }catch (JSONException e){
            e.printStackTrace();
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(), "ObdIvr Report OnPost Exception ", String.valueOf(e), "Error");
        }
    }

    public void showSnackbar(String message){
        // setDuration(5000) overrides LENGTH_LONG, so the bar stays for five seconds.
        Snackbar snackbar = Snackbar.make(view, ""+message, Snackbar.LENGTH_LONG).setDuration(5000);
        snackbar.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        snackbar.setBackgroundTint(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        snackbar.show();
    }

    /**
     * Replaces the fragment in R.id.framelayout and adds the change to the back stack, so Back
     * returns to the previous page or list.
     */
    public void loadFragment(Fragment fragment){
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.framelayout, fragment);
        fragmentTransaction.addToBackStack("DashboardActivity");
        fragmentTransaction.commit();
        debugMode.ourInstance.printInLog(getContext(), "Fragment", "Inside "+fragment, "Message");
    }
}
