/*
 * Shows a paged report of missed calls fetched from the backend. On first entry the user picks a
 * from and a till date-time, using a date picker followed by a time picker, and the report button
 * posts them. Paging instead reuses links that an earlier response stored. The "ReportDetails"
 * preferences carry state from one fragment instance to the next: the next and previous buttons
 * record a direction and a flag that skips date selection, then replace this fragment with a new
 * instance whose onCreateView sees the flag and requests the stored link.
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
import com.calmeren.trooptracker_autodialer.Adapter.MissedCallReportAdapter;
import com.calmeren.trooptracker_autodialer.Adapter.MissedCallReportInfo;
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
 * Every request clears the "ReportDetails" preferences before sending, and a successful response
 * writes back only the page links it contains, then fills the list or shows the no-data layout.
 */
public class MissedCallReportFragment extends Fragment {
    View view;
    LinearLayout missedcall_date_selection_layout, no_data_layout;
    TextView next_btn, prev_btn, from_date, till_date;
    Button btn_report;
    /**
     * Rows parsed from the response, handed to a new adapter once the whole array is read.
     */
    ArrayList<MissedCallReportInfo> arrayList;
    RecyclerView rv;
    private JSONArray jsonArray;
    /**
     * Reused to hold first the whole response and then each row object in turn.
     */
    JSONObject jsonObject;
    /**
     * Chosen afresh on every request from the stored paging direction.
     */
    String URL;
    CustomDialog customDialog;

    public MissedCallReportFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_missed_call_report, container, false);

        getActivity().setTitle("Missed Call Report");
        customDialog = new CustomDialog(getActivity());

        no_data_layout = view.findViewById(R.id.missedcall_report_no_data);

        from_date = view.findViewById(R.id.missedcall_from_date);
        till_date = view.findViewById(R.id.missedcall_till_date);
        btn_report = view.findViewById(R.id.btn_missedcall_report);
        missedcall_date_selection_layout = view.findViewById(R.id.missedcall_date_selection_layout);
        rv = view.findViewById(R.id.missedcall_report);

        arrayList = new ArrayList<>();
        next_btn = view.findViewById(R.id.btn_next_mis_report);
        prev_btn = view.findViewById(R.id.btn_prev_mis_report);

        // The same preferences file is written by the paging buttons and read and cleared by
        // MissedCallReportApi.
        final SharedPreferences sharedPreferences = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
        // The default "true" also applies after MissedCallReportApi has cleared the file, so the
        // date selection reappears unless a paging button has just set the flag.
        String dateSelect = sharedPreferences.getString("dateSelect", "true");
        // when paging, skip the date selection and load the stored page directly
        if (dateSelect.equals("false")){
            missedcall_date_selection_layout.setVisibility(View.GONE);
            // Empty dates are posted because the stored page link, not the dates, decides which
            // page comes back.
            MissedCallReportApi("", "");
        }

        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("button_clicked", "next");
                editor.putString("dateSelect", "false");
                // commit writes synchronously, so the replacement fragment's onCreateView and
                // request see both values.
                editor.commit();
                loadFragment(new MissedCallReportFragment());

            }
        });

        prev_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("button_clicked", "previous");
                editor.putString("dateSelect", "false");
                editor.commit();
                loadFragment(new MissedCallReportFragment());
            }
        });

        from_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
                // The views hold whatever text timepicker last wrote into them.
                String fromDate = from_date.getText().toString();
                String tillDate = till_date.getText().toString();
                MissedCallReportApi(fromDate, tillDate);

            }
        });
        return view;
    }

    /**
     * Opens a date picker that starts on today. A chosen day no later than now leads on to
     * timepicker, which writes the final text into the given view. A later day only shows a
     * snackbar.
     */
    public void date(final TextView textView) {
        Calendar mycalendar = Calendar.getInstance();
        final int cyear = mycalendar.get(Calendar.YEAR);
        final int cmonth = mycalendar.get(Calendar.MONTH);
        final int cday = mycalendar.get(Calendar.DAY_OF_MONTH);

        Calendar current = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Both strings come from the same instant, so picking today produces a value exactly equal
        // to now.
        final String currentdate = formatter.format(current.getTime());

        SimpleDateFormat formattertime = new SimpleDateFormat("HH:mm:ss");
        final String currentime = formattertime.format(current.getTime());

        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),
                R.style.MyDatePickerDialogTheme,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int date) {

                        String c_month, c_date;
                        // The picker's months are 0-based: a picked month of 2 becomes 3, which is
                        // padded to "03". Days below 10 are padded the same way, so 7 becomes
                        // "07".
                        month = month + 1;
                        if (month < 10) {
                            c_month = "0" + month;
                        } else {
                            c_month = String.valueOf(month);
                        }
                        if (date < 10) {
                            c_date = "0" + date;
                        } else {
                            c_date = String.valueOf(date);
                        }

                        // The current time of day is appended, so the comparison below works on
                        // whole days.
                        String datefromPicker = year + "-" + c_month + "-" + c_date
                                + " " + currentime;

                        try {
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                            Date selected = formatter.parse(datefromPicker);
                            Date now = formatter.parse(currentdate);
                            // future dates are rejected
                            if (selected.compareTo(now) >= 0) {
                                // Picking today gives equality, which goes on to the time picker.
                                // Picking any later day is after now, which ends in the snackbar.
                                // Earlier days take the else branch.
                                if (selected.compareTo(now) == 0) {

                                    timepicker(year, c_month, c_date, textView);
                                } else {
                                    showSnackbar("Please Select Current or Previous Date");
                                }
                            } else {
                                timepicker(year, c_month, c_date, textView);
                            }

                        } catch (ParseException e) {
                            e.printStackTrace();
                            // A parse failure is only logged, so no picker follows and the view
                            // keeps its text.
                            debugMode.ourInstance.printInLog(getContext(), "DatePicker Exception ", String.valueOf(e), "Warning");
                        }
                    }
                }, cyear, cmonth, cday);
        datePickerDialog.show();
    }

    /**
     * Writes "year-month-day hour:minute" into the view. The listener's hour runs from 0 to 23
     * even though the dialog shows a 12-hour clock. Hour and minute are not padded, so 9 and 5
     * appear as "9:5".
     */
    public void timepicker(final int year, final String month, final String day, final TextView textView) {
        Calendar current = Calendar.getInstance();
        int chour = current.get(Calendar.HOUR_OF_DAY);
        int cminute = current.get(Calendar.MINUTE);

        TimePickerDialog mTimePicker = new TimePickerDialog(getContext(),
                R.style.MyDatePickerDialogTheme,
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        textView.setText(year + "-" + month + "-" + day
                                + " " + hour + ":" + minute);
                    }
                }, chour, cminute, false);
        mTimePicker.show();
    }

    /**
     * Posts the dates with the saved bearer token to either a stored page link or the base report
     * URL. The response is handed to MissedCallReportTask on success; on error the fragment shows
     * a snackbar.
     */
    private void MissedCallReportApi(final String from_date, final String till_date) {
        try {
            customDialog.startLoading();
            SharedPreferences userPreferences = getContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
            final String api_token = userPreferences.getString("api_token", "");

            SharedPreferences preferences = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
            // Set only by the next or previous button. Any other value, including the empty
            // default, means a fresh date query.
            String page = preferences.getString("button_clicked", "");
            if (page.equals("previous")) {
                URL = preferences.getString("prev_page_url", "");
            } else if (page.equals("next")) {
                URL = preferences.getString("next_page_url", "");
            } else {
                URL = "https://dialer-backend.example/api/missed_call_report";
            }

            SharedPreferences.Editor editor = preferences.edit();
            // Clearing consumes the direction, both page links and the dateSelect flag. Only a
            // successful response with links writes any of them back, and an error leaves the file
            // empty.
            editor.clear();
            editor.commit();

            // Each call builds its own queue, which the finished-listener below stops once this
            // request completes.
            RequestQueue requestQueue = Volley.newRequestQueue(getContext());
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    MissedCallReportTask(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    customDialog.stopLoading();
                    // The fragment may have been removed while the request ran, and showSnackbar
                    // needs its view and context.
                    if (!isAdded()) return;
                    showSnackbar("Some Error Occurred!! Try again");
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    // The token is empty when none is stored under "UserData".
                    params.put("Authorization", "Bearer " + api_token);
                    return params;
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // When paging, both values are empty strings.
                    params.put("from_date", from_date);
                    params.put("till_date", till_date);
                    return params;
                }
            };
            // Volley's policy here means a 90000 ms first timeout and one retry. With a multiplier
            // of 1.0, the retry's timeout grows to 180000 ms.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    90000,
                    1,
                    1.0f));
            requestQueue.add(stringRequest);
            requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        } catch (Exception e) {
            e.printStackTrace();
            // Stops the loading dialog started above, since no response callback will run.
            customDialog.stopLoading();
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(), "MissedCallReportApi Exception ", String.valueOf(e), "Log");
        }
    }

    /**
     * Parses a response of the form {status, data: {data: [...], prev_page_url, next_page_url}}
     * into rows, stores the page links, and shows the list. A status other than success shows the
     * no-data layout, and an unauthorized status is passed to UnauthorizeTask.
     */
    private void MissedCallReportTask(String response) {
        try {
            // The dialog is stopped before the isAdded guard so it is dismissed even when the
            // fragment is gone.
            customDialog.stopLoading();
            if (!isAdded()) return;
            jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            if (status.equals("success")) {
                // The inner object is read as text and parsed again.
                String data = jsonObject.getString("data");
                JSONObject json_data_obj = new JSONObject(data);
                JSONArray json_data_arr = json_data_obj.getJSONArray("data");
                // isNull(0) is true for an empty array as well as a null first element, and both
                // cases lead to the no-data layout.
                if (!json_data_arr.isNull(0)) {
                    missedcall_date_selection_layout.setVisibility(View.GONE);
                    try {
                        jsonArray = json_data_arr;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            String exact_src = jsonObject.getString("exact_src");
                            // Each "T" and "Z" becomes a space, so "dateT10:15:00Z" is shown as
                            // "date 10:15:00 " with a trailing space.
                            String dialed_time = jsonObject.getString("created_at").replace("Z", " ").replace("T", " ");
                            String status_dial = jsonObject.getString("dial_status");
                            String dialed_number = jsonObject.getString("number");
                            String circle = jsonObject.getString("circle");
                            String operator = jsonObject.getString("operator");
                            arrayList.add(new MissedCallReportInfo(exact_src, dialed_time, status_dial, dialed_number, circle, operator));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        debugMode.ourInstance.printInLog(getContext(), "MissedCallReportTask data Exception ", String.valueOf(e), "Error");
                    }
                    // page links are kept for the next/previous buttons
                    String prev_page_url = json_data_obj.getString("prev_page_url");
                    // A JSON null reads back as the text "null". In that case the button keeps its
                    // layout visibility and no link is stored for that direction.
                    if (!prev_page_url.equals("null")) {
                        prev_btn.setVisibility(View.VISIBLE);
                        SharedPreferences sharedPreferences = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("prev_page_url", prev_page_url);
                        editor.commit();
                    }
                    String next_page_url = json_data_obj.getString("next_page_url");
                    if (!next_page_url.equals("null")) {
                        next_btn.setVisibility(View.VISIBLE);
                        SharedPreferences sharedPreferences = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("next_page_url", next_page_url);
                        editor.commit();
                    }
                    rv.setVisibility(View.VISIBLE);
                    rv.setHasFixedSize(true);
                    rv.setLayoutManager(new LinearLayoutManager(getContext()));
                    MissedCallReportAdapter adapter = new MissedCallReportAdapter(arrayList, getContext());
                    rv.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                } else {
                    rv.setVisibility(View.GONE);
                    missedcall_date_selection_layout.setVisibility(View.GONE);
                    no_data_layout.setVisibility(View.VISIBLE);
                }
            } else if (status.equals("Unauthorized") || status.equals(" Unauthorized ")) {
                // The status is matched with and without surrounding spaces.
                new DashboardActivity().UnauthorizeTask(getContext());
            } else {
                // Any other status is treated as no data. The date selection stays visible here,
                // unlike the empty-array case.
                rv.setVisibility(View.GONE);
                no_data_layout.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON outside the row loop also lands here, leaving the loading dialog
            // stopped and the views unchanged.
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(), "MissedCallReportTask OnPost Exception ", String.valueOf(e), "Error");
        }
    }

    /**
     * Replaces the content of the activity's framelayout and adds the change to the back stack, so
     * Back returns to the page shown before.
     */
    public void loadFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.framelayout, fragment);
        fragmentTransaction.addToBackStack("DashboardActivity");
        fragmentTransaction.commit();
        debugMode.ourInstance.printInLog(getContext(), "Fragment", "Inside " + fragment, "Message");
    }

    public void showSnackbar(String message){
        // The explicit 5000 ms duration overrides LENGTH_LONG.
        Snackbar snackbar = Snackbar.make(view, message + "", Snackbar.LENGTH_LONG).setDuration(5000);
        snackbar.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        snackbar.setBackgroundTint(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        snackbar.show();
    }
}
