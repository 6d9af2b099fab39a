/*
 * Loads a paged IVR call report. The user picks from and till date-times through a date dialog
 * followed by a time dialog, then the report button POSTs them with the stored bearer token; the
 * JSON rows fill a RecyclerView, and tapping a row opens its .wav recording URL. Paging runs
 * through the "ReportDetails" preferences: prev/next save the pressed button and dateSelect=false,
 * then swap in a new instance whose onCreateView calls the API at once with the saved page URL.
 * IvrReportApi clears those preferences before each request, and IvrReportTask stores the new page
 * URLs.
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
import com.calmeren.trooptracker_autodialer.Adapter.AgentIvrReportAdapter;
import com.calmeren.trooptracker_autodialer.Adapter.AgentIvrReportInfo;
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

public class AgentIvrReportFragment extends Fragment {


    View view;
    CustomDialog customDialog;
    LinearLayout no_data_layout,agent_ivr_date_selection_layout;
    TextView prev_btn,next_btn,from_date,till_date;
    RecyclerView rv;
    /**
     * The "data" array of the last successful response.
     */
    private JSONArray jsonArray;
    /**
     * Reused: it first holds the whole response, then each row object in turn inside the parsing
     * loop.
     */
    JSONObject jsonObject;
    /**
     * Feeds the adapter and maps a clicked row position back to its recording id.
     */
    ArrayList<AgentIvrReportInfo> arrayList;
    Button btn_report;
    /**
     * Set on every request to either a saved page URL or the base report endpoint.
     */
    String URL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_agent_ivr_report, container, false);

        getActivity().setTitle("IVR Report");

        customDialog = new CustomDialog(getActivity());
        no_data_layout = view.findViewById(R.id.ivr_report_no_data);
        from_date = view.findViewById(R.id.agent_ivr_from_date);
        till_date = view.findViewById(R.id.agent_ivr_till_date);
        agent_ivr_date_selection_layout = view.findViewById(R.id.agent_ivr_date_selection_layout);
        btn_report = view.findViewById(R.id.btn_agent_ivr_report);
        rv = view.findViewById(R.id.ivr_report);
        arrayList = new ArrayList<>();


        next_btn= view.findViewById(R.id.btn_next_ivr_report);
        prev_btn = view.findViewById(R.id.btn_prev_ivr_report);

        final SharedPreferences sharedPreferences = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);

        // Defaults to "true", so a normal open shows the pickers and waits. Only the prev/next
        // handlers write "false", and IvrReportApi clears it, so the skip happens once per page
        // turn, with empty dates.
        String dateSelect = sharedPreferences.getString("dateSelect","true");

        if (dateSelect.equals("false")){
            agent_ivr_date_selection_layout.setVisibility(View.GONE);
            IvrReportApi("","");
        }

        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // These values must be saved before the new fragment is loaded, because its
                // onCreateView and IvrReportApi read them to fetch the chosen page.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("button_clicked", "next");
                editor.putString("dateSelect", "false");
                editor.commit();

                // Each page is a new fragment instance placed on the back stack, not a reload of
                // this one.
                loadFragment(new AgentIvrReportFragment());

            }
        });

        prev_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("button_clicked", "previous");
                editor.putString("dateSelect", "false");
                editor.commit();
                loadFragment(new AgentIvrReportFragment());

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

                // The fields hold the picker output, e.g. a time of 9:05 gives "9:5" after the
                // date, and this text is sent unchanged.
                String from_date_text = from_date.getText().toString();
                String to_date_text = till_date.getText().toString();

                IvrReportApi(from_date_text,to_date_text);
            }
        });

        return view;
    }

    /**
     * Opens a date dialog on today. A picked day is accepted only if it is not after now, and only
     * then does the time dialog open to finish the value.
     */
    public  void date(final TextView textView){
        Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);


        final Calendar calendar1 = Calendar.getInstance();
        // The same pattern formats "now" and parses the built string, so both must follow it
        // exactly.
        @SuppressLint("SimpleDateFormat") final SimpleDateFormat sdfo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final String time = sdfo.format(Calendar.getInstance().getTime());
        final String time_format = new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime());

        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), R.style.MyDatePickerDialogTheme , new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                String mon1;
                // DatePicker months are zero-based, so 1 is added, then month and day are
                // zero-padded, e.g. month 2 and day 5 give "03" and "05".
                if (month +1 <10) {
                    mon1 = "0" + (month +1);
                } else {
                    mon1 = String.valueOf(month +1);
                }

                String day1;
                if (dayOfMonth < 10) {
                    day1 = "0" + dayOfMonth;
                } else {
                    day1 = String.valueOf(dayOfMonth);
                }

                // The current time of day is appended, so picking today gives exactly "now" and
                // passes the check, while any later day is greater and is rejected.
                String givenDateString = year +"-"+mon1+"-"+ day1+" "+time_format;

                try {
                    Date givenDate = sdfo.parse(givenDateString);
                    Date currentDateTimeDate = sdfo.parse(time);

                    // Same or earlier passes; this is compareTo <= 0.
                    if (givenDate.compareTo(currentDateTimeDate) <0 || givenDate.compareTo(currentDateTimeDate) == 0) {
                        timepicker(year, mon1, day1, textView);
                    } else {
                        showSnackbar("Please Select Current or Previous Date");
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    debugMode.ourInstance.printInLog(getContext(), "DatePicker Exception ", String.valueOf(e), "Warning");
                }

            }
        },year,month ,day);

        datePickerDialog.show();
    }

    /**
     * Opens at the current hour and minute in 12-hour display (false), and writes the result into
     * the given field.
     */
    public  void timepicker(final int year , final String mon , final String day, final TextView textView){

        Calendar mcurrentTime = Calendar.getInstance();
        int hour1 = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute1 = mcurrentTime.get(Calendar.MINUTE);

        TimePickerDialog mTimePicker = new TimePickerDialog(getContext(),R.style.MyDatePickerDialogTheme, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {

                // Hour and minute are not padded and no seconds are added, so 14:03 becomes
                // "14:3".
                textView.setText(year+"-"+mon+"-"+day+" "+selectedHour+":"+selectedMinute);

            }
        }, hour1, minute1, false);
        mTimePicker.show();
    }

    /**
     * Starts the loading dialog, picks the URL from the paging state, clears that state and queues
     * a form POST. The dialog is stopped in IvrReportTask, in the error listener, or in the catch
     * below.
     */
    private  void IvrReportApi(final String from_date,final String till_date) {


        try {
            customDialog.startLoading(); //start loading

            SharedPreferences userPreferences = getContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
            final String token = userPreferences.getString("api_token", "");


            final  SharedPreferences pagePreferences = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
            String button_clicked = pagePreferences.getString("button_clicked", "");

            // A first open has no button_clicked, so the default "" selects the base endpoint;
            // "previous" and "next" use the URL that the last response saved.
            if (button_clicked.equals("previous")) {
                URL = pagePreferences.getString("prev_page_url","");
            } else if (button_clicked.equals("next")) {
                URL = pagePreferences.getString("next_page_url","");
            } else {
                URL = "https://panel.example/api/ivr_report";
            }

            // Clearing removes button_clicked, dateSelect and both page URLs, so a later fresh
            // fragment shows the date pickers again unless prev/next sets them anew.
            SharedPreferences.Editor editor = pagePreferences.edit();
            editor.clear();
            editor.commit();

            // A new queue is made per call, and the finished listener stops it once this request
            // ends, so its worker threads do not linger.
            RequestQueue queue = Volley.newRequestQueue(getContext());
            @SuppressLint("WrongConstant") StringRequest postRequest = new StringRequest(Request.Method.POST, URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            IvrReportTask(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            customDialog.stopLoading(); //stop loading
                            // The dialog is closed first even if the fragment has been detached;
                            // the snackbar needs the attached view and context.
                            if (!isAdded()) return;


                            showSnackbar("Some Error Occurred!! Try again");
                        }
                    }
            ) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    params.put("Authorization", "Bearer " + token);
                    return params;
                }

                @Override
                protected Map<String, String> getParams() {
                    // Page-URL requests still send these keys, as empty strings when the call came
                    // from the dateSelect path.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("from_date", from_date);
                    params.put("till_date", till_date);
                    return params;
                }
            };

            // Each attempt waits up to 90000 ms, using Volley's default retry count and backoff
            // multiplier.
            postRequest.setRetryPolicy(new DefaultRetryPolicy( //Retry Policy
                    90000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            queue.add(postRequest);
            queue.addRequestFinishedListener(finished -> queue.stop());
        } catch (Exception e) {
            e.printStackTrace();
            customDialog.stopLoading(); //stop loading

            showSnackbar("Some Error Occurred!!");
            debugMode.ourInstance.printInLog(getContext(), "Ivr API Exception ", String.valueOf(e), "Log");
        }
    }

    /**
     * Expects {status, data:{data:[rows], prev_page_url, next_page_url}}. "data" is read with
     * getString and parsed again, so it must hold a JSON object or its text.
     */
    private  void IvrReportTask(String result) {
        try {
            customDialog.stopLoading(); //stop loading
            // Returns after stopping the dialog when detached, because the views and getContext
            // below need an attached fragment.
            if (!isAdded()) return;
            jsonObject= new JSONObject(result);
            String status = jsonObject.getString("status");
            if (status.equals("success")) {
                String data = jsonObject.getString("data");
                JSONObject data_obj = new JSONObject(data);
                jsonArray = data_obj.getJSONArray("data");

                // isNull is also true for an index past the end, so an empty array goes to the
                // no-data branch.
                if (!jsonArray.isNull(0)) {

                    agent_ivr_date_selection_layout.setVisibility(View.GONE);
                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            // In created_at, T and Z are each replaced by a space, which leaves a
                            // trailing space; call_time gets " Sec" and credits " Credits". A
                            // missing key throws, is caught below, and the rows added before it
                            // are kept.
                            arrayList.add(new AgentIvrReportInfo(jsonObject.getString("id"),jsonObject.getString("exact_src"),(jsonObject.getString("created_at").replace("Z"," ").replace("T"," ")),jsonObject.getString("dial_status"),(jsonObject.getString("call_time")+" Sec"),jsonObject.getString("name"),jsonObject.getString("extension"),(jsonObject.getString("credits")+" Credits"),jsonObject.getString("number"),jsonObject.getString("circle"),jsonObject.getString("operator"),jsonObject.getString("uniqueid")));


                        }


                    } catch (JSONException e) {
                        e.printStackTrace();

                        showSnackbar("Some error occurred!");
                        debugMode.ourInstance.printInLog(getContext(), "Ivr Report data Exception ", String.valueOf(e), "Error");
                    }

                    // With org.json, getString on a JSON null returns the text "null", so a button
                    // is shown and its URL saved only when a real link exists.
                    String prev = data_obj.getString("prev_page_url");
                    if(!prev.equals("null")) {
                        prev_btn.setVisibility(View.VISIBLE);
                        SharedPreferences sharedPreferences = getContext().getSharedPreferences("ReportDetails",Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        editor.putString("prev_page_url",prev);
                        editor.commit();
                    }
                    String next = data_obj.getString("next_page_url");
                    if(!next.equals("null")) {
                        next_btn.setVisibility(View.VISIBLE);
                        SharedPreferences sharedPreferences = getContext().getSharedPreferences("ReportDetails",Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        editor.putString("next_page_url",next);
                        editor.commit();
                    }


                    // A new adapter is built for each response, over the same arrayList.
                    rv.setVisibility(View.VISIBLE);
                    rv.setHasFixedSize(true);
                    rv.setLayoutManager(new LinearLayoutManager(getContext()));
                    AgentIvrReportAdapter adapter = new AgentIvrReportAdapter(arrayList, getContext());
                    rv.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    adapter.setOnItemClickListener(new AgentIvrReportAdapter.onRecylerViewItemClickListener() {
                        @Override
                        public void onItemClickListener(View v, int position) {

                            // The row's recording id becomes a .wav URL that is handed to any app
                            // able to view it.
                            Uri uri = Uri.parse("https://recordings.example/"+arrayList.get(position).getRecording()+".wav");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    });
                } else {
                    // No rows: the pickers are hidden too, and only the no-data view remains.
                    rv.setVisibility(View.GONE);
                    agent_ivr_date_selection_layout.setVisibility(View.GONE);
                    no_data_layout.setVisibility(View.VISIBLE);
                }


            } else if (status.equals("Unauthorized") || status.equals(" Unauthorized ")) {
                new DashboardActivity().UnauthorizeTask(getContext());
            } else {
                // Any other status shows no-data but leaves the date pickers as they were, so the
                // user can run the report again.
                rv.setVisibility(View.GONE);
                no_data_layout.setVisibility(View.VISIBLE);
            }


        } catch (JSONException e) {
            // Malformed JSON lands here; the loading dialog was already stopped at the top.
            e.printStackTrace();

            showSnackbar("Something bad happened!");
            debugMode.ourInstance.printInLog(getContext(), "Ivr Report OnPost Exception ", String.valueOf(e), "Error");
        }
    }

    /**
     * Replaces the framelayout content and pushes the change onto the back stack, so Back returns
     * to the previous page.
     */
    public void loadFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        fragmentTransaction.replace(R.id.framelayout,fragment);
        fragmentTransaction.addToBackStack("DashboardActivity");
        fragmentTransaction.commit();
        debugMode.ourInstance.printInLog(getContext(), "Fragment", "Inside "+fragment, "Message");
    }
    /**
     * Anchored to this fragment's root view, with setDuration(5000) overriding LENGTH_LONG; it
     * needs an attached context for the colours.
     */
    public void showSnackbar(String message) {

        Snackbar snackbar = Snackbar.make(view, ""+message
                , Snackbar.LENGTH_LONG).setDuration(5000);
        snackbar.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        snackbar.setBackgroundTint(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        snackbar.show();
    }
}
