/*
 * Shows a paged list of autodialer campaign entries, fetched by POST and filtered at first by a
 * from/till range that the user builds through a date dialog followed by a time dialog. State
 * passes between fragment instances through the "ReportDetails" preferences file. A paging button
 * stores which button was pressed and dateSelect "false", then swaps in a fresh instance, which
 * hides the date fields and requests at once. AutoDialerReportApi picks the stored page URL or the
 * base endpoint, clears the file, and posts. AutoDialerReportApiTask fills the list, saves the new
 * page URLs and makes each row open the detail screen with that row's id stored.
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
import com.calmeren.trooptracker_autodialer.Adapter.AutodialerReportAdapter;
import com.calmeren.trooptracker_autodialer.Adapter.AutodialerReportInfo;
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

public class AutodialerReportFragment extends Fragment {
    TextView prev_btn, next_btn, from_date,till_date;
    /**
     * Chosen anew on each request from the stored paging button; it is only read when the request
     * is built.
     */
    String URL;
    RecyclerView rv;
    Button btn_report;
    CustomDialog customDialog;
    LinearLayout no_data_layout,autodialer_date_selection_layout;
    /**
     * Rows for this instance. Each successful response appends to it, and the adapter is handed
     * this same list.
     */
    ArrayList<AutodialerReportInfo> arrayList;
    private JSONArray jsonArray;
    /**
     * Reused: it holds the whole response first, then each row object in turn.
     */
    JSONObject jsonObject;
    View view;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fragment_autodialer_report, container, false);
        getActivity().setTitle("Autodialer Report");

        customDialog=new CustomDialog(getActivity());

        no_data_layout=view.findViewById(R.id.autodialer_report_no_data);

        from_date=view.findViewById(R.id.autodialer_from_date);
        till_date=view.findViewById(R.id.autodialer_till_date);

        autodialer_date_selection_layout=view.findViewById(R.id.autodialer_date_selection_layout);

        btn_report=view.findViewById(R.id.btn_autodialer_report);

        rv = view.findViewById(R.id.autodialer_report);

        arrayList = new ArrayList<AutodialerReportInfo>();

        next_btn = view.findViewById(R.id.btn_next_ad_report);
        prev_btn = view.findViewById(R.id.btn_prev_ad_report);

        // The same file carries paging state between instances and the chosen row id to the detail
        // screen.
        final SharedPreferences sharedPreferences = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);

        // The default "true" means a plain open shows the date fields. Only the paging buttons
        // write "false", and each request clears the file again.
        String dateSelect = sharedPreferences.getString("dateSelect","true");
        if(dateSelect.equals("false")){
            autodialer_date_selection_layout.setVisibility(View.GONE);
            // On a paging instance the dates are empty strings, so the POST body carries only the
            // paging URL's own query.
            AutoDialerReportApi("","");
        }
        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit() writes synchronously, so the values are on disk before the new instance
                // reads them in its onCreateView.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("button_clicked","next");
                editor.putString("dateSelect","false");
                editor.commit();
                loadFragment(new AutodialerReportFragment());
            }
        });
        prev_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("button_clicked","previous");
                editor.putString("dateSelect","false");
                editor.commit();
                loadFragment(new AutodialerReportFragment());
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

        // Sends the fields' text exactly as the time dialog wrote it, or the placeholder text if a
        // field was never set.
        btn_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String from_date= AutodialerReportFragment.this.from_date.getText().toString();
                String till_date= AutodialerReportFragment.this.till_date.getText().toString();
                AutoDialerReportApi(from_date,till_date);
            }
        });

        return view;
    }

    /**
     * Opens a date dialog set to today. A day counts as allowed only if it is not after today, and
     * then a time dialog follows.
     */
    public void date(final TextView date){
        Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        Calendar cal = Calendar.getInstance();
        // The same format renders "now" and parses the picked value, so both sides of the
        // comparison use one pattern.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final String currentDateandTime = dateFormat.format(cal.getTime());

        SimpleDateFormat TimeFormat = new SimpleDateFormat("HH:mm:ss");
        // Current time of day, captured once when the dialog opens. It is appended to the picked
        // day so that picking today compares equal to "now" rather than later than it.
        final String currentTime = TimeFormat.format(cal.getTime());

        final DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),R.style.MyDatePickerDialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are 0-based, so January arrives as 0 and becomes 1 here.
                month++;

                String months = null;
                // Zero-pads to two digits: month 3 gives "03" and month 11 stays "11". A char plus
                // a String concatenates as text.
                if(month<10){
                    months = '0'+String.valueOf(month);
                }else {
                    months = String.valueOf(month);
                }

                String day= null;
                if(dayOfMonth<10){
                    day = '0'+String.valueOf(dayOfMonth);
                }else {
                    day = String.valueOf(dayOfMonth);
                }

                // Built as year-MM-dd plus the captured time. For example, day 7 of month 3 at
                // 14:05:09 gives "<year>-03-07 14:05:09", which dateFormat can parse back.
                String selectedDate = String.valueOf(year)+'-'+months+'-'+day+' '+currentTime;

                try {
                    Date selected = dateFormat.parse(selectedDate);
                    Date current = dateFormat.parse(currentDateandTime);

                    // Only today or earlier dates may be picked
                    if(selected.compareTo(current)<0) {
                        // An earlier day and today both lead on to the time dialog. Only a later
                        // day is refused below.
                        timepicker(year,months,day,date);
                    }
                    else if(selected.compareTo(current)==0) {
                        timepicker(year,months,day,date);
                    }
                    else {
                        showSnackbar("Please Select Current or Previous Date");
                    }
                } catch (ParseException e) {
                    // The string is built from the same pattern, so this only logs.
                    e.printStackTrace();
                    debugMode.ourInstance.printInLog(getContext(), "DatePicker Exception ", String.valueOf(e), "Warning");
                }
            }
        }, year, month, day);
        datePickerDialog.show();
    }
    /**
     * Asks for a time starting at the current hour and minute, in a 12-hour dialog, then writes
     * the full value into the tapped field.
     */
    public void timepicker(final int year, final String months, final String day, final TextView date){
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);

        final TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(),R.style.MyDatePickerDialogTheme, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Hour and minute are not padded: 9:05 is written as "9:5". This text is what the
                // report button later sends.
                date.setText(year+"-"+months+"-"+day+" "+hourOfDay+":"+minute);
            }
        },hour,min,false);
        timePickerDialog.show();
    }

    /**
     * Posts one report request, then hands the reply to AutoDialerReportApiTask. The loading
     * dialog started here is stopped in the success path, the error path or the catch.
     */
    private void AutoDialerReportApi(final String from_date,final String till_date) {
        try {
            customDialog.startLoading();
            SharedPreferences userPreferences = getContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
            // With no saved token the header becomes just "Bearer ".
            final String api_token = userPreferences.getString("api_token", "");

            SharedPreferences prefspage = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
            String buttonClicked = prefspage.getString("button_clicked","");

            // "previous" and "next" use the URL saved from the last response. Any other value,
            // including the empty default, uses the base endpoint.
            if(buttonClicked.equals("previous")){
                URL = prefspage.getString("prev_page_url","");
            }else if(buttonClicked.equals("next")){
                URL = prefspage.getString("next_page_url","");
            }else {
                URL = "https://panel.example/api/autodialer_report";
            }
            // Clears every ReportDetails key, not only the paging button. A later plain open
            // therefore sees dateSelect at its default and shows the date fields again. The
            // response handler writes back any page URLs it receives.
            SharedPreferences.Editor editor = prefspage.edit();
            editor.clear();
            editor.commit();

            // A new queue for each request. The listener below stops it once its request finishes.
            RequestQueue queue = Volley.newRequestQueue(getContext());
            StringRequest sr = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    AutoDialerReportApiTask(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    customDialog.stopLoading();
                    // The reply can arrive after the fragment has left its activity. The dialog is
                    // closed first, but the snackbar needs a context and view.
                    if (!isAdded()) return;
                    showSnackbar("Some Error Occurred!! Try again");
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    params.put("Authorization", "Bearer " + api_token);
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
            // 90-second timeout per attempt, with Volley's default retry count and backoff.
            sr.setRetryPolicy(new DefaultRetryPolicy(90000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(sr);
            queue.addRequestFinishedListener(finished -> queue.stop());
        }catch (Exception e){
            e.printStackTrace();
            customDialog.stopLoading();
            showSnackbar("Some Error Occurred!");
            debugMode.ourInstance.printInLog(getContext(), "AutodialerReport API Exception ", String.valueOf(e), "Log");
        }
    }

    /**
     * Parses a reply of the form {status, data:{data:[rows], prev_page_url, next_page_url}} and
     * updates the screen.
     */
    private void AutoDialerReportApiTask(String response) {
        try {
            customDialog.stopLoading();
            if (!isAdded()) return;
            jsonObject = new JSONObject(response);
            String jsonResult = jsonObject.getString("status");

            if (jsonResult.equals("success")) {
                // The nested object is read as text and parsed again. getString on an object
                // returns its JSON text, so this yields the same object.
                String jsonData = jsonObject.getString("data");
                JSONObject jsonReportsData = new JSONObject(jsonData);
                jsonArray = jsonReportsData.getJSONArray("data");

                // isNull(0) is true for an empty array as well as for a null first element, so
                // this branch needs at least one real row.
                if (!jsonArray.isNull(0)) {
                    autodialer_date_selection_layout.setVisibility(View.GONE);
                    try {
                        // A malformed row ends the loop. Rows already added stay in the list, and
                        // the paging and adapter steps below still run.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            // The ISO time's "T" and "Z" become spaces: "…T10:30:00Z" is shown as
                            // "… 10:30:00 " with a trailing space.
                            arrayList.add(new AutodialerReportInfo(jsonObject.getString("id"), jsonObject.getString("campaign_name"), jsonObject.getString("campaign_type"), jsonObject.getString("confirmation"), jsonObject.getString("scheduled_at").replace("Z"," ").replace("T"," ")));
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                        debugMode.ourInstance.printInLog(getContext(), "Autodialer Report data Exception ", String.valueOf(e), "Error");
                    }
                    // A JSON null is read back as the text "null", so this check means "no
                    // previous page". The button is only shown, and the URL only saved, when a
                    // page exists.
                    String prev_page_url = jsonReportsData.getString("prev_page_url");
                    if(!prev_page_url.equals("null")){
                        prev_btn.setVisibility(View.VISIBLE);
                        SharedPreferences prefspage = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefspage.edit();
                        editor.putString("prev_page_url", prev_page_url);
                        editor.commit();
                    }
                    String next_page_url = jsonReportsData.getString("next_page_url");
                    if(!next_page_url.equals("null")){
                        next_btn.setVisibility(View.VISIBLE);
                        SharedPreferences prefspage = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefspage.edit();
                        editor.putString("next_page_url", next_page_url);
                        editor.commit();
                    }

                    rv.setVisibility(View.VISIBLE);
                    rv.setHasFixedSize(true);
                    rv.setLayoutManager(new LinearLayoutManager(getContext()));
                    AutodialerReportAdapter adapter = new AutodialerReportAdapter(arrayList, getContext());
                    rv.setAdapter(adapter);
                    // Builds a fresh adapter for each response and wires row clicks to it.
                    adapter.notifyDataSetChanged();

                    adapter.setOnItemClickListener(new AutodialerReportAdapter.onRecylerViewItemClickListener() {
                        public void onItemClickListener(View view, int postion) {
                            // Stores the tapped row's id for the detail screen, which is then
                            // pushed onto the back stack.
                            String autodialereportId = arrayList.get(postion).getAutodialerId();
                            SharedPreferences preferences = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("autodialer_report_id", autodialereportId);
                            editor.commit();
                            loadFragment(new AutoDialerDetailReportFragment());
                        }
                    });
                }
                else {
                    // A successful reply with no rows hides both the list and the date fields and
                    // shows the empty state.
                    rv.setVisibility(View.GONE);
                    autodialer_date_selection_layout.setVisibility(View.GONE);
                    no_data_layout.setVisibility(View.VISIBLE);
                }
            }
            else if(jsonResult.equals("Unauthorized") || jsonResult.equals(" Unauthorized ")){
                new DashboardActivity().UnauthorizeTask(getContext());
            }else {
                // Any other status is treated as having no data.
                rv.setVisibility(View.GONE);
                no_data_layout.setVisibility(View.VISIBLE);
            }

        }catch (JSONException e){
            e.printStackTrace();
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(), "Autodialer Report OnPost Exception ", String.valueOf(e), "Error");
        }
    }

    /**
     * Replaces the framelayout container. Adding the transaction to the back stack means Back
     * returns to the previous page or screen.
     */
    public void loadFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.framelayout,fragment);
        fragmentTransaction.addToBackStack("DashboardActivity");
        fragmentTransaction.commit();
        debugMode.ourInstance.printInLog(getContext(), "Fragment", "Inside "+fragment, "Message");
    }
    public void showSnackbar(String msg){
        // Five seconds replaces LENGTH_LONG. This uses the view field, so it only works after
        // onCreateView has set it.
        Snackbar snackbar = Snackbar.make(view,""+msg,Snackbar.LENGTH_LONG).setDuration(5000);
        snackbar.setTextColor(ContextCompat.getColor(getContext(),R.color.colorPrimaryDark));
        snackbar.setBackgroundTint(ContextCompat.getColor(getContext(),R.color.colorPrimary));
        snackbar.show();
    }
}
