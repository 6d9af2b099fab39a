/*
 * Shows a paged list of bulk SMS campaigns for a chosen date range, fetched with the user's bearer
 * token. onCreateView wires the date pickers and buttons. The report button, or an automatic call
 * when the "dateSelect" flag is "false", runs SmsReportApi, whose Volley response goes to
 * SmsReportTask to fill the RecyclerView. Paging and detail navigation pass state through the
 * "ReportDetails" preferences: next and previous store which link to follow, then load a fresh
 * instance of this fragment, which reads and clears those preferences before its request. Tapping
 * a row stores its id there and opens BulkSmsDetailReportFragment.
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
import com.calmeren.trooptracker_autodialer.Adapter.BulkSmsReportAdapter;
import com.calmeren.trooptracker_autodialer.Adapter.BulkSmsReportInfo;
import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.activity.DashboardActivity;
import com.calmeren.trooptracker_autodialer.model.CustomDialog;
import com.calmeren.trooptracker_autodialer.model.debugMode;
import com.google.android.material.snackbar.Snackbar;

import java.text.DateFormat;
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

public class BulkSmsReportFragment extends Fragment {
    LinearLayout no_data_layout,sms_date_selection_layout;
    RecyclerView rv;
    /**
     * Holds the "data" array of the latest success response and is replaced on each response.
     */
    private JSONArray jsonArray;
    String URL;
    /**
     * Reused for the whole response and then, inside the row loop, for each row object, so after
     * the loop it holds the last row.
     */
    JSONObject jsonObject;
    /**
     * Rows shown by the adapter; each response appends to it rather than replacing it, and a row's
     * index here is the position passed to the click listener.
     */
    ArrayList<BulkSmsReportInfo> arrayList;
    CustomDialog customDialog;
    Button btn_report;
    TextView prev_btn,next_btn,from_date,till_date;
    /**
     * Root of the inflated layout, kept as the anchor view that showSnackbar needs.
     */
    View view;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_bulk_sms_report, container, false);
        getActivity().setTitle("Bulk SMS Report");
        no_data_layout = view.findViewById(R.id.bulksms_report_no_data);
        from_date= view.findViewById(R.id.sms_from_date);
        till_date= view.findViewById(R.id.sms_till_date);
        sms_date_selection_layout = view.findViewById(R.id.sms_date_selection_layout);
        btn_report = view.findViewById(R.id.btn_sms_report);
        rv = view.findViewById(R.id.bulksms_report);
        arrayList = new ArrayList<BulkSmsReportInfo>();
        customDialog = new CustomDialog(getActivity());
        next_btn = view.findViewById(R.id.btn_next_bs_report);
        prev_btn = view.findViewById(R.id.btn_prev_bs_report);
        // The same "ReportDetails" file carries the paging flags written by the buttons below and
        // the page links stored by SmsReportTask.
        final SharedPreferences sharedpreferences = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);

        // A missing flag defaults to "true", so only a next or previous press, which writes
        // "false" before replacing this fragment, skips the date range and loads the stored page
        // at once with empty dates.
        if(sharedpreferences.getString("dateSelect", "true").equals("false")){
            sms_date_selection_layout.setVisibility(View.GONE);
            SmsReportApi("","");
        }
        next_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("button_clicked", "next");
                editor.putString("dateSelect", "false");
                // commit writes synchronously, so the replacing fragment's onCreateView already
                // sees both keys.
                editor.commit();

                // A new instance rather than a reload of this one, so its list starts empty and
                // holds only the requested page.
                loadFragment(new BulkSmsReportFragment());
            }
        });
        prev_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("button_clicked", "previous");
                editor.putString("dateSelect", "false");
                editor.commit();
                loadFragment(new BulkSmsReportFragment());
            }
        });
        from_date.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                date(from_date);
            }
        });
        till_date.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                date(till_date);
            }
        });
        btn_report.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The texts are sent exactly as date() and timepicker() wrote them, or as the
                // layout left them if no date was picked.
                String from = from_date.getText().toString();
                String till = till_date.getText().toString();

                SmsReportApi(from,till);
            }
        });
        return view;
    }

    /**
     * Opens a date picker on today and, when a day no later than today is chosen, chains to
     * timepicker to finish filling dateText.
     */
    public void date(final TextView dateText){
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR); // current year
        int mMonth = c.get(Calendar.MONTH); // current month
        int mDay = c.get(Calendar.DAY_OF_MONTH); // current day
        Calendar calander = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Both strings are taken when the picker opens: the full current timestamp, and the
        // current time of day that gives the chosen day a time for the comparison.
        final String timeinnewformat = simpleDateFormat.format(Calendar.getInstance().getTime());
        DateFormat timesdf = new SimpleDateFormat("HH:mm:ss");
        final String timeFormat = timesdf.format(Calendar.getInstance().getTime());

        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), R.style.MyDatePickerDialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                String temMonth,day;
                // monthOfYear is zero-based, so it is shifted by one and zero-padded: monthOfYear
                // 2 gives "03", and dayOfMonth 7 gives "07", matching the yyyy-MM-dd pattern.
                if((monthOfYear+1) < 10){
                    temMonth ="0"+(monthOfYear+1);
                }else{
                    temMonth = (monthOfYear+1)+"";
                }
                if(dayOfMonth < 10){
                    day ="0"+dayOfMonth;
                }else{
                    day = dayOfMonth+"";
                }
                // The chosen day with the current time of day: picking today gives the same
                // timestamp as timeinnewformat and passes, while any later day compares greater
                // and is refused.
                String selectedDate =  year+"-"+temMonth+"-"+day+" "+timeFormat;
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date selected = sdf.parse(selectedDate);
                    Date current = sdf.parse(timeinnewformat);

                    // Only the day is checked against the opening moment; the time picked next is
                    // not compared with now.
                    if(selected.compareTo(current) < 0 || selected.compareTo(current) == 0 ) {
                        timepicker(year, temMonth, day, dateText);
                    }else{
                        showSnackbar("Please Select Current or Previous Date");
                    }
                } catch (ParseException e) {
                    // On a parse failure the error is logged and dateText is left unchanged.
                    e.printStackTrace();
                    debugMode.ourInstance.printInLog(getContext(),"DatePicker Exception ",String.valueOf(e),"Warning");
                }

            }
        }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    /**
     * Opens a time picker on the current hour and minute with a 12-hour display; the callback
     * still receives hourOfDay in the range 0 to 23.
     */
    public void timepicker(int year ,String temMonth,String day,final TextView dateText){
        final Calendar c = Calendar.getInstance();
        int mhour = c.get(Calendar.HOUR_OF_DAY); // current hour
        int minutes = c.get(Calendar.MINUTE); // current minute
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(),R.style.MyDatePickerDialogTheme, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Writes the date part, then hour and minute as plain integers, so hour 21 and
                // minute 5 give "21:5".
                dateText.setText(year+"-"+temMonth+"-"+day+" "+hourOfDay+":"+minute);


            }
        },mhour,minutes,false);
        timePickerDialog.show();
    }

    /**
     * Posts the report request; from_date and till_date are empty when paging, and the stored page
     * link then selects the page.
     */
    private void SmsReportApi(final String from_date, final String till_date){
        try {
            customDialog.startLoading();
            SharedPreferences userPreferences = getContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
            final String api_token = userPreferences.getString("api_token", "");

            final SharedPreferences sharedpreferences = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
            // Set only by the next and previous buttons; any other value, including the empty
            // default, uses the base report endpoint.
            final String button_clicked = sharedpreferences.getString("button_clicked", "");
            if(button_clicked.equals("previous")){
                URL=sharedpreferences.getString("prev_page_url", "");
            }else if(button_clicked.equals("next")){
                URL=sharedpreferences.getString("next_page_url", "");
            }else{
                URL = "https://reports.example/api/sms_report";
            }

            // Clearing after the link is read removes every key in this file, including dateSelect
            // and the old links. A later open therefore shows date selection again, and
            // SmsReportTask stores only the current response's links.
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.clear();
            editor.commit();
            // A new queue per request; the finished listener added below stops it once this one
            // request completes.
            RequestQueue MyRequestQueue = Volley.newRequestQueue(getContext());
            StringRequest MyStringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                public void onResponse(String response) {
                    SmsReportTask(response);
                }
            }, new Response.ErrorListener() { //Create an error listener to handle errors appropriately.
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The loader is dismissed before the isAdded check so it closes even if the
                    // fragment has left the screen; the snackbar needs an attached view and
                    // context, hence the check.
                    customDialog.stopLoading();
                    if (!isAdded()) return;
                    showSnackbar("Some Error Occurred!! Try again");

                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    // Token from the "UserData" preferences; with the empty default the header is
                    // just "Bearer ".
                    params.put("Authorization", "Bearer "+api_token);
                    return params;
                }
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("from_date",from_date);
                    params.put("till_date",till_date);
                    return params;
                }
            };
            // 90-second timeout, at most one retry, backoff multiplier 1.
            MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(90000, 1, 1f));
            MyRequestQueue.add(MyStringRequest);
            MyRequestQueue.addRequestFinishedListener(finished -> MyRequestQueue.stop());
        } catch (Exception e) {
            // Any exception while building or queuing the request closes the loader so the screen
            // is not left blocked.
            e.printStackTrace();
            customDialog.stopLoading();
            showSnackbar("Some Error Occurred!! Try again");

            debugMode.ourInstance.printInLog(getContext(),"SMS Report API Exception ",String.valueOf(e),"Log");
        }

    }
    /**
     * Parses a response of the form status plus data holding a data array, prev_page_url and
     * next_page_url, then fills the list, the paging buttons and the stored page links.
     */
    private void SmsReportTask(String response){
        try{
            // Same order as the error listener: dismiss first, then stop if the fragment is no
            // longer attached.
            customDialog.stopLoading();
            if (!isAdded()) return;
            jsonObject = new JSONObject(response);
            String status=jsonObject.getString("status");
            if(status.equals("success")){
                // getString returns the value as JSON text whether the server sends an object or a
                // string, and it is then parsed again as an object.
                String data=jsonObject.getString("data");
                JSONObject data_obj = new JSONObject(data);
                jsonArray=data_obj.getJSONArray("data");
                // isNull(0) is true for an empty array as well as for a null first element; both
                // go to the no-data layout.
                if(!jsonArray.isNull(0)) {
                    sms_date_selection_layout.setVisibility(View.GONE);
                    try {
                        // If a row lacks a key, getString throws; the rows before it stay in the
                        // list, and the paging and adapter steps below still run.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            // schedule_time has its T and Z replaced by spaces, so an ISO
                            // timestamp shows as date, space, time and a trailing space.
                            arrayList.add(new BulkSmsReportInfo(jsonObject.getString("id"), jsonObject.getString("campaign_name"), jsonObject.getString("campaign_type"),jsonObject.getString("count"), jsonObject.getString("schedule_time").replace("Z", " ").replace("T", " "), jsonObject.getString("status"),jsonObject.getString("delivered"), jsonObject.getString("failed"), jsonObject.getString("invalid"), jsonObject.getString("dnd"),jsonObject.getString("message_credits")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        debugMode.ourInstance.printInLog(getContext(), "Bulk SMS Report data Exception ", String.valueOf(e), "Error");
                    }

                    // getString returns a JSON null as the text "null", which marks a missing
                    // page; in that case the button keeps its layout visibility and no link is
                    // stored.
                    String prev=data_obj.getString("prev_page_url");

                    if(!prev.equals("null")){
                        prev_btn.setVisibility(View.VISIBLE);
                        SharedPreferences sharedpreferences = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("prev_page_url", prev);
                        editor.commit();
                    }
                    String next=data_obj.getString("next_page_url");

                    if(!next.equals("null")){
                        next_btn.setVisibility(View.VISIBLE);
                        SharedPreferences sharedpreferences = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("next_page_url", next);
                        editor.commit();
                    }
                    rv.setVisibility(View.VISIBLE);
                    rv.setHasFixedSize(true);
                    rv.setLayoutManager(new LinearLayoutManager(getContext()));

                    // A new adapter over the accumulated list on every response.
                    BulkSmsReportAdapter adapter = new BulkSmsReportAdapter(arrayList,getContext());
                    rv.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                    adapter.setOnItemClickListener(new BulkSmsReportAdapter.onRecylerViewItemClickListener() {
                        @Override
                        public void onItemClickListener(View view, int position) {
                            // position indexes arrayList, the same list the adapter was built on.
                            String bulkSmsId = arrayList.get(position).getBulkSmsId();
                            SharedPreferences sharedpreferences = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            // Written after SmsReportApi cleared the file, so the id is still
                            // there for BulkSmsDetailReportFragment to read.
                            editor.putString("sms_report_id", bulkSmsId);
                            editor.commit();
                            loadFragment(new BulkSmsDetailReportFragment());
                        }
                    });
                }else{
                    rv.setVisibility(View.GONE);
                    sms_date_selection_layout.setVisibility(View.GONE);
                    no_data_layout.setVisibility(View.VISIBLE);

                }
            }else if(status.equals("Unauthorized") || status.equals(" Unauthorized ")) {
                new DashboardActivity().UnauthorizeTask(getContext());
            }else {
                // Any other status shows the no-data layout but leaves the date selection visible,
                // so another range can be tried.
                rv.setVisibility(View.GONE);
                no_data_layout.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(),"Bulk SMS Report OnPost Exception ",String.valueOf(e),"Error");
        }
    }

    public void showSnackbar(String mesage) {
        // setDuration overrides LENGTH_LONG, so the bar shows for 5 seconds; it relies on view
        // having been set in onCreateView.
        final Snackbar snackbar = Snackbar.make(view, ""+mesage, Snackbar.LENGTH_LONG).setDuration(5000);
        snackbar.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        snackbar.setBackgroundTint(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        snackbar.show();
    }

    /**
     * Swaps the given fragment into the activity's framelayout container and adds the swap to the
     * back stack, so Back returns to this screen.
     */
    public void  loadFragment(Fragment fragment){
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.framelayout, fragment);
        transaction.addToBackStack("DashboardActivity");
        transaction.commit();

        debugMode.ourInstance.printInLog(getContext(),"Fragment","Inside "+fragment,"Message");

    }
}
