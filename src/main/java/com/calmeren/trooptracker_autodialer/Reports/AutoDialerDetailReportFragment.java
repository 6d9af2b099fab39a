/*
 * Fetches one page of details for an auto-dialer report entry and shows it as a list with previous
 * and next buttons. onCreateView takes the entry id from the "ReportDetails" preferences, then
 * calls AutodialerDetailReportApi, which picks the URL and posts. The answer goes to
 * AutodialerDetailReportTask, which fills arrayList, binds the adapter and stores the page links.
 * Paging is a round trip through the "IndividualReportDetails" preferences: a button stores which
 * way to go and opens a fresh instance of this fragment. That instance's request reads the choice
 * and the stored link, then clears the store before the new answer writes its own links.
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
import com.calmeren.trooptracker_autodialer.Adapter.AutodialerDetailsAdapter;
import com.calmeren.trooptracker_autodialer.Adapter.AutodialerDetailsInfo;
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

/**
 * Shows the numbers, statuses and durations of one auto-dialer report entry, paged through the
 * "IndividualReportDetails" preferences.
 */
public class AutoDialerDetailReportFragment extends Fragment {
    TextView prev_btn,next_btn;
    /**
     * In a fresh instance URL stays null until AutodialerDetailReportApi sets it, and
     * autodialer_report_id stays null until onCreateView reads it.
     */
    String autodialer_report_id,URL;
    SharedPreferences sharedPreferences;
    RecyclerView rv;
    CustomDialog customDialog;
    ArrayList<AutodialerDetailsInfo> arrayList;
    LinearLayout no_record_layout;
    private JSONArray jsonArray;
    /**
     * jsonObject is reused: it first holds the whole answer, then each row in turn inside the
     * loop.
     */
    JSONObject jsonObject;
    View view;

    public AutoDialerDetailReportFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fragment_autodialer_detail_report, container, false);
        getActivity().setTitle("Autodialer Report");

        sharedPreferences = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
        // Read only when not already set, so a view recreated on the same instance keeps its id.
        // It is "" when no id was stored.
        if (autodialer_report_id == null) autodialer_report_id = sharedPreferences.getString("autodialer_report_id","");

        final SharedPreferences.Editor editor = sharedPreferences.edit();
        // Clears every "ReportDetails" key right after the read, so the stored id is taken only
        // once.
        editor.clear();
        editor.commit();

        next_btn = view.findViewById(R.id.btn_next_add_report);
        prev_btn = view.findViewById(R.id.btn_prev_add_report);

        // Both buttons write and commit their choice before loadFragment, because the new instance
        // reads "button_clicked" while building its request. Each press also adds this screen to
        // the back stack, so Back steps through the earlier pages.
        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = getContext().getSharedPreferences("IndividualReportDetails", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("button_clicked","next");
                editor.commit();
                loadFragment(new AutoDialerDetailReportFragment());
            }
        });
        prev_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = getContext().getSharedPreferences("IndividualReportDetails", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("button_clicked","previous");
                editor.commit();
                loadFragment(new AutoDialerDetailReportFragment());
            }
        });

        // Must exist before AutodialerDetailReportApi is called, because that method starts the
        // loading dialog at once.
        customDialog=new CustomDialog(getActivity());

        rv=view.findViewById(R.id.autodialer_details_rv);
        no_record_layout=view.findViewById(R.id.autodialer_detail_no_data);

        arrayList = new ArrayList<AutodialerDetailsInfo>();

        AutodialerDetailReportApi();
        return view;
    }
    /**
     * Loads one page of auto-dialer details. The stored paging button picks the prev or next URL,
     * and with none it posts again to this screen's page, at first the details endpoint. entry_id
     * is sent every time.
     */
    private void AutodialerDetailReportApi() {
        try {
            customDialog.startLoading();
            SharedPreferences userPreferences = getContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
            final String api_token = userPreferences.getString("api_token", "");

            SharedPreferences prefspage = getContext().getSharedPreferences("IndividualReportDetails", Context.MODE_PRIVATE);
            String buttonClicked = prefspage.getString("button_clicked","");

            // After "next", the stored next_page_url is posted; after "previous", the stored
            // prev_page_url. With no button stored and URL still null, the first page of the
            // details endpoint is used. If a button is stored but its link is missing, the URL is
            // empty.
            if(buttonClicked.equals("previous")){
                URL = prefspage.getString("prev_page_url","");
            }else if(buttonClicked.equals("next")){
                URL = prefspage.getString("next_page_url","");
            }else if (URL == null) {
                URL = "https://panel.example/api/autodialer_report_details";
            }
            SharedPreferences.Editor editor = prefspage.edit();
            // Clears the choice and both links before sending, so afterwards only the answer's own
            // links are stored. A later instance opened without a press therefore starts again
            // from the default URL.
            editor.clear();
            editor.commit();

            // A new queue is made for each request. The finished listener below stops it once this
            // request ends, whether it succeeded or failed.
            RequestQueue queue = Volley.newRequestQueue(getContext());
            StringRequest sr = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    AutodialerDetailReportTask(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The dialog is stopped before the isAdded check so it never stays open. The
                    // snackbar needs the view and a context, which a detached fragment no longer
                    // has.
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

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // entry_id goes in the form body of every page request, including the ones
                    // sent to the prev and next links.
                    params.put("entry_id", autodialer_report_id);
                    return params;
                }
            };
            // Each attempt may take 90 seconds, with Volley's default retry count and backoff
            // multiplier.
            sr.setRetryPolicy(new DefaultRetryPolicy(90000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(sr);
            queue.addRequestFinishedListener(finished -> queue.stop());
        }catch (Exception e){
            e.printStackTrace();
            customDialog.stopLoading();
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(), "Autodialer ReportDetails API Exception ", String.valueOf(e), "Log");
        }
    }

    private void AutodialerDetailReportTask(String response) {
        try {
            customDialog.stopLoading();
            // When the answer arrives after the fragment has left its activity, nothing touches
            // the views or the preferences.
            if (!isAdded()) return;
            jsonObject = new JSONObject(response);
            String jsonResult = jsonObject.getString("status");

            if (jsonResult.equals("success")) {
                String jsonData = jsonObject.getString("data");
                // The answer's "data" is expected to be an object holding the rows in its own
                // "data" array, plus prev_page_url and next_page_url.
                JSONObject jsonReportsData = new JSONObject(jsonData);
                jsonArray = jsonReportsData.getJSONArray("data");

                // isNull(0) is true for an empty array because index 0 is absent, so an empty page
                // shows the no-record layout instead.
                if (!jsonArray.isNull(0)) {
                    // A bad row stops the loop but keeps the rows already added. The page links
                    // and the adapter below are still set.
                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);

                            arrayList.add(new AutodialerDetailsInfo(jsonObject.getString("number"), jsonObject.getString("status"), jsonObject.getString("duration")));
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                        debugMode.ourInstance.printInLog(getContext(), "AutodialerReportDetails Data Exception ", String.valueOf(e), "Error");
                    }
                    // org.json returns a JSON null as the text "null", so a missing link neither
                    // shows its button nor stores anything. For example, an answer with
                    // prev_page_url null and next_page_url set makes only the next button visible.
                    String prev_page_url = jsonReportsData.getString("prev_page_url");
                    if(!prev_page_url.equals("null")){
                        prev_btn.setVisibility(View.VISIBLE);
                        SharedPreferences prefspage = getContext().getSharedPreferences("IndividualReportDetails", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefspage.edit();
                        editor.putString("prev_page_url", prev_page_url);
                        editor.commit();
                    }
                    String next_page_url = jsonReportsData.getString("next_page_url");
                    if(!next_page_url.equals("null")){
                        next_btn.setVisibility(View.VISIBLE);
                        SharedPreferences prefspage = getContext().getSharedPreferences("IndividualReportDetails", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefspage.edit();
                        editor.putString("next_page_url", next_page_url);
                        editor.commit();
                    }
                    rv.setHasFixedSize(true);
                    rv.setLayoutManager(new LinearLayoutManager(getContext()));
                    AutodialerDetailsAdapter adapter = new AutodialerDetailsAdapter(arrayList, getContext());
                    rv.setAdapter(adapter);
                }
                else {
                    rv.setVisibility(View.GONE);
                    no_record_layout.setVisibility(View.VISIBLE);
                }
            }
            else if(jsonResult.equals("Unauthorized") || jsonResult.equals(" Unauthorized ")){
                new DashboardActivity().UnauthorizeTask(getContext());
            }


        }catch (JSONException e){
            e.printStackTrace();
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(), "AutodialerReportDetails OnPost Exception ", String.valueOf(e), "Error");
        }
    }

    public void loadFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.framelayout,fragment);
        fragmentTransaction.addToBackStack("DashboardActivity");
        fragmentTransaction.commit();
        debugMode.ourInstance.printInLog(getContext(), "Fragment", "Inside "+fragment, "Message");
    }

    public void showSnackbar(String msg){
        // The "" prefix turns a null message into the text "null" instead of throwing. setDuration
        // replaces LENGTH_LONG with 5000 ms.
        Snackbar snackbar = Snackbar.make(view,""+msg,Snackbar.LENGTH_LONG).setDuration(5000);
        snackbar.setTextColor(ContextCompat.getColor(getContext(),R.color.colorPrimaryDark));
        snackbar.setBackgroundTint(ContextCompat.getColor(getContext(),R.color.colorPrimary));
        snackbar.show();
    }
}
