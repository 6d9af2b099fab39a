/*
 * Shows the per-number delivery rows of one bulk WhatsApp entry, fetched by posting the entry id
 * to a paged report endpoint. The id comes from the "ReportDetails" preferences, which
 * onCreateView then clears, while paging state lives in a separate "IndividualReportDetails" file.
 * The next and previous buttons store their choice there and open a new instance.
 * WhatsappDetailReportApi reads that choice to pick the stored page URL and clears the file, and
 * WhatsappDetailReportTask writes the new page links back once the response arrives.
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
import com.calmeren.trooptracker_autodialer.Adapter.BulkWhatsappDetailsAdapter;
import com.calmeren.trooptracker_autodialer.Adapter.BulkWhatsappDetailsInfo;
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

public class BulkWhatsappDetailReportFragment extends Fragment {
    View view;
    RecyclerView rv;
    JSONObject jsonObject;
    private JSONArray jsonArray;
    CustomDialog customDialog;
    ArrayList<BulkWhatsappDetailsInfo> arrayList;
    /**
     * URL keeps the last requested endpoint for the life of this instance; bulkwhatsapp_id holds
     * the entry whose rows are shown.
     */
    String URL,bulkwhatsapp_id;
    LinearLayout no_record_layout;
    TextView next_btn,prev_btn;
    SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_bulk_whatsapp_detail_report, container, false);
        getActivity().setTitle("Bulk Whatsapp Report");

        sharedPreferences = getContext().getSharedPreferences("ReportDetails", Context.MODE_PRIVATE);
        // Read only while the field is unset, so if this same instance rebuilds its view, as on
        // return through the back stack, it keeps the id even though the store is cleared just
        // below.
        if (bulkwhatsapp_id == null) bulkwhatsapp_id = sharedPreferences.getString("bulkwhatsapp_id", "");

        SharedPreferences.Editor editor=sharedPreferences.edit();
        // Clears every key in ReportDetails, so the id is taken from the store only once.
        editor.clear();
        editor.commit();

        next_btn= view.findViewById(R.id.btn_next_wad_report);
        prev_btn= view.findViewById(R.id.btn_prev_wad_report);
        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Paging state is kept in "IndividualReportDetails", which WhatsappDetailReportApi
                // reads to choose the page URL.
                SharedPreferences.Editor editor=getContext().getSharedPreferences("IndividualReportDetails", Context.MODE_PRIVATE).edit();
                editor.putString("button_clicked","next");
                editor.commit();
                // A new instance is loaded instead of refreshing in place, and the back stack
                // keeps the earlier page.
                loadFragment(new BulkWhatsappDetailReportFragment());
            }
        });

        prev_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor=getContext().getSharedPreferences("IndividualReportDetails", Context.MODE_PRIVATE).edit();
                editor.putString("button_clicked","previous");
                editor.commit();
                loadFragment(new BulkWhatsappDetailReportFragment());
            }
        });

        customDialog = new CustomDialog(getActivity());
        rv=view.findViewById(R.id.whatsapp_detail_rv);
        no_record_layout=view.findViewById(R.id.whatsapp_detail_no_data);
        // A new list for each view, so rows are not added twice when the view is rebuilt.
        arrayList = new ArrayList<>();
        // Runs on every view creation, so a view rebuilt from the back stack fetches its page
        // again.
        WhatsappDetailReportApi();
        return view;
    }

    //Bulk Whatsapp Detail Report API
    private void WhatsappDetailReportApi(){
        try {
            // The loader is closed in the error listener, in WhatsappDetailReportTask and in the
            // catch below.
            customDialog.startLoading();
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
            final String api_token = sharedPreferences.getString("api_token", "");

            // "previous" and "next" select the stored page URLs. Anything else, such as the empty
            // default, reloads this screen's page, at first the first-page endpoint.
            SharedPreferences pagePreferences = getContext().getSharedPreferences("IndividualReportDetails", Context.MODE_PRIVATE);
            final String button_clicked = pagePreferences.getString("button_clicked", "");
            if (button_clicked.equals("previous")) {
                URL = pagePreferences.getString("prev_page_url", "");
            } else if (button_clicked.equals("next")) {
                URL = pagePreferences.getString("next_page_url", "");
            } else if (URL == null) {
                URL = "https://reports.example/api/bulk_whatsapp_report_details";
            }
            // Removes the paging choice and both stored links before the request, so an old choice
            // cannot carry over; the task writes fresh links afterwards.
            SharedPreferences.Editor editor = pagePreferences.edit();
            editor.clear();
            editor.commit();

            RequestQueue queue= Volley.newRequestQueue(getContext());
            StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    WhatsappDetailReportTask(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    customDialog.stopLoading();
                    // The loader is stopped before the attachment check, so it closes even after
                    // the fragment has left, while the snackbar needs a view.
                    if (!isAdded()) return;
                    showSnackbar("Some Error Occurred!! Try again");
                }
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    params.put("Authorization","Bearer "+api_token);
                    return params;
                }
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // The entry id goes in the form body and is sent again with every paged URL as
                    // well.
                    params.put("obd_entry_id", bulkwhatsapp_id);

                    return params;
                }
            };
            // The timeout is 90000 ms per attempt, with Volley's default retries and backoff.
            request.setRetryPolicy(new DefaultRetryPolicy(90000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(request);
            // The queue serves this one request and is stopped once it finishes.
            queue.addRequestFinishedListener(finished -> queue.stop());

        }catch (Exception e){
            e.printStackTrace();
            customDialog.stopLoading();
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(), "Whatsapp ReportDetails API Exception ", String.valueOf(e), "Log");
        }
    }

    /**
     * Handles the report. On success with rows it fills the list, stores the page links and shows
     * the button for each link that exists; an empty array shows the no-record layout.
     */
    private void WhatsappDetailReportTask(String response){
        try {
            customDialog.stopLoading();
            if (!isAdded()) return;
            jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            if (status.equals("success")) {
                String data = jsonObject.getString("data");
                JSONObject data_obj = new JSONObject(data);
                jsonArray = data_obj.getJSONArray("data");
                // isNull(0) is true for an empty array as well as for a null first entry.
                if (!jsonArray.isNull(0)) {
                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            // scheduleTime has Z and T turned into spaces, and any percent-escapes
                            // are then decoded by Uri.decode.
                            arrayList.add(new BulkWhatsappDetailsInfo(
                                    jsonObject.getString("number"),
                                    jsonObject.getString("status"),
                                    Uri.decode(jsonObject.getString("scheduleTime").replace("Z", " ").replace("T", " "))
                            ));
                        }
                        // Paging and the adapter sit inside the same try as the row loop, so a row
                        // with a missing key skips both and only the snackbar shows.
                        String p_page_url = data_obj.getString("prev_page_url");
                        // A JSON null link reads as the text "null" and leaves both the button and
                        // the store untouched.
                        if (!p_page_url.equals("null")) {
                            prev_btn.setVisibility(View.VISIBLE);
                            SharedPreferences sp = getContext().getSharedPreferences("IndividualReportDetails", Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = sp.edit();
                            // Stored after the request-time clear, so the next paging click finds
                            // it.
                            edit.putString("prev_page_url", p_page_url);
                            edit.commit();
                        }
                        String n_page_url = data_obj.getString("next_page_url");
                        if (!n_page_url.equals("null")) {
                            next_btn.setVisibility(View.VISIBLE);
                            SharedPreferences sp = getContext().getSharedPreferences("IndividualReportDetails", Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = sp.edit();
                            edit.putString("next_page_url", n_page_url);
                            edit.commit();
                        }
                        rv.setHasFixedSize(true);
                        rv.setLayoutManager(new LinearLayoutManager(getContext()));
                        // The adapter is given the whole list built up for this view.
                        BulkWhatsappDetailsAdapter adapter = new BulkWhatsappDetailsAdapter(arrayList, getContext());
                        rv.setAdapter(adapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showSnackbar("Some Error Occurred!! Try again");
                        debugMode.ourInstance.printInLog(getContext(), "BulkWhatsappDetails Data Exception ", String.valueOf(e), "Error");
                    }
                }else {
                    rv.setVisibility(View.GONE);
                    no_record_layout.setVisibility(View.VISIBLE);
                }
            } else if (status.equals("Unauthorized") || status.equals(" Unauthorized ")) {
                // Either spelling of Unauthorized is handled alike; any other status leaves the
                // screen as it is.
                new DashboardActivity().UnauthorizeTask(getContext());
            }
        }catch (JSONException e){
            e.printStackTrace();
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(), "BulkWhatsappDetails OnPost Exception ", String.valueOf(e), "Error");
        }
    }

    //Load Fragment
    public void loadFragment(Fragment fragment) {
        // Replaces the content of R.id.framelayout and adds the change to the back stack, so back
        // returns to the previous page.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.framelayout, fragment);
        transaction.addToBackStack("DashboardActivity");
        transaction.commit();
        debugMode.ourInstance.printInLog(getContext(), "Fragment", "Inside "+ fragment, "Message");
    }

    //Snack Bar to show msg
    public void showSnackbar(String msg){
        // setDuration(5000) replaces LENGTH_LONG with five seconds, and ""+msg shows a null
        // message as "null".
        Snackbar snackbar = Snackbar.make(view, ""+msg, Snackbar.LENGTH_LONG).setDuration(5000);
        snackbar.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        snackbar.setBackgroundTint(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        snackbar.show();
    }
}
