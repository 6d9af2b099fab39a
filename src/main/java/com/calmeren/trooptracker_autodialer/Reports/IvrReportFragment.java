/*
 * Shows a paged IVR call report: the user picks a from and till date-time, a form POST fetches
 * matching rows, and these are listed with an action to open each row's recording. Paging works by
 * swapping in a fresh instance of this fragment rather than reloading in place. The
 * "ReportDetails" preferences carry state between instances: the paging buttons write which page
 * to load and switch off date selection, IvrReportApi reads that choice and then clears the store,
 * and IvrReportTask writes back the new previous and next page URLs from the response.
 */
package com.calmeren.trooptracker_autodialer.Reports;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import com.calmeren.trooptracker_autodialer.Adapter.IvrReportAdapter;
import com.calmeren.trooptracker_autodialer.Adapter.IvrReportInfo;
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

public class IvrReportFragment extends Fragment {

    /**
     * from_date and till_date show the picked values as text, and btn_report reads that text back
     * as the request parameters.
     */
    TextView from_date,till_date,prev_btn,next_btn;
    View view;
    Button btn_report;
    LinearLayout no_data_layout,ivr_date_selection_layout;
    RecyclerView rv;
    /**
     * Rows built from the response; a fresh list per instance, so each page starts empty.
     */
    ArrayList<IvrReportInfo> arrayList;
    private JSONArray jsonArray;
    /**
     * Reused both for the whole response and for each row while parsing, so after IvrReportTask it
     * holds the last row parsed.
     */
    JSONObject jsonObject;
    CustomDialog customDialog;
    /**
     * Endpoint of the latest request, chosen in IvrReportApi from the page stored in preferences
     * or the base report address.
     */
    String URL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view =  inflater.inflate(R.layout.fragment_ivr_report, container, false);

        getActivity().setTitle("IVR Report");

        customDialog = new CustomDialog(getActivity());
        no_data_layout = view.findViewById(R.id.ivr_report_no_data);
        from_date = view.findViewById(R.id.ivr_from_date);
        till_date = view.findViewById(R.id.ivr_till_date);
        btn_report = view.findViewById(R.id.btn_ivr_report);
        ivr_date_selection_layout = view.findViewById(R.id.ivr_date_selection_layout);
        rv = view.findViewById(R.id.ivr_report);

        arrayList = new ArrayList<>();
        next_btn = view.findViewById(R.id.btn_next_ivr_report);
        prev_btn = view.findViewById(R.id.btn_prev_ivr_report);

        // "dateSelect" defaults to "true", so a first visit shows the date pickers; it is "false"
        // only right after a paging button, and then the page is fetched at once with empty dates.
        final SharedPreferences sharedPreferences = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
        if (sharedPreferences.getString("dateSelect", "true").equals("false")){
            ivr_date_selection_layout.setVisibility(View.GONE);
            IvrReportApi("","");
        }

        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses commit rather than apply so both keys are written before the new instance
                // reads them in its onCreateView.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("button_clicked","next");
                editor.putString("dateSelect","false");
                editor.commit();
                // The new instance sees dateSelect false and button_clicked "next", so it loads
                // the stored next_page_url at once.
                loadFragment(new IvrReportFragment());
            }
        });

        prev_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("button_clicked","previous");
                editor.putString("dateSelect","false");
                editor.commit();
                // Same hand-off as the next button, but IvrReportApi will pick prev_page_url.
                loadFragment(new IvrReportFragment());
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
                // Sends whatever text the fields show, which is the picker output in the form
                // year-MM-dd H:m once both pickers have run.
                String from_date_time = from_date.getText().toString();
                String till_date_time = till_date.getText().toString();
                IvrReportApi(from_date_time,till_date_time);

            }

        });

        return view;
    }

    /**
     * Opens a date picker preset to today, rejects a chosen day later than today, and chains into
     * timepicker for accepted days, which finally writes into textView.
     */
    public void date(final TextView textView){

        int year;
        int month;
        int day;

        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        // Unused here; the comparison below works on the formatted strings instead.
        Date cal = Calendar.getInstance().getTime();
        @SuppressLint("SimpleDateFormat")
        final SimpleDateFormat simpleDateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentdateTime = simpleDateFormat.format(Calendar.getInstance().getTime());
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm:ss");
        // The current time of day, taken once when the dialog opens, is appended to the selected
        // date so that both compared values carry the same clock time and only the calendar day
        // decides.
        final String timeFormat = simpleTimeFormat.format(Calendar.getInstance().getTime());

        DatePickerDialog datePickerDialog =new DatePickerDialog(getContext(), R.style.MyDatePickerDialogTheme,new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                // DatePicker months are zero-based, so a picked March arrives as 2 and becomes 3,
                // later padded to "03".
                month = month + 1;
                String month_str;
                String day_str;
                if (month<10){
                    month_str = "0"+String.valueOf(month);
                }else{
                    month_str = String.valueOf(month);
                }
                if (dayOfMonth<10){
                    day_str = "0"+String.valueOf(dayOfMonth);
                }else{
                    day_str = String.valueOf(dayOfMonth);
                }
                // For month 3 and day 7 this builds year-03-07 followed by the captured HH:mm:ss,
                // matching simpleDateFormat so it can be parsed back.
                String dateTime =  year + "-" + month_str + "-" + day_str + " " + timeFormat;

                try {
                    Date selected = simpleDateFormat.parse(dateTime);
                    // Parsed from the same captured instant as timeFormat, so a day equal to today
                    // compares as exactly 0.
                    Date current = simpleDateFormat.parse(currentdateTime);

                    // Only today or earlier dates are accepted
                    if (selected.compareTo(current) >= 0 && selected.compareTo(current) != 0) {
                        showSnackbar("Please Select Current or Previous Date");
                    }
                    else {
                        timepicker(year, month_str, day_str, textView);
                    }
                } catch (ParseException e) {
                    // A parse failure only logs; no picker follows and the field keeps its old
                    // text.
                    e.printStackTrace();
                    debugMode.ourInstance.printInLog(getContext(), "DatePicker Exception ", String.valueOf(e), "Warning");
                }
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    //*****************************************************TimePicker**************************************************
    public void timepicker(final int year, final String month_str, final String day_str, final TextView textView){
        int hour;
        int min;
        Calendar calendar = Calendar.getInstance();

        hour = calendar.get(Calendar.HOUR_OF_DAY);
        min = calendar.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog;
        timePickerDialog =new TimePickerDialog(getContext(), R.style.MyDatePickerDialogTheme,new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hour, int min) {
                // Hour and minute are not zero-padded, so 9:05 is shown as "9:5"; the hour comes
                // in 0–23 form even though the dialog is set to 12-hour display.
                textView.setText(year + "-" + month_str+"-"+ day_str+" "+ hour + ":"+ min );
            }
        }, hour, min, false);
        timePickerDialog.show();
    }



    //**************************************Ivr Report Api ****************************************************
    private void IvrReportApi(final String from_date, final String till_date) {

        try {
            // The loading dialog is stopped on every path: in IvrReportTask, in the error
            // listener, or in the catch below.
            customDialog.startLoading();
            SharedPreferences preferences;
            preferences = getContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
            final String api_token = preferences.getString("api_token", "");
            final SharedPreferences sharedPreferences = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
            String button_clicked=sharedPreferences.getString("button_clicked","");
            // An empty button_clicked, the default after a clear, falls to the base report address
            // with the given dates.
            if (button_clicked.equals("previous")){
                URL = sharedPreferences.getString("prev_page_url","");
            }else if (button_clicked.equals("next")){
                URL = sharedPreferences.getString("next_page_url","");
            }else {
                URL = "https://panel.example/api/ivr_report";
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Clears every ReportDetails key, including dateSelect, so leaving and returning shows
            // the date pickers again. The clear is committed now, before the response arrives, so
            // the page URLs stored by IvrReportTask afterwards survive it.
            editor.clear();
            editor.commit();
            // A new queue per call; the finished listener below stops it once this single request
            // ends.
            RequestQueue requestQueue = Volley.newRequestQueue(getContext());

            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            IvrReportTask(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    customDialog.stopLoading();
                    if (!isAdded()) return;
                    showSnackbar("Some Error Occurred!! Try again");
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    // Token comes from "UserData"; an empty default still sends the header as
                    // "Bearer " with nothing after it.
                    headers.put("Authorization",  "Bearer " + api_token);
                    return headers;
                }
                protected Map<String, String> getParams() {
                    Map<String, String> MyData = new HashMap<String, String>();
                    // On paging calls both dates are empty strings.
                    MyData.put("from_date", from_date);
                    MyData.put("till_date", till_date);
                    return MyData;
                }
            };

            // A 90000 ms timeout per attempt, with Volley's default retry count and backoff
            // multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    90000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            requestQueue.add(stringRequest);
            requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        } catch (Exception e) {
            e.printStackTrace();
            customDialog.stopLoading();
            showSnackbar("Some Error Occurred!!");
            debugMode.ourInstance.printInLog(getContext(), "Ivr API Exception ", String.valueOf(e), "Log");
        }
    }

    /**
     * Parses the report JSON, fills the list and shows it, sets up the paging buttons, or switches
     * to the no-data or unauthorized path by status.
     */
    private void IvrReportTask(String response) {
        try {
            customDialog.stopLoading();
            // The response can arrive after the user has navigated away; returning here avoids
            // touching views or a null context.
            if (!isAdded()) return;

            jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");

            if (status.equals("success")) {
                String data = jsonObject.getString("data");
                // "data" is read as a string and parsed again as an object, which holds the rows
                // and the page links.
                JSONObject data_obj = new JSONObject(data);

                String prev_page_url;
                String next_page_url;

                jsonArray = data_obj.getJSONArray("data");
                // isNull(0) is true for an empty array as well as for a null first entry, so an
                // empty page goes to the no-data branch.
                if(!jsonArray.isNull(0)) {
                    ivr_date_selection_layout.setVisibility(View.GONE);

                    try {

                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            // Date-times have their "T" and "Z" replaced by spaces, so a time part
                            // like T10:15:00Z becomes " 10:15:00 " with a trailing space.
                            arrayList.add(new IvrReportInfo(jsonObject.getString("id"), jsonObject.getString("exact_src"),jsonObject.getString("created_at").replace("Z"," ").replace("T"," "),jsonObject.getString("dial_status"),jsonObject.getString("call_time").replace("Z"," ").replace("T"," "),jsonObject.getString("name"), jsonObject.getString("extension"), jsonObject.getString("credits"), jsonObject.getString("number"), jsonObject.getString("circle"), jsonObject.getString("operator"),jsonObject.getString("uniqueid")));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        debugMode.ourInstance.printInLog(getContext(), "Ivr Report data Exception ", String.valueOf(e), "Error");
                    }

                    prev_page_url = data_obj.getString("prev_page_url");
                    // org.json returns JSON null as the text "null" through getString, so that
                    // string marks the absence of a page.
                    if (!prev_page_url.equals("null")){
                        prev_btn.setVisibility(View.VISIBLE);
                        // Stored for the next instance's IvrReportApi; the button itself only
                        // reloads the fragment.
                        SharedPreferences.Editor editor = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE).edit();
                        editor.putString("prev_page_url",prev_page_url);
                        editor.commit();
                    }

                    next_page_url = data_obj.getString("next_page_url");
                    if (!next_page_url.equals("null")){
                        next_btn.setVisibility(View.VISIBLE);
                        SharedPreferences.Editor editor = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE).edit();
                        editor.putString("next_page_url",next_page_url);
                        editor.commit();
                    }

                    rv.setVisibility(View.VISIBLE);
                    rv.setHasFixedSize(true);
                    rv.setLayoutManager(new LinearLayoutManager(getContext()));
                    IvrReportAdapter ivrReportAdapter = new IvrReportAdapter(arrayList,getContext());
                    rv.setAdapter(ivrReportAdapter);
                    // The adapter is new and set just above, so this call has nothing extra to
                    // refresh.
                    ivrReportAdapter.notifyDataSetChanged();

                    ivrReportAdapter.setOnItemClickListener(new IvrReportAdapter.onRecylerViewItemClickListener() {
                        @Override
                        public void onItemClickListener(View view, int position) {
                            // The recording address is a fixed storage prefix plus the row's
                            // getRecording value and ".wav", opened through ACTION_VIEW by
                            // whatever app handles it.
                            String url = "https://s3.ap-south-1.amazonaws.com/example-recordings/"+arrayList.get(position).getRecording()+".wav";
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    });
                }
                else {
                    rv.setVisibility(View.GONE);
                    ivr_date_selection_layout.setVisibility(View.GONE);
                    no_data_layout.setVisibility(View.VISIBLE);
                }
            }
            else if(status.equals("Unauthorized") || status.equals(" Unauthorized ")) {
                // Hands the context to the dashboard activity's UnauthorizeTask.
                new DashboardActivity().UnauthorizeTask(getContext());
            }
            else{
                // Any other status hides the list, but leaves the date selection visible so the
                // user can try other dates.
                rv.setVisibility(View.GONE);
                no_data_layout.setVisibility(View.VISIBLE);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            // Shown for malformed JSON or a missing status, data or page-link key.
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(), "Ivr Report OnPost Exception ", String.valueOf(e), "Error");
        }

    }

//****************************************Load Fragment***********************************************************
    public void loadFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.framelayout,fragment);
        fragmentTransaction.addToBackStack("DashboardActivity");
        fragmentTransaction.commit();
        debugMode.ourInstance.printInLog(getContext(), "Fragment","Inside "+fragment,"Message");
    }

//****************************************Snackbar****************************************************************
    public void showSnackbar(String text) {
        // ""+text shows "null" for a null argument; setDuration(5000) overrides LENGTH_LONG with
        // five seconds.
        Snackbar snack = Snackbar.make(view, ""+text, Snackbar.LENGTH_LONG).setDuration(5000);
        snack.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        snack.setBackgroundTint(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        snack.show();
    }
}
