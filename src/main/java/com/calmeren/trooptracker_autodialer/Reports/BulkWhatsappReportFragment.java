/*
 * Shows a paged list of bulk WhatsApp campaign records fetched from the server by a form-encoded
 * POST, with an optional date-time range picked through a date dialog followed by a time dialog.
 * The "ReportDetails" preferences carry state between fragment instances: "dateSelect" and
 * "button_clicked" are written by the paging buttons, "prev_page_url" and "next_page_url" are
 * written by WhatsappReportTask, and "bulkwhatsapp_id" is written on an item click.
 * WhatsappReportApi reads the stored button to pick its URL, then clears the whole preference file
 * before sending. Its response goes to WhatsappReportTask, which fills the RecyclerView and stores
 * any paging links for the next instance.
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
import com.calmeren.trooptracker_autodialer.Adapter.BulkWhatsappReportAdapter;
import com.calmeren.trooptracker_autodialer.Adapter.BulkWhatsappReportInfo;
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

public class BulkWhatsappReportFragment extends Fragment {

    RecyclerView rv;
    Button btn_report;
    TextView from_date,till_date;
    LinearLayout whatsapp_date_selection_layout,no_data_layout;
    /**
     * Holds the inner "data" array of the latest successful response.
     */
    private JSONArray jsonArray;
    /**
     * Holds the top-level response first, then is overwritten by each row object while the list is
     * built.
     */
    JSONObject jsonObject;
    View view;
    CustomDialog customDialog;
    /**
     * Rows are only ever appended; each paging step uses a new fragment instance, so each instance
     * holds a single page.
     */
    ArrayList<BulkWhatsappReportInfo> arrayList;
    /**
     * Set on every call of WhatsappReportApi, either to a stored paging link or to the base report
     * URL.
     */
    String URL;
    TextView next_btn,prev_btn;

    public BulkWhatsappReportFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_bulk_whatsapp_report, container, false);
        getActivity().setTitle("Bulk Whatsapp Report");
        no_data_layout=view.findViewById(R.id.bulkwhatsapp_report_no_data);
        from_date=view.findViewById(R.id.whatsapp_from_date);
        till_date=view.findViewById(R.id.whatsapp_till_date);
        whatsapp_date_selection_layout=view.findViewById(R.id.whatsapp_date_selection_layout);
        btn_report=view.findViewById(R.id.btn_whatsapp_report);
        rv=view.findViewById(R.id.bulkwhatsapp_report);
        arrayList=new ArrayList<>();
        customDialog=new CustomDialog(getActivity());

        next_btn=view.findViewById(R.id.btn_next_wa_report);
        prev_btn=view.findViewById(R.id.btn_prev_wa_report);
        // "dateSelect" defaults to "true", so the date pickers stay visible unless a paging button
        // has just stored "false".
        SharedPreferences sharedPreferences=getContext().getSharedPreferences("ReportDetails",Context.MODE_PRIVATE);
        String check_dateSelection=sharedPreferences.getString("dateSelect","true");
        if (check_dateSelection.equals("false")){
            whatsapp_date_selection_layout.setVisibility(View.GONE);
            // Empty dates are sent because a paging link already points at the wanted page; the
            // stored URL is used, not the range.
            WhatsappReportApi("","");
        }
        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commit() writes the values before the new instance's onCreateView reads them, so
                // that instance skips date selection and requests the next page.
                SharedPreferences.Editor editor=sharedPreferences.edit();
                editor.putString("button_clicked","next");
                editor.putString("dateSelect","false");
                editor.commit();
                loadFragment(new BulkWhatsappReportFragment());
            }
        });
        prev_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same hand-off as the next button, but WhatsappReportApi will then read
                // "prev_page_url".
                SharedPreferences.Editor editor=sharedPreferences.edit();
                editor.putString("button_clicked","previous");
                editor.putString("dateSelect","false");
                editor.commit();
                loadFragment(new BulkWhatsappReportFragment());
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
                // The text comes from timepicker in the form year-MM-dd H:m, with hour and minute
                // not zero-padded, and is sent as typed.
                String fromdate=from_date.getText().toString();
                String tilldate=till_date.getText().toString();
                WhatsappReportApi(fromdate,tilldate);
            }
        });
        return view;
    }
    public void date(TextView textView) {
        // Today's year, month and day become the dialog's starting selection.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        Calendar.getInstance();

        // formattedDate and time are both taken when the dialog opens, so the picked day is
        // compared against that moment.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = dateFormat.format(Calendar.getInstance().getTime());
        SimpleDateFormat time_format = new SimpleDateFormat("HH:mm:ss");
        String time = time_format.format(Calendar.getInstance().getTime());

        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), R.style.MyDatePickerDialogTheme,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        String month,day;
                        // DatePicker months are zero-based, so month 2 becomes "03" after adding
                        // one and padding; single-digit days are padded the same way.
                        int real_month=(monthOfYear+1);
                        if (real_month < 10) {
                            month="0" + real_month;
                        } else {
                            month=String.valueOf(real_month);
                        }
                        if (dayOfMonth < 10) {
                            day = "0" + dayOfMonth;
                        } else {
                            day = String.valueOf(dayOfMonth);
                        }
                        // The picked day gets the current time of day, so picking today gives a
                        // value equal to formattedDate.
                        String selected_date=year+"-"+month+"-"+day+" "+time;
                        Date selected=null;
                        Date current_date= null;
                        try {
                            selected = dateFormat.parse(selected_date);
                            current_date = dateFormat.parse(formattedDate);
                            // The two tests together pass only when the picked moment is strictly
                            // later than now, which means a future day; today or an earlier day
                            // goes on to the time dialog.
                            if (selected.compareTo(current_date)>=0 && selected.compareTo(current_date)!=0){
                                showSnackbar("Please Select Current or Previous Date");
                            }else {
                                timepicker(year,month,day,textView);
                            }
                        } catch (ParseException e) {
                            // A parse failure is logged and no dialog follows, so the text view
                            // keeps its old value.
                            e.printStackTrace();
                            debugMode.ourInstance.printInLog(getContext(),"DatePicker Exception ",String.valueOf(e),"Warning");
                        }
                    }
                }, year, mMonth, mDay);
        datePickerDialog.show();
    }
    public void timepicker(int year,String month,String day,TextView textView){
        // The dialog opens at the current hour and minute; false asks for 12-hour display, but
        // onTimeSet still receives hourOfDay from 0 to 23.
        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker = new TimePickerDialog(getContext(), R.style.MyDatePickerDialogTheme,new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                // hour 9 and minute 5 become " 9:5", so the stored text does not match the
                // yyyy-MM-dd HH:mm:ss pattern used in date().
                textView.setText(year+"-"+month+"-"+day+" "+hourOfDay+":"+minute);
            }
        }, hour, minute, false);
        mTimePicker.show();
    }
    private void WhatsappReportApi(String from_date,String till_date) {
        try {
            // The loader is stopped in WhatsappReportTask, in the error listener, or in the catch
            // block below.
            customDialog.startLoading();
            SharedPreferences preferences_usertoken=getContext().getSharedPreferences("UserData",Context.MODE_PRIVATE);
            // A missing token yields an empty string, sent as a bare "Bearer " header.
            String api_token=preferences_usertoken.getString("api_token","");
            SharedPreferences preferences_urlTask=getContext().getSharedPreferences("ReportDetails",Context.MODE_PRIVATE);
            String click_button=preferences_urlTask.getString("button_clicked","");
            // Any stored value other than "previous" or "next", including none at all, falls back
            // to the first page of the report.
            if (click_button.equals("previous")){
                URL=preferences_urlTask.getString("prev_page_url","");
            }else if(click_button.equals("next")) {
                URL=preferences_urlTask.getString("next_page_url","");
            } else {
                URL="https://panel.example/api/bulk_whatsapp_report";
            }
            SharedPreferences.Editor editor=preferences_urlTask.edit();
            // clear() removes every key in "ReportDetails", including any stored paging links and
            // "bulkwhatsapp_id"; the links become single-use and are stored again only if the
            // response carries them.
            editor.clear();
            editor.commit();
            // A new queue is built for each request; the finished-listener below stops it once the
            // request completes.
            RequestQueue queue= Volley.newRequestQueue(getContext());
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String result) {
                            WhatsappReportTask(result);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            customDialog.stopLoading();
                            // If the fragment was detached while the request ran, nothing is
                            // shown; the loader is still stopped first.
                            if (!isAdded()) return;
                            showSnackbar("Some Error Occurred!! Try again");
                        }
                    }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type","application/x-www-form-urlencoded");
                    // The stored token is sent as a bearer credential on every request, paging
                    // ones included.
                    headers.put("Authorization", "Bearer "+api_token);
                    return headers;
                }
                @Override
                protected Map<String, String> getParams(){
                    // These become the form-encoded body, which is why the Content-Type above is
                    // form-urlencoded.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("from_date",from_date);
                    params.put("till_date",till_date);
                    return params;
                }
            };
            // Allows 90 seconds per attempt, with the library's default retry count and backoff.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(90000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(stringRequest);
            queue.addRequestFinishedListener(finished -> queue.stop());
        }catch (Exception e){
            // Any exception while building or queueing the request stops the loader and reports a
            // generic error.
            e.printStackTrace();
            customDialog.stopLoading();
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(),"WhatsappReport API Exception ",String.valueOf(e),"Log");
        }
    }
    private void WhatsappReportTask(String result) {
        try {
            // Stopping the loader comes before the isAdded check, so it is dismissed even when the
            // fragment is gone.
            customDialog.stopLoading();
            if (!isAdded()) return;
            jsonObject=new JSONObject(result);
            String status=jsonObject.getString("status");
            if (status.equals("success")){
                // The "data" field is read as text and parsed again, which works whether the
                // server sends it as an object or as a quoted JSON string.
                String data=jsonObject.getString("data");
                JSONObject data_obj=new JSONObject(data);
                jsonArray=data_obj.getJSONArray("data");

                // isNull(0) is true both for an empty array and for a null first element, and
                // either case shows the no-data view.
                if (jsonArray.isNull(0)){
                    rv.setVisibility(View.GONE);
                    whatsapp_date_selection_layout.setVisibility(View.GONE);
                    no_data_layout.setVisibility(View.VISIBLE);
                } else {
                    whatsapp_date_selection_layout.setVisibility(View.GONE);
                    try {
                        // A malformed row ends the loop, but rows already added stay in the list
                        // and the page is still shown.
                        for(int i=0;i<jsonArray.length();i++){
                            jsonObject = jsonArray.getJSONObject(i);
                            arrayList.add(new BulkWhatsappReportInfo(jsonObject.getString("id"),
                                    jsonObject.getString("name"),
                                    jsonObject.getString("campaign_name"),
                                    jsonObject.getString("count"),
                                    jsonObject.getString("message"),
                                    jsonObject.getString("campaign_type"),
                                    jsonObject.getString("schedule_time").replace("Z"," ").replace("T"," "),
                                    jsonObject.getString("status")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        debugMode.ourInstance.printInLog(getContext(),"Whatsapp Report data Exception ",String.valueOf(e),"Error");
                    }
                    // getString returns the text "null" for a JSON null, so that text marks a
                    // missing link; a real link is stored and its button shown.
                    String prev_page_url=data_obj.getString("prev_page_url");
                    if (!prev_page_url.equals("null")){
                        prev_btn.setVisibility(View.VISIBLE);
                        SharedPreferences preferences=getContext().getSharedPreferences("ReportDetails",Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor=preferences.edit();
                        editor.putString("prev_page_url",prev_page_url);
                        editor.commit();
                    }
                    // Mirrors the previous-page check, storing the link the next button's new
                    // instance will request.
                    String next_page_url=data_obj.getString("next_page_url");
                    if (!next_page_url.equals("null")){
                        next_btn.setVisibility(View.VISIBLE);
                        SharedPreferences preferences=getContext().getSharedPreferences("ReportDetails",Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor=preferences.edit();
                        editor.putString("next_page_url",next_page_url);
                        editor.commit();
                    }
                    rv.setVisibility(View.VISIBLE);
                    // Each successful response builds a new adapter over the accumulated list.
                    rv.setHasFixedSize(true);
                    rv.setLayoutManager(new LinearLayoutManager(getContext()));
                    BulkWhatsappReportAdapter adapter = new BulkWhatsappReportAdapter(arrayList, getContext());
                    rv.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                    adapter.setOnItemClickListener(new BulkWhatsappReportAdapter.onRecylerViewItemClickListener() {
                        @Override
                        public void onItemClickListener(View view, int position) {
                            // The row's id is handed to the detail screen through "ReportDetails",
                            // the preference file WhatsappReportApi clears on its next call.
                            String bulkWaId = arrayList.get(position).getbulkWaId();
                            SharedPreferences.Editor editor = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE).edit();
                            editor.putString("bulkwhatsapp_id", bulkWaId);
                            editor.commit();
                            loadFragment(new BulkWhatsappDetailReportFragment());
                        }
                    });
                }
            } else if (status.equals("Unauthorized") || status.equals(" Unauthorized ")){
                new DashboardActivity().UnauthorizeTask(getContext());
            } else {
                // Any status other than success or unauthorized shows the no-data view; the date
                // fields stay visible.
                rv.setVisibility(View.GONE);
                no_data_layout.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            // Covers a non-JSON body or a missing "status", "data" or paging field.
            e.printStackTrace();
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(),"Wa Report OnPost Exception ",String.valueOf(e),"Error");
        }
    }
    public void showSnackbar(String msg){
        // setDuration overrides LENGTH_LONG with 5000 ms; the empty-string concatenation turns a
        // null message into "null".
        Snackbar snackbar = Snackbar.make(view,""+msg, Snackbar.LENGTH_LONG).setDuration(5000);
        snackbar.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        snackbar.setBackgroundTint(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        snackbar.show();
    }
    public void loadFragment(Fragment fragment) {
        // create a FragmentManager
        FragmentManager fm = getFragmentManager();
        // create a FragmentTransaction to begin the transaction and replace the Fragment
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // replace the FrameLayout with new Fragment
        fragmentTransaction.replace(R.id.framelayout, fragment);
        // Putting the replaced page on the back stack lets Back return through earlier pages and
        // then to the date selection.
        fragmentTransaction.addToBackStack("DashboardActivity");
        fragmentTransaction.commit();
        debugMode.ourInstance.printInLog(getContext(),"Fragment","Inside "+fragment,"Message");

    }

}
