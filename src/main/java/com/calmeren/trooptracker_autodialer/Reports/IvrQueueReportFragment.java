/*
 * Shows a paged IVR queue report that is fetched from a server by form POST and listed in a
 * RecyclerView. On a fresh open the user picks from and till values through a date dialog followed
 * by a time dialog, then presses the report button. The Next and Previous buttons instead write
 * flags into the "ReportDetails" preferences and replace this fragment with a new instance, whose
 * onCreateView reads those flags and requests the stored page URL at once. IvrQueueReportApi picks
 * the URL and then clears that preference file, and IvrQueueReportTask fills the list and stores
 * fresh page URLs, so the preference file is the only state passed between instances and the order
 * of these writes matters.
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
import com.calmeren.trooptracker_autodialer.Adapter.IvrQueueReportAdapter;
import com.calmeren.trooptracker_autodialer.Adapter.IvrQueueReportInfo;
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

public class IvrQueueReportFragment extends Fragment {
    /**
     * Rows built by IvrQueueReportTask; each fragment instance starts with an empty list, and each
     * page is a new instance.
     */
    ArrayList<IvrQueueReportInfo> arrayList;
    RecyclerView rv;
    LinearLayout no_data_layout;
    /**
     * Inner "data" array of the latest successful response.
     */
    private JSONArray jsonArray;
    /**
     * Reused: first the whole response, then each row while the loop runs.
     */
    JSONObject jsonObject;
    View view;
    LinearLayout ivrq_date_selection_layout;
    CustomDialog customDialog;
    TextView from_date, till_date, prev_btn, next_btn;
    Button btn_report;
    /**
     * Endpoint chosen per call in IvrQueueReportApi and read when the request is built.
     */
    String URL;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_ivr_queue_report, container, false);
        getActivity().setTitle("IVR Queue Report");
        customDialog = new CustomDialog(getActivity());
        no_data_layout = view.findViewById(R.id.iq_report_no_data);
        from_date = view.findViewById(R.id.ivrq_from_date);
        till_date = view.findViewById(R.id.ivrq_till_date);
        ivrq_date_selection_layout = view.findViewById(R.id.ivrq_date_selection_layout);
        btn_report = view.findViewById(R.id.btn_ivrq_report);
        rv = view.findViewById(R.id.iq_report);
        arrayList = new ArrayList<>();
        next_btn = view.findViewById(R.id.btn_next_iq_report);
        prev_btn = view.findViewById(R.id.btn_prev_iq_report);


        // The default "true" keeps date selection visible; only a paging button writes "false"
        // just before creating the next instance.
        SharedPreferences sh = getContext().getSharedPreferences("ReportDetails", MODE_PRIVATE);
        String dateSelect = sh.getString("dateSelect", "true");
        if (dateSelect.equals("false")) {
            ivrq_date_selection_layout.setVisibility(View.GONE);
            // Empty dates are sent because the request goes to the page URL stored by the previous
            // response.
            IvrQueueReportApi("", "");
        }


        // commit() writes synchronously, so the flags are saved before the new instance reads them
        // in its onCreateView.
        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sh = getContext().getSharedPreferences("ReportDetails", MODE_PRIVATE);
                SharedPreferences.Editor editor = sh.edit();
                editor.putString("button_clicked", "next");
                editor.putString("dateSelect", "false");
                editor.commit();
                loadFragment(new IvrQueueReportFragment());
            }
        });

        // Same handoff as Next, but makes the new instance request the stored previous-page URL.
        prev_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sh = getContext().getSharedPreferences("ReportDetails", MODE_PRIVATE);
                SharedPreferences.Editor editor = sh.edit();
                editor.putString("button_clicked", "previous");
                editor.putString("dateSelect", "false");
                editor.commit();
                loadFragment(new IvrQueueReportFragment());
            }
        });


        // The picked date and time are written back into this same TextView.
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


        // Sends whatever text the two fields hold, including their layout text if nothing was
        // picked.
        btn_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String from_date_text = from_date.getText().toString();
                String till_date_text = till_date.getText().toString();
                IvrQueueReportApi(from_date_text, till_date_text);
            }
        });

        return view;
    }

    /**
     * Opens a date dialog set to today and rejects any day later than today. The picked day gets
     * the current time of day appended, and the result is parsed with the same format as "now".
     * Today therefore compares equal and is accepted, while tomorrow compares greater and shows
     * the snackbar.
     */
    public void date(TextView dateText) {
        Calendar c = Calendar.getInstance();
        final int year = c.get(Calendar.YEAR);
        final int month = c.get(Calendar.MONTH);
        final int day = c.get(Calendar.DAY_OF_MONTH);

        Calendar now = Calendar.getInstance();
        // Both strings are parsed with this one format, so the comparison works at one-second
        // precision.
        SimpleDateFormat sdfo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateandTime = sdfo.format(now.getTime());


        // Captured when the dialog opens, so a day picked later still carries the time from that
        // moment.
        final String time_format = new SimpleDateFormat("HH:mm:ss").format(now.getTime());


        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),
                R.style.MyDatePickerDialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                String formatted_month;
                // DatePicker months are zero-based: monthOfYear 2 becomes "03" and 11 becomes
                // "12".
                if (monthOfYear + 1 < 10) {
                    formatted_month = "0" + (monthOfYear + 1);
                } else {
                    formatted_month = String.valueOf(monthOfYear + 1);
                }

                String formatted_day;
                // Days are zero-padded the same way, so 5 becomes "05".
                if (dayOfMonth < 10) {
                    formatted_day = "0" + dayOfMonth;
                } else {
                    formatted_day = String.valueOf(dayOfMonth);
                }

                String selectedDate = year + "-" + formatted_month + "-" + formatted_day + " " + time_format;
                try {
                    Date selected = sdfo.parse(selectedDate);
                    Date current = sdfo.parse(currentDateandTime);
                    // Accepts only selected less than or equal to current.
                    if (!(selected.compareTo(current) < 0 || selected.compareTo(current) == 0)) {
                        showSnackbar("Please Select Current or Previous Date");
                    } else {
                        timepicker(year, formatted_month, formatted_day, dateText);
                    }
                } catch (ParseException e) {
                    // A parse failure is only logged, and no time dialog opens.
                    e.printStackTrace();
                    debugMode.ourInstance.printInLog(getContext(), "DatePicker Exception ", String.valueOf(e), "Warning");
                }
            }
        }, year, month, day);
        datePickerDialog.show();
    }


    /**
     * Opens a 12-hour time dialog at the current hour and minute and writes "year-MM-dd H:m" into
     * the field. Hour and minute are not padded, so 9 and 5 give "9:5". The time itself is not
     * checked against now.
     */
    public void timepicker(int year, String formatted_month, String formatted_day, TextView dateText) {
        final Calendar c = Calendar.getInstance();
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), R.style.MyDatePickerDialogTheme,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        dateText.setText(year + "-" + formatted_month + "-" + formatted_day + " " + hourOfDay + ":" + minute);
                    }
                }, mHour, mMinute, false);
        timePickerDialog.show();
    }


    /**
     * Shows the loader, chooses the endpoint, resets the paging preferences and queues one POST
     * with a bearer token. The response goes to IvrQueueReportTask. Any exception thrown while the
     * request is being built stops the loader and shows a snackbar.
     */
    private void IvrQueueReportApi(String from_date, String till_date) {
        try {
            customDialog.startLoading();
            SharedPreferences sp = getContext().getSharedPreferences("UserData", MODE_PRIVATE);
            String token = sp.getString("api_token", "");

            SharedPreferences sh = getContext().getSharedPreferences("ReportDetails", MODE_PRIVATE);
            String button_clicked = sh.getString("button_clicked", "");

            // With no flag (empty default), the base report endpoint is used.
            if (button_clicked.equals("previous")) {
                URL = sh.getString("prev_page_url", "");
            } else if (button_clicked.equals("next")) {
                URL = sh.getString("next_page_url", "");
            } else {
                URL = "https://panel.example/api/ivr_queue_report";
            }
            // Clears every key in the file, including dateSelect, button_clicked and both page
            // URLs, so a later plain open shows date selection again. The response handler writes
            // new page URLs afterwards.
            SharedPreferences.Editor editor = sh.edit();
            editor.clear();
            editor.commit();



            // A separate queue is made for each call and is stopped by the finished listener once
            // this request completes.
            RequestQueue queue = Volley.newRequestQueue(getContext());
            StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    IvrQueueReportTask(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    customDialog.stopLoading();
                    // The loader is stopped first, and the snackbar is skipped when the fragment
                    // is detached, since showSnackbar needs its view and context.
                    if (!isAdded()) return;
                    showSnackbar("Some Error Occurred!! Try again");
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("Content-Type", "application/x-www-form-urlencoded");
                    map.put("Authorization", "Bearer " + token);
                    return map;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("from_date", from_date);
                    params.put("till_date", till_date);
                    return params;
                }
            };
            int socketTimeout = 90000; // 90 seconds
            // 90000 ms per attempt, with Volley's default retry count and backoff multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(request);
            // Releases the queue after its only request finishes, whether it succeeded or failed.
            queue.addRequestFinishedListener(finished -> queue.stop());
        } catch (Exception e) {
            e.printStackTrace();
            customDialog.stopLoading();
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(), "IvrQueue API Exception ", String.valueOf(e), "Log");
        }
    }

    /**
     * Parses the response on the main thread. On "success" the nested "data" object supplies the
     * rows and the page URLs, and the list is shown. An empty page shows the no-data layout.
     * Unauthorized statuses are passed to DashboardActivity, and other statuses show no data.
     */
    private void IvrQueueReportTask(String response) {
        try {
            customDialog.stopLoading();
            if (!isAdded()) return;
            jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            if (status.equals("success")) {
                String data_string = jsonObject.getString("data");
                // getString returns a nested object as its JSON text, so re-parsing works whether
                // the server sends an object or an encoded string.
                JSONObject data = new JSONObject(data_string);
                jsonArray = data.getJSONArray("data");
                // isNull(0) is true both for an empty array and for a null first element, and both
                // show the no-data layout.
                if (!jsonArray.isNull(0)) {
                    ivrq_date_selection_layout.setVisibility(View.GONE);
                    try {
                        // A bad row ends the loop, but earlier rows stay in the list and are still
                        // shown.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            arrayList.add(new IvrQueueReportInfo(jsonObject.getString("id"),
                                    jsonObject.getString("type"),
                                    jsonObject.getString("number"),
                                    jsonObject.getString("queue_status"),
                                    jsonObject.getString("channel_id")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        debugMode.ourInstance.printInLog(getContext(), "IvrQueue Report data Exception ", String.valueOf(e), "Error");
                    }

                    // A JSON null reads back as the text "null", so that value means there is no
                    // page in this direction and the button stays in its layout state.
                    String prev_page_url = data.getString("prev_page_url");
                    if (!prev_page_url.equals("null")) {
                        prev_btn.setVisibility(View.VISIBLE);
                        SharedPreferences sh = getContext().getSharedPreferences("ReportDetails", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sh.edit();
                        editor.putString("prev_page_url", prev_page_url);
                        editor.commit();
                    }

                    String next_page_url = data.getString("next_page_url");
                    if (!next_page_url.equals("null")) {
                        next_btn.setVisibility(View.VISIBLE);
                        SharedPreferences sh = getContext().getSharedPreferences("ReportDetails", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sh.edit();
                        editor.putString("next_page_url", next_page_url);
                        editor.commit();
                    }

                    // A new adapter is built over the list on each response.
                    rv.setVisibility(View.VISIBLE);
                    rv.setHasFixedSize(true);
                    RecyclerView.LayoutManager llm = new LinearLayoutManager(getContext());
                    rv.setLayoutManager(llm);
                    IvrQueueReportAdapter ivrQueueReportAdapter = new IvrQueueReportAdapter(arrayList, getContext());
                    rv.setAdapter(ivrQueueReportAdapter);
                    ivrQueueReportAdapter.notifyDataSetChanged();
                } else {
                    rv.setVisibility(View.GONE);
                    ivrq_date_selection_layout.setVisibility(View.GONE);
                    no_data_layout.setVisibility(View.VISIBLE);
                }
            } else if (status.equals("Unauthorized") || status.equals(" Unauthorized ")) {
                new DashboardActivity().UnauthorizeTask(getContext());
            } else {
                // The date selection stays visible here, unlike the empty-page case.
                rv.setVisibility(View.GONE);
                no_data_layout.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
            // Any missing key or malformed JSON ends parsing here. Views already made visible stay
            // as they are.
            e.printStackTrace();
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(), "IvrQueue Report OnPost Exception ", String.valueOf(e), "Error");
        }
    }


    /**
     * Replaces the content of the activity's frame and adds the step to the back stack, so Back
     * returns to the previous page's instance.
     */
    public void loadFragment(Fragment fragment) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.framelayout, fragment);
        transaction.addToBackStack("DashboardActivity");
        transaction.commit();
        debugMode.ourInstance.printInLog(getContext(), "Fragment", "Inside " + fragment, "Message");
    }


    public void showSnackbar(String message) {
        // setDuration(5000) overrides LENGTH_LONG. This needs the view field that onCreateView
        // sets.
        Snackbar snackbar = Snackbar.make(view, "" + message, Snackbar.LENGTH_LONG).setDuration(5000);
        snackbar.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        snackbar.setBackgroundTint(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        snackbar.show();
    }

}
