/*
 * Shows a paged click-to-call report: the user picks a from and till date-time through chained
 * date and time pickers, and the report button posts them with a bearer token to the report API.
 * The reply fills a RecyclerView and stores the previous and next page URLs in the "ReportDetails"
 * preferences. The previous and next buttons write a "button_clicked" flag and dateSelect=false
 * there and load a fresh copy of this fragment. On creation that copy reads the flags, skips date
 * selection and requests the stored page URL. The API call clears "ReportDetails" once it has read
 * it, so each flag serves one request.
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
import com.calmeren.trooptracker_autodialer.Adapter.CtcReportAdapter;
import com.calmeren.trooptracker_autodialer.Adapter.CtcReportInfo;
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

public class CtcReportFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; showSnackbar anchors its snackbar to it, so the snackbar
     * only works after onCreateView has run.
     */
    View view;
    LinearLayout no_data_layout, ctc_date_selection_layout;
    TextView from_date, till_date, prev_btn, next_btn;
    Button btn_report;
    RecyclerView rv;
    CustomDialog customDialog;
    /**
     * Rows for the adapter; it is created empty per view and only ever appended to, so each page
     * starts from a new fragment instance.
     */
    ArrayList<CtcReportInfo> arrayList;
    /**
     * Holds the whole response first, then is overwritten by each row object inside the parsing
     * loop.
     */
    JSONObject jsonObject;
    private JSONArray jsonArray;
    /**
     * Chosen anew on every request, either from a stored page URL or the base report endpoint.
     */
    String URL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_ctc_report, container, false);

        getActivity().setTitle("CTC Report");

        customDialog = new CustomDialog(getActivity());

        no_data_layout = view.findViewById(R.id.ctc_report_no_data);
        from_date = view.findViewById(R.id.ctc_from_date);
        till_date = view.findViewById(R.id.ctc_till_date);
        btn_report = view.findViewById(R.id.btn_ctc_report);
        ctc_date_selection_layout = view.findViewById(R.id.ctc_date_selection_layout);
        rv = view.findViewById(R.id.ctc_report);
        arrayList = new ArrayList<CtcReportInfo>();
        next_btn = view.findViewById(R.id.btn_next_ctc_report);
        prev_btn = view.findViewById(R.id.btn_prev_ctc_report);

        // Shared with CtcReportApi and CtcReportTask, which read, clear and refill the same
        // "ReportDetails" file.
        final SharedPreferences clicked_btn = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);

        // A missing key means a normal open, so the default "true" keeps the date selection
        // visible and no request is sent until the button is pressed.
        String dateSelect = clicked_btn.getString("dateSelect", "true");
        if (dateSelect.equals("false")) {
            ctc_date_selection_layout.setVisibility(View.GONE);
            // Empty dates are posted on page loads, because the stored page URL already carries
            // the paging position.
            CtcReportApi("", "");
        }

        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = clicked_btn.edit();
                editor.putString("button_clicked", "next");
                editor.putString("dateSelect", "false");
                // commit() writes synchronously, so the new fragment's onCreateView reads these
                // values rather than stale ones.
                editor.commit();
                loadFragment(new CtcReportFragment());
            }
        });
        prev_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = clicked_btn.edit();
                editor.putString("button_clicked", "previous");
                editor.putString("dateSelect", "false");
                // Same hand-off as the next button, but CtcReportApi will pick the stored
                // prev_page_url.
                editor.commit();
                loadFragment(new CtcReportFragment());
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
                String from_Date = from_date.getText().toString();
                String till_Date = till_date.getText().toString();
                // The texts are sent exactly as the pickers set them.
                CtcReportApi(from_Date, till_Date);
            }
        });
        return view;
    }

    /**
     * Opens a date picker preset to today; a valid pick chains into timepicker, which writes the
     * final text into the given TextView.
     */
    public void date(final TextView textView) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        Calendar currentDate = Calendar.getInstance();
        // Both the current stamp and the picked date are built with this pattern, so they parse
        // back to comparable Dates.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentdateTime = formatter.format(currentDate.getTime());

        SimpleDateFormat dformat = new SimpleDateFormat("HH:mm:ss");
        // The picked date gets today's clock time attached, so picking today yields a Date equal
        // to current; only the day decides the comparison.
        String currentTime = dformat.format(currentDate.getTime());

        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), R.style.MyDatePickerDialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {

                String month_new, day_new;

                // DatePicker months are 0-based, so index 2 becomes "03"; the padding keeps the
                // string parseable as yyyy-MM-dd.
                if ((month + 1) < 10) {
                    month_new = "0" + (month + 1);
                } else {
                    month_new = String.valueOf(month + 1);
                }
                if (dayOfMonth < 10) {
                    day_new = "0" + dayOfMonth;
                } else {
                    day_new = String.valueOf(dayOfMonth);
                }
                String selectedDate = year + "-" + month_new + "-" + day_new + " " + currentTime;

                try {
                    //formatting the dateString to convert it into a Date
                    Date selected = formatter.parse(selectedDate);
                    Date current = formatter.parse(currentdateTime);
                    // Equal means today and earlier means a past day, and both continue to the
                    // time picker; a later day is rejected with a snackbar.
                    if (selected.compareTo(current) >= 0) {
                        if (selected.compareTo(current) == 0) {
                            timepicker(year, month_new, day_new, textView);

                        } else {
                            showSnackbar("Please Select Current or Previous Date");
                        }
                    } else {
                        timepicker(year, month_new, day_new, textView);
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                    // Reached only if the assembled string fails to parse against the pattern.
                    debugMode.ourInstance.printInLog(getContext(),"DatePicker Exception ", String.valueOf(e),"Warning");
                }
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Receives the already padded month and day strings and writes "year-month-day hour:minute"
     * into the target TextView.
     */
    public void timepicker(final int year, final String month, final String day, final TextView textView) {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), R.style.MyDatePickerDialogTheme, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                textView.setText(year + "-" + month + "-" + day + " " + hourOfDay + ":" + minute);
            }
        }, hour, minute, false);
        timePickerDialog.show();
    }

    /**
     * Posts the report request and hands the body to CtcReportTask; the loading dialog is started
     * here and stopped in the response, error or catch path.
     */
    private void CtcReportApi(String from_date, String till_date) {
        try {
            customDialog.startLoading();

            SharedPreferences shared_login_details = getContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
            String Authorization = shared_login_details.getString("api_token", "");

            SharedPreferences clicked_btn = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
            String btn_clicked = clicked_btn.getString("button_clicked", "");
            // "previous" and "next" come from the pager buttons; any other value, including the ""
            // default after a clear, uses the base endpoint.
            if (btn_clicked.equals("previous")) {
                SharedPreferences shared_URL = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
                URL = shared_URL.getString("prev_page_url", "");
            } else if (btn_clicked.equals("next")) {
                SharedPreferences shared_URL = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
                URL = shared_URL.getString("next_page_url", "");
            } else {
                URL = "https://panel.example/api/click_to_call_report";
            }
            // Clears every ReportDetails key, including the page URLs and dateSelect, after URL is
            // chosen. A later normal open therefore shows date selection again; CtcReportTask
            // writes fresh page URLs from the reply.
            final SharedPreferences.Editor editor_clear = clicked_btn.edit();
            editor_clear.clear();
            editor_clear.commit();

            RequestQueue requestQueue = Volley.newRequestQueue(getContext());
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Runs on the main thread; CtcReportTask stops the loader and checks isAdded
                    // itself.
                    CtcReportTask(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The loader is stopped before the isAdded check so it is dismissed even if
                    // the fragment has left.
                    customDialog.stopLoading();
                    if (!isAdded()) return;
                    showSnackbar("Some Error Occurred!! Try again");
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params_map = new HashMap<>();
                    params_map.put("from_date", from_date);
                    params_map.put("till_date", till_date);
                    return params_map;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> header_map = new HashMap<>();
                    header_map.put("Content-Type", "application/x-www-form-urlencoded");
                    header_map.put("Authorization", "Bearer " + Authorization);
                    return header_map;
                }
            };

            // 90000 ms timeout with one retry and backoff multiplier 1.0, so a stalled request can
            // take two 90-second attempts before the error listener runs.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(90000, 1, 1.0f));
            requestQueue.add(stringRequest);
            // Each call creates its own queue, and this stops it once the request finishes so its
            // threads do not linger.
            requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        } catch (Exception e) {
            e.printStackTrace();
            customDialog.stopLoading();
            // Catches failures while building or queueing the request, such as a null context when
            // the fragment is detached.
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(),"Ctc API Exception ", String.valueOf(e),"Log");
        }
    }

    /**
     * Parses the reply and switches between three states: list with pager buttons, a no-data
     * layout, or the unauthorized handler. Any JSON shape error ends in the outer catch with a
     * snackbar.
     */
    private void CtcReportTask(String response) {
        try {
            customDialog.stopLoading();
            if (!isAdded()) return;
            // Stopped before the isAdded check so the dialog never stays up when the view is gone.
            jsonObject = new JSONObject(response);

            String status = jsonObject.getString("status");
            if(status.equals("success")) {

                String data_main = jsonObject.getString("data");
                // getString returns the "data" member as text whether it is a nested object or a
                // JSON string, and it is parsed again here to reach its inner "data" array.
                JSONObject data_obj = new JSONObject(data_main);
                jsonArray = data_obj.getJSONArray(("data"));
                // isNull(0) is true for an empty array, since index 0 is out of range, which leads
                // to the no-data branch.
                if(!jsonArray.isNull(0)) {
                    ctc_date_selection_layout.setVisibility(View.GONE);
                    try {
                        // A bad field stops the loop at that row; the rows already added are still
                        // shown, because the inner catch lets execution continue to the pager and
                        // adapter steps.
                        for (int x = 0; x < jsonArray.length(); x++) {
                            jsonObject = jsonArray.getJSONObject(x);

                            // Replacing "T" and "Z" with spaces turns an ISO stamp such as
                            // "…T10:15:00Z" into "… 10:15:00 " for display.
                            arrayList.add(new CtcReportInfo(jsonObject.getString("id"), jsonObject.getString("from_number"), jsonObject.getString("to_number"),
                                    jsonObject.getString("time").replace("Z", " ").replace("T", " "),
                                    jsonObject.getString("from_number_status"), jsonObject.getString("from_answer_time").replace("Z", " ").replace("T", " "),
                                    jsonObject.getString("to_answer_time").replace("Z", " ").replace("T", " ")));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        debugMode.ourInstance.printInLog(getContext(),"Ctc Report data Exception ", String.valueOf(e),"Error");
                    }

                    // A JSON null comes back from getString as the text "null", which is why the
                    // check compares against that string; the button stays hidden otherwise.
                    String prev_page_url = data_obj.getString("prev_page_url");
                    if (!prev_page_url.equals("null")) {
                        prev_btn.setVisibility(View.VISIBLE);
                        SharedPreferences shared_clicked_btn = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = shared_clicked_btn.edit();
                        // Saved for the next fragment instance that the prev button creates.
                        editor.putString("prev_page_url", prev_page_url);
                        editor.commit();
                    }

                    String next_page_url = data_obj.getString("next_page_url");
                    if (!next_page_url.equals("null")) {
                        next_btn.setVisibility(View.VISIBLE);
                        SharedPreferences shared_clicked_btn = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = shared_clicked_btn.edit();
                        // Saved for the next fragment instance that the next button creates.
                        editor.putString("next_page_url", next_page_url);
                        editor.commit();
                    }

                    rv.setVisibility(View.VISIBLE);
                    rv.setHasFixedSize(true);
                    LinearLayoutManager llm = new LinearLayoutManager(getContext());
                    rv.setLayoutManager(llm);
                    // A new adapter is built over the full list on every response.
                    CtcReportAdapter ctcReportAdapter = new CtcReportAdapter(arrayList, getContext());
                    rv.setAdapter(ctcReportAdapter);
                    ctcReportAdapter.notifyDataSetChanged();
                }else {
                    rv.setVisibility(View.GONE);
                    ctc_date_selection_layout.setVisibility(View.GONE);
                    no_data_layout.setVisibility(View.VISIBLE);
                }
            }else if (status.equals("Unauthorized") || status.equals(" Unauthorized ")){
                new DashboardActivity().UnauthorizeTask(getContext());
            }else{
                // Any other status hides the list and shows the no-data layout, while the date
                // selection stays visible.
                rv.setVisibility(View.GONE);
                no_data_layout.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(),"Ctc Report OnPost Exception ", String.valueOf(e),"Error");
        }
    }

    /**
     * Swaps the given fragment into the activity's framelayout and adds it to the back stack, so
     * Back returns to the previous page view.
     */
    public void loadFragment(Fragment fragment) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.framelayout, fragment);
        fragmentTransaction.addToBackStack("DashboardActivity");
        fragmentTransaction.commit();
        debugMode.ourInstance.printInLog(getContext(), "Fragment", "Inside "+fragment, "Message");
    }


    public void showSnackbar(String message) {
        // The LENGTH_LONG constant is overridden by setDuration, giving a 5000 ms display.
        Snackbar snackbar = Snackbar.make(view, "" + message, Snackbar.LENGTH_LONG).setDuration(5000);
        snackbar.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        snackbar.setBackgroundTint(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        snackbar.show();
    }
}
