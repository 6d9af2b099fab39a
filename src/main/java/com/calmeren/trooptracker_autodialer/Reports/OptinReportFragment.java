/*
 * Shows a paged opt-in report: the user picks a from and till date-time, the fragment POSTs them
 * with a bearer token, and it fills a RecyclerView with id, number and time rows. Paging goes
 * through the "ReportDetails" preferences: the server's previous and next page URLs are stored
 * there, a button writes a direction flag, and the fragment replaces itself with a fresh instance.
 * That instance reads the flag in onCreateView, hides the date selection and requests the stored
 * URL with empty dates. OptinReportApi clears those preferences before each request, and
 * OptinReportTask then switches between the list, the no-data layout and the unauthorized handler.
 */
package com.calmeren.trooptracker_autodialer.Reports;

import static android.content.Context.MODE_PRIVATE;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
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
import com.calmeren.trooptracker_autodialer.Adapter.OptinReportAdapter;
import com.calmeren.trooptracker_autodialer.Adapter.OptinReportInfo;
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

public class OptinReportFragment extends Fragment {
    View view;
    TextView from_date,till_date,next_btn,prev_btn;
    Button btn_report;
    LinearLayout optin_date_selection_layout,no_data_layout;
    /**
     * Endpoint picked by OptinReportApi from the stored button_clicked value.
     */
    String URL;
    RecyclerView rv;
    /**
     * Created anew in each onCreateView and only appended to, so one instance shows the rows of
     * one response.
     */
    ArrayList<OptinReportInfo> arrayList;
    private JSONArray jsonArray;
    /**
     * Reused: it first holds the whole response, then each row inside the loop.
     */
    JSONObject jsonObject;
    CustomDialog customDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view =  inflater.inflate(R.layout.fragment_optin_report, container, false);
        getActivity().setTitle("Optin Report");

        customDialog = new CustomDialog(getActivity());
        optin_date_selection_layout = view.findViewById(R.id.optin_date_selection_layout);
        no_data_layout = view.findViewById(R.id.optin_report_no_data);
        from_date = view.findViewById(R.id.optin_from_date);
        till_date = view.findViewById(R.id.optin_till_date);
        btn_report = view.findViewById(R.id.btn_optin_report);
        rv = view.findViewById(R.id.optin_report);
        arrayList = new ArrayList<OptinReportInfo>();
        next_btn = view.findViewById(R.id.btn_next_optin_report);
        prev_btn = view.findViewById(R.id.btn_prev_optin_report);
        // Reopened through next/previous: load the stored page without date selection
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("ReportDetails",MODE_PRIVATE);
        // Defaults to "true", so a first open, or one after the preferences were cleared, shows
        // the date selection and waits for the report button.
        String dateSelection = sharedPreferences.getString("dateSelect","true");
        if(dateSelection.equals("false")){
            optin_date_selection_layout.setVisibility(View.GONE);
            // Empty dates; OptinReportApi takes the URL from the stored direction instead.
            OptinReportApi("","");
        }
        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously before the new instance is loaded, so its
                // onCreateView reads dateSelect "false" and button_clicked "next".
                SharedPreferences.Editor edit = getContext().getSharedPreferences("ReportDetails", MODE_PRIVATE).edit();
                edit.putString("button_clicked","next");
                edit.putString("dateSelect","false");
                edit.commit();
                loadFragment(new OptinReportFragment());

            }
        });

        prev_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor edit = getContext().getSharedPreferences("ReportDetails", MODE_PRIVATE).edit();
                edit.putString("button_clicked","previous");
                edit.putString("dateSelect","false");
                edit.commit();
                // The new instance replaces this one and goes on the back stack, so back returns
                // to the page shown before.
                loadFragment(new OptinReportFragment());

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
                // These texts are whatever timepicker wrote, or the layout's initial text if no
                // date was picked.
                String from = from_date.getText().toString();
                String till = till_date.getText().toString();
                OptinReportApi(from,till);
            }
        });

        return view;
    }

    /**
     * Opens a date picker set to today and hands an accepted date on to timepicker, which writes
     * the result into the given TextView.
     */
    public void date(TextView date){
        DatePickerDialog datePickerDialog ;
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        c.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Both strings come from the current clock, and selectedDate reuses time_format, so a pick
        // is compared as that day at the current time of day.
        final String currentDate = sdf.format(Calendar.getInstance().getTime());

        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
        final String time_format = time.format(Calendar.getInstance().getTime());


        datePickerDialog = new DatePickerDialog(getContext(),R.style.MyDatePickerDialogTheme,
                new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                    {
                        // monthOfYear is zero-based, so one is added, and both parts are padded to
                        // two digits, e.g. month index 2 and day 5 give "03" and "05".
                        String pickedMonth = String.valueOf(monthOfYear+1);
                        String pickedDay = String.valueOf(dayOfMonth);
                        if ((monthOfYear+1) < 10)
                            pickedMonth = "0"+(monthOfYear+1);

                        if (dayOfMonth < 10)
                            pickedDay = "0"+ dayOfMonth;

                        String selectedDate = year+"-"+pickedMonth+"-"+pickedDay+" "+time_format;


                        try {
                            Date selected = sdf.parse(selectedDate);
                            Date current = sdf.parse(currentDate);

                            // Accepts today or any earlier day: picking today yields the same
                            // string as currentDate and compares equal, while any later day is
                            // rejected.
                            if (selected.compareTo(current) < 0 || selected.compareTo(current) ==0) {
                                timepicker(year,pickedMonth,pickedDay,date);
                            } else {
                                showSnackbar("Please Select Current or Previous Date");
                            }
                        } catch (ParseException e) {
                            // A parse failure is only logged, and the TextView keeps its text.
                            e.printStackTrace();
                            debugMode.ourInstance.printInLog(getContext(),"DatePicker Exception ",String.valueOf(e),"Warning");

                        }

                    }
                }, year, month, day);
        datePickerDialog.show();

    }



    /**
     * Opens a time picker at the current hour and minute in 12-hour display and writes the
     * combined date-time text; the chosen time is not checked against now.
     */
    public void timepicker(int year, String pickedMonth, String pickedDay,TextView date){
        TimePickerDialog timePickerDialog;
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        timePickerDialog = new TimePickerDialog(getContext(),R.style.MyDatePickerDialogTheme,
                new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minutes)
                    {

                        // Hour and minute are not padded, e.g. 14 and 7 give a text ending in
                        // "14:7".
                        date.setText(year + "-"+ pickedMonth + "-"+pickedDay+ " "+hourOfDay+":"+minutes);

                    }
                }, hour, minute, false);

        timePickerDialog.show();

    }

    private void OptinReportApi(String from_date, String till_date) {
        try {
            customDialog.startLoading();
            SharedPreferences userPreferences = getContext().getSharedPreferences("UserData",MODE_PRIVATE);
            final String api_token = userPreferences.getString("api_token","");
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("ReportDetails",MODE_PRIVATE);
            // Empty on a first open because nothing has been stored yet, which selects the base
            // endpoint.
            String button_clicked = sharedPreferences.getString("button_clicked","");
            if(button_clicked.equals("previous")){
                URL  = sharedPreferences.getString("prev_page_url","");
            }else if(button_clicked.equals("next")){
                URL  = sharedPreferences.getString("next_page_url","");
            }else{
                URL = "https://panel.dialer-service.example/api/optin_report";
            }
            SharedPreferences.Editor  editor = sharedPreferences.edit();
            // Wipes button_clicked, dateSelect and both page URLs, so the next fresh open shows
            // the date selection again and only the links written by this response remain.
            editor .clear();
            editor.commit();
            // A new queue per request; the finished listener below stops it once this request
            // completes.
            RequestQueue requestQueue = Volley.newRequestQueue(getContext());
            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    OptinReportTask(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    customDialog.stopLoading();
                    // The loading dialog is stopped before this check so it closes even when the
                    // fragment has detached; the snackbar needs the fragment's view.
                    if (!isAdded()) return;
                    showSnackbar("Some Error Occurred!! Try again");
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    params.put("Authorization", "Bearer "+api_token);
                    return params;
                }

                @Override
                protected Map<String, String> getParams() {
                    // Sent as the form body; on paging requests both are empty strings.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("from_date", from_date);
                    params.put("till_date", till_date);
                    return params;
                }
            };
            // 90-second timeout, one retry, and a backoff multiplier of 1.0 so the retry keeps the
            // same timeout.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    90000, 1,
                    1.0f));
            requestQueue.add(stringRequest);
            requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        } catch (Exception e) {
            e.printStackTrace();
            customDialog.stopLoading();
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(),"Optin API Exception ",String.valueOf(e),"Log");
        }
    }

    private void OptinReportTask(String response) {
        try {
            customDialog.stopLoading();
            // Loading stops first so a detached fragment does not leave the dialog open.
            if (!isAdded()) return;
            jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            if(status.equals("success")){
                // "data" is a page object holding its own "data" row array plus prev_page_url and
                // next_page_url.
                String data = jsonObject.getString("data");
                JSONObject data_obj = new JSONObject(data);
                jsonArray = data_obj.getJSONArray("data");
                // isNull(0) is also true for an empty array, so an empty page goes to the no-data
                // branch.
                if(!jsonArray.isNull(0)) {
                    optin_date_selection_layout.setVisibility(View.GONE);

                    // A malformed row ends the loop, but the rows added before it are still shown.
                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            //id,number,time
                            arrayList.add(new OptinReportInfo(
                                    jsonObject.getString("id"),
                                    jsonObject.getString("number"),
                                    jsonObject.getString("time").replace("Z"," ").replace("T"," ")
                            ));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        debugMode.ourInstance.printInLog(getContext(), "Optin Report data Exception ", String.valueOf(e), "Error");
                    }


                    String prev_url = data_obj.getString("prev_page_url");
                    // A JSON null comes back from getString as the text "null", so a button
                    // appears, and its URL is stored for the next instance, only when the server
                    // gave a real link.
                    if(!prev_url.equals("null")){
                        prev_btn.setVisibility(View.VISIBLE);
                        SharedPreferences.Editor  editor = getContext().getSharedPreferences("ReportDetails",MODE_PRIVATE).edit();
                        editor.putString("prev_page_url",prev_url);
                        editor.commit();
                    }

                    String next_url = data_obj.getString("next_page_url");
                    if(!next_url.equals("null")){
                        next_btn.setVisibility(View.VISIBLE);
                        SharedPreferences.Editor  editor = getContext().getSharedPreferences("ReportDetails",MODE_PRIVATE).edit();
                        editor .putString("next_page_url",next_url);
                        editor.commit();
                    }


                    rv.setVisibility(View.VISIBLE);
                    rv.setHasFixedSize(true);
                    rv.setLayoutManager(new LinearLayoutManager(getContext()));
                    // A new adapter is built on each successful response over the rows gathered so
                    // far.
                    OptinReportAdapter adapter = new OptinReportAdapter(arrayList, getContext());
                    rv.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }else{
                    rv.setVisibility(View.GONE);
                    optin_date_selection_layout.setVisibility(View.GONE);

                    no_data_layout.setVisibility(View.VISIBLE);
                }

            }else if(status.equals("Unauthorized") || status.equals(" Unauthorized ")){
                new DashboardActivity().UnauthorizeTask(getContext());
            }else{
                // Any other status shows the no-data layout but leaves the date selection visible,
                // so a new range can be tried.
                rv.setVisibility(View.GONE);
                no_data_layout.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
            // Also reached when a required key such as "status" or "data" is missing, since
            // getString and getJSONArray throw.
            e.printStackTrace();
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(),"Optin Report OnPost Exception ",String.valueOf(e),"Error");
        }

    }

    /**
     * Swaps the given fragment into the activity's framelayout container and adds the transaction
     * to the back stack.
     */
    public void loadFragment(Fragment fragment){
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.framelayout, fragment);
        fragmentTransaction.addToBackStack("DashboardActivity");
        fragmentTransaction.commit();
        debugMode.ourInstance.printInLog(getContext(),"Fragment","Inside "+fragment,"Message");
    }

    public void showSnackbar(String message) {
        // setDuration(5000) overrides LENGTH_LONG, and the snackbar anchors on the inflated root,
        // so it can only be shown after onCreateView has run.
        Snackbar snackbar = Snackbar.make(view, ""+message, Snackbar.LENGTH_LONG).setDuration(5000);
        snackbar.setTextColor(ContextCompat.getColor(getContext(),R.color.colorPrimaryDark));
        snackbar.setBackgroundTint(ContextCompat.getColor(getContext(),R.color.colorPrimary));
        snackbar.show();
    }
}
