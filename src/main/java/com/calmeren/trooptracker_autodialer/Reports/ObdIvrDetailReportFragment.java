/*
 * Shows the paged detail rows for one OBD IVR entry, whose id is read from the "ReportDetails"
 * preferences and then cleared. Paging state lives in the separate "IndividualReportDetails"
 * preferences. The next and previous buttons store a direction there and replace this fragment
 * with a new instance, whose request takes the matching stored link. Each request clears that
 * store before sending, and a successful response writes back the links it contains and fills the
 * list, or shows the no-record layout.
 */
package com.calmeren.trooptracker_autodialer.Reports;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.calmeren.trooptracker_autodialer.Adapter.ObdIvrDetailsAdapter;
import com.calmeren.trooptracker_autodialer.Adapter.ObdIvrDetailsInfo;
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

public class ObdIvrDetailReportFragment extends Fragment {
    View view;
    /**
     * Posted as obd_entry_id. It stays set on this instance when its view is rebuilt.
     */
    String obd_ivr_id;
    SharedPreferences sharedPreferences;
    /**
     * Kept on the instance, so a rebuilt view without a stored direction requests the same page
     * again.
     */
    String URL;
    TextView next_btn, prev_btn;
    LinearLayout no_record_layout;
    ArrayList<ObdIvrDetailsInfo> arrayList;
    RecyclerView rv;
    CustomDialog customDialog;
    JSONObject jsonObject;

    public ObdIvrDetailReportFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_obd_ivr_detail_report, container, false);

        getActivity().setTitle("OBD IVR Report");
        // Holds the entry id. It is a different file from the paging store used by the buttons and
        // the request.
        sharedPreferences = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
        // The id is read on the first view (a view rebuilt from the back stack keeps it) and then
        // all of "ReportDetails" is cleared. A page opened by next or previous sends an empty
        // obd_entry_id.
        if (obd_ivr_id == null) obd_ivr_id = sharedPreferences.getString("obd_ivr_id", "");

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();

        next_btn = view.findViewById(R.id.btn_next_obdd_report);
        prev_btn = view.findViewById(R.id.btn_prev_obdd_report);
        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the direction is written. The links were stored there by
                // ObdIvrDetailReportTask.
                SharedPreferences preferences = getContext().getSharedPreferences("IndividualReportDetails", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("button_clicked", "next");
                editor.commit();
                // The new instance is added to the back stack, so Back returns to this page.
                loadFragment(new ObdIvrDetailReportFragment());

            }
        });

        prev_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences preferences = getContext().getSharedPreferences("IndividualReportDetails", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("button_clicked", "previous");
                editor.commit();
                loadFragment(new ObdIvrDetailReportFragment());
            }
        });

        customDialog = new CustomDialog(getActivity());

        rv = view.findViewById(R.id.obd_ivr_detail_report_rv);
        no_record_layout = view.findViewById(R.id.obd_ivr_detail_no_data);
        arrayList = new ArrayList<>();

        // Requested as soon as the views exist; there is no input step on this screen.
        ObdIvrDetailReportApi();

        return view;
    }

    /**
     * Posts obd_entry_id with the bearer token. The target is the stored previous or next link
     * when a direction was saved, and otherwise this screen's page, at first the details URL.
     */
    private void ObdIvrDetailReportApi() {
        try {
            customDialog.startLoading();
            SharedPreferences userPreferences = getContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
            final String api_token = userPreferences.getString("api_token", "");

            SharedPreferences preferences = getContext().getSharedPreferences("IndividualReportDetails", Context.MODE_PRIVATE);
            // Set only by the paging buttons; the empty default means no direction.
            String page = preferences.getString("button_clicked", "");
            if (page.equals("previous")) {
                URL = preferences.getString("prev_page_url", "");
            } else if (page.equals("next")) {
                URL = preferences.getString("next_page_url", "");
            } else if (URL == null) {
                URL = "https://dialer-backend.example/api/obd_ivr_report_details";
            }

            SharedPreferences.Editor editor = preferences.edit();
            // Consumes the direction and both links before the request; only a successful response
            // with links restores them.
            editor.clear();
            editor.commit();

            RequestQueue requestQueue = Volley.newRequestQueue(getContext());
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    ObdIvrDetailReportTask(response);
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
                    params.put("obd_entry_id", obd_ivr_id);
                    return params;
                }
            };
            // A 90000 ms timeout with one retry, whose timeout doubles to 180000 ms under the 1.0
            // multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    90000,
                    1,
                    1.0f));
            requestQueue.add(stringRequest);
            // A queue is built for every call and stopped once this single request finishes.
            requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        } catch (Exception e) {
            e.printStackTrace();
            customDialog.stopLoading();
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(), "obd_ivr ReportDetails API Exception ", String.valueOf(e), "Log");
        }
    }

    /**
     * Parses {status, data: {data: [...], prev_page_url, next_page_url}} into list rows and page
     * links, or shows the no-record layout for an empty array or any status other than success and
     * unauthorized.
     */
    private void ObdIvrDetailReportTask(String response) {
        try {
            // Stopped before the isAdded guard so the dialog is dismissed even when the fragment
            // is gone.
            customDialog.stopLoading();
            if (!isAdded()) return;
            jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            if (status.equals("success")) {
                String data = jsonObject.getString("data");
                JSONObject json_data_obj = new JSONObject(data);
                JSONArray json_data_arr = json_data_obj.getJSONArray("data");
                // An empty array also counts as null at index 0 and goes to the no-record branch.
                if (!json_data_arr.isNull(0)) {
                    try {
                        for (int i = 0; i < json_data_arr.length(); i++) {
                            jsonObject = json_data_arr.getJSONObject(i);
                            String dialnum = jsonObject.getString("number");
                            String extension = jsonObject.getString("extension");
                            // Each "T" and "Z" becomes a space, leaving a trailing space where the
                            // "Z" was.
                            String date = jsonObject.getString("answer_time").replace("Z", " ").replace("T", " ");
                            String status_call = jsonObject.getString("status");
                            // Uri.decode turns percent escapes back into characters, so "%20" in
                            // the status becomes a space.
                            arrayList.add(new ObdIvrDetailsInfo(dialnum, extension, date, Uri.decode(status_call)));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        debugMode.ourInstance.printInLog(getContext(), "ObdIvrDetails Data Exception ", String.valueOf(e), "Error");
                    }
                    // page links are kept for the next/previous buttons
                    String prev_page_url = json_data_obj.getString("prev_page_url");
                    // A JSON null reads back as "null", so no button is shown and no link is
                    // stored for that direction.
                    if (!prev_page_url.equals("null")) {
                        prev_btn.setVisibility(View.VISIBLE);
                        SharedPreferences preferences = getContext().getSharedPreferences("IndividualReportDetails", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("prev_page_url", prev_page_url);
                        editor.commit();
                    }
                    String next_page_url = json_data_obj.getString("next_page_url");
                    if (!next_page_url.equals("null")) {
                        next_btn.setVisibility(View.VISIBLE);
                        SharedPreferences preferences = getContext().getSharedPreferences("IndividualReportDetails", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("next_page_url", next_page_url);
                        editor.commit();
                    }
                    rv.setHasFixedSize(true);
                    rv.setLayoutManager(new LinearLayoutManager(getContext()));
                    ObdIvrDetailsAdapter adapter = new ObdIvrDetailsAdapter(arrayList, getContext());
                    rv.setAdapter(adapter);
                } else {
                    rv.setVisibility(View.GONE);
                    no_record_layout.setVisibility(View.VISIBLE);
                }
            } else if (status.equals("Unauthorized") || status.equals(" Unauthorized ")) {
                // Matched both with and without surrounding spaces.
                new DashboardActivity().UnauthorizeTask(getContext());
            } else {
                rv.setVisibility(View.GONE);
                no_record_layout.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            // The loading dialog was already stopped at the top, so only the snackbar and log
            // follow.
            e.printStackTrace();
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(), "ObdIvrDetails OnPost Exception ", String.valueOf(e), "Error");
        }
    }

    /**
     * Replaces the activity's framelayout content and records the change on the back stack.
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
