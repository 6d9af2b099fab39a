/*
 * Shows the per-call entries of one bulk voice campaign, requested by an id read from the
 * "ReportDetails" preferences. onCreateView takes that id, clears "ReportDetails", wires the
 * paging buttons and calls VoiceReportDetailApi, whose Volley response goes to
 * VoiceDetailReportTask to fill the RecyclerView. Paging uses a separate "IndividualReportDetails"
 * file. The buttons store which link to follow and load a new instance, whose request reads that
 * link and clears the file before the response stores the next pair of links.
 */
package com.calmeren.trooptracker_autodialer.Reports;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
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
import com.calmeren.trooptracker_autodialer.Adapter.BulkVoiceDetailsAdapter;
import com.calmeren.trooptracker_autodialer.Adapter.BulkVoiceDetailsInfo;
import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.activity.DashboardActivity;
import com.calmeren.trooptracker_autodialer.model.CustomDialog;
import com.calmeren.trooptracker_autodialer.model.debugMode;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BulkVoiceDetailReportFragment extends Fragment {
    LinearLayout no_data_layout;
    CardView voice_report_cardview;
    TextView prev_btn,next_btn;
    RecyclerView rv;
    private JSONArray jsonArray;
    /**
     * Instance fields, so both survive when this instance's view is rebuilt, for example on return
     * from the back stack, and are reused there instead of read again.
     */
    String URL,voice_report_id;
    JSONObject jsonObject;
    /**
     * Rows for the adapter, recreated on each view creation.
     */
    ArrayList<BulkVoiceDetailsInfo> arrayList;
    CustomDialog customDialog;
    View view;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_bulk_voice_detail_report, container, false);
        getActivity().setTitle("Bulk Voice Call Report");

        SharedPreferences sharedpreferences = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
        // Read only when the field is still null; a rebuilt view keeps the id it already has,
        // which matters because the file is cleared on the next lines.
        if (voice_report_id == null) voice_report_id = sharedpreferences.getString("voice_report_id", "");
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Clears every key in ReportDetails, including the id just read.
        editor.clear();
        editor.commit();
        next_btn = view.findViewById(R.id.btn_next_vd_report);
        prev_btn = view.findViewById(R.id.btn_prev_vd_report);
        next_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Paging state lives in its own file, so clearing ReportDetails above does not
                // erase it.
                SharedPreferences sharedpreferences = getContext().getSharedPreferences("IndividualReportDetails", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("button_clicked", "next");
                editor.commit();

                // A fresh instance, so its URL and voice_report_id fields start null.
                loadFragment(new BulkVoiceDetailReportFragment());
            }
        });
        prev_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences sharedpreferences = getContext().getSharedPreferences("IndividualReportDetails", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("button_clicked", "previous");
                editor.commit();
                loadFragment(new BulkVoiceDetailReportFragment());

            }
        });
        rv = view.findViewById(R.id.voice_call_details_rv);
        voice_report_cardview = view.findViewById(R.id.voice_report_detail_cardview);
        no_data_layout = view.findViewById(R.id.bulkvoice_report_detail_no_data);
        customDialog = new CustomDialog(getActivity());
        arrayList = new ArrayList<BulkVoiceDetailsInfo>();

        // Runs on every view creation, so returning to this screen requests the page again into
        // the new list created just above.
        VoiceReportDetailApi();
        return view;
    }
    /**
     * Posts entry_id to the page link chosen by button_clicked, or to a URL kept from an earlier
     * request on this instance, or to the base endpoint when neither exists.
     */
    private void VoiceReportDetailApi(){
        try {
            customDialog.startLoading();
            SharedPreferences sharedpreferences = getContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
            final String api_token = sharedpreferences.getString("api_token", "");

            final SharedPreferences pagePreferences = getContext().getSharedPreferences("IndividualReportDetails", Context.MODE_PRIVATE);
            final String button_clicked = pagePreferences.getString("button_clicked", "");
            if(button_clicked.equals("previous")){
                URL=pagePreferences.getString("prev_page_url", "");
            }else if(button_clicked.equals("next")){
                URL=pagePreferences.getString("next_page_url", "");
            }
            else if (URL == null) {
                URL = "https://reports.example/api/voice_call_report_details";
            }

            // Clearing after the read removes button_clicked and both links, so only the links
            // from the coming response are stored.
            SharedPreferences.Editor editor = pagePreferences.edit();
            editor.clear();
            editor.commit();

            // One queue per request, stopped by the listener below once the request finishes.
            RequestQueue MyRequestQueue = Volley.newRequestQueue(getContext());
            StringRequest MyStringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                public void onResponse(String response) {
                    VoiceDetailReportTask(response);
                }
            }, new Response.ErrorListener() { //Create an error listener to handle errors appropriately.
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The loader is dismissed before the isAdded check; the snackbar needs an
                    // attached fragment.
                    customDialog.stopLoading();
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
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // The id read in onCreateView, sent as an empty string if none was stored.
                    params.put("entry_id",voice_report_id);
                    return params;
                }
            };
            // 90-second timeout, at most one retry, backoff multiplier 1.
            MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(90000, 1, 1f));
            MyRequestQueue.add(MyStringRequest);
            MyRequestQueue.addRequestFinishedListener(finished -> MyRequestQueue.stop());
        } catch (Exception e) {
            // A failure while building or queuing the request closes the loader so the screen is
            // not left blocked.
            e.printStackTrace();
            customDialog.stopLoading();
            showSnackbar("Some Error Occurred!! Try again");

            debugMode.ourInstance.printInLog(getContext(),"Voice ReportDetail API Exception ",String.valueOf(e),"Log");
        }
    }
    /**
     * Expects the same shape as the campaign list: status plus data holding a data array,
     * prev_page_url and next_page_url.
     */
    private void VoiceDetailReportTask(String response){
        try {
            customDialog.stopLoading();
            if (!isAdded()) return;
            jsonObject=new JSONObject(response);
            String status=jsonObject.getString("status");
            if(status.equals("success")){
                String data_string=jsonObject.getString("data");
                JSONObject data_obj = new JSONObject(data_string);

                jsonArray=data_obj.getJSONArray("data");
                // isNull(0) is also true for an empty array, so a page with no rows shows the
                // no-data layout.
                if(!jsonArray.isNull(0)) {
                    // One try covers rows, links and adapter, so a row missing a key stops all of
                    // them: the adapter stays unset and the paging buttons keep their layout
                    // state.
                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            // answer_time has its T and Z replaced by spaces for display.
                            arrayList.add(new BulkVoiceDetailsInfo(jsonObject.getString("id"), jsonObject.getString("number"), jsonObject.getString("extension"), jsonObject.getString("answer_time").replace("Z", " ").replace("T", " "), jsonObject.getString("status")));
                        }

                        // getString returns a JSON null as the text "null", which marks a missing
                        // page and leaves that button hidden or shown as the layout set it.
                        String prev=data_obj.getString("prev_page_url");

                        if(!prev.equals("null")){
                            prev_btn.setVisibility(View.VISIBLE);
                            SharedPreferences sharedpreferences = getContext().getSharedPreferences("IndividualReportDetails", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putString("prev_page_url", prev);
                            editor.commit();
                        }
                        String next=data_obj.getString("next_page_url");

                        if(!next.equals("null")){
                            next_btn.setVisibility(View.VISIBLE);
                            SharedPreferences sharedpreferences = getContext().getSharedPreferences("IndividualReportDetails", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putString("next_page_url", next);
                            editor.commit();
                        }

                        rv.setHasFixedSize(true);
                        rv.setLayoutManager(new LinearLayoutManager(getContext()));

                        // A new adapter for each response; no item click handler is attached here.
                        BulkVoiceDetailsAdapter adapter = new BulkVoiceDetailsAdapter(arrayList, getContext());
                        rv.setAdapter(adapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showSnackbar("Some Error Occurred!! Try again");
                        debugMode.ourInstance.printInLog(getContext(), "BulkVoiceReportDetail Data Exception ", String.valueOf(e), "Warning");
                    }
                }else{
                    no_data_layout.setVisibility(View.VISIBLE);
                    rv.setVisibility(View.GONE);
                }

            } else if (status.equals("Unauthorized") || status.equals(" Unauthorized ")) {
                new DashboardActivity().UnauthorizeTask(getContext());
            }
        } catch (JSONException e) {
            // Covers a body that is not JSON or lacks status, data or its data array.
            e.printStackTrace();
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(),"BulkVoiceReportDetail OnPost Exception ",String.valueOf(e),"Error");
        }
    }

    /**
     * Replaces the current fragment in framelayout and records the swap on the back stack.
     */
    public void  loadFragment(Fragment fragment){
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.framelayout, fragment);
        transaction.addToBackStack("DashboardActivity");
        transaction.commit();

        debugMode.ourInstance.printInLog(getContext(),"Fragment","Inside "+fragment,"Message");

    }
    public void showSnackbar(String mesage) {
        // setDuration overrides LENGTH_LONG, so the bar shows for 5 seconds, anchored on the view
        // kept from onCreateView.
        final Snackbar snackbar = Snackbar.make(view, ""+mesage, Snackbar.LENGTH_LONG).setDuration(5000);
        snackbar.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        snackbar.setBackgroundTint(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        snackbar.show();
    }
}
