/*
 * Shows the signed-in user's stored profile and lets them choose which SIM the app uses, then
 * sends that choice to the server. onCreateView fills the text views from the "UserData"
 * preferences and records itself as the current fragment. It then calls simInfoTask, which reads
 * the active subscriptions into the static CarrierName, SimSlot and ICCID lists and labels or
 * hides the radio buttons. Checking a radio button sets sim_no; the done button maps that label to
 * an ICCID in sim_serial, and updateSimNumberApi posts it. On a "success" reply, afterVerification
 * saves sim_no and sim_serial back to "UserData", and refreshFragment rebuilds the view so the new
 * slot shows.
 */
package com.calmeren.trooptracker_autodialer.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.model.CustomDialog;
import com.calmeren.trooptracker_autodialer.model.debugMode;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProfileFragment extends Fragment implements View.OnClickListener {

    View view;
    TextView name, mobileNumber, emailId, type, location, sim_selected;
    Button btn_done_switch, btn_switch_sim;
    CardView switch_sim_layout;
    RelativeLayout selected_sim_layout;
    RadioGroup radioGroup;
    RadioButton radioButton_sim, radioButton_sim1, radioButton_sim2;
    /**
     * Set by simInfoTask when more than one active subscription exists. onClick uses it to decide
     * whether the chosen label may select the second ICCID.
     */
    boolean dualSim = false;
    /**
     * sim_no holds the label "Sim 1" or "Sim 2" set by the radio listener. sim_serial holds the
     * ICCID that onClick picks for that label; it is what the request body sends and what the
     * preferences store.
     */
    String sim_serial, sim_no;

    private SubscriptionManager mSubscriptionManager;
    /**
     * Filled in parallel by simInfoTask, one entry per active subscription in the order the list
     * returns them, so index i of CarrierName, SimSlot and ICCID describes the same SIM. Being
     * static, they are shared by every instance and rebuilt each time simInfoTask runs on API 23
     * or later.
     */
    public static ArrayList<String> CarrierName;
    public static ArrayList<String> SimSlot;
    public static ArrayList<String> ICCID;
    public static List<SubscriptionInfo> subInfoList;
    CustomDialog customDialog;


    public ProfileFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile, container, false);
        getActivity().setTitle("Profile");
        // Records this screen's name under "currentFragmentName" in the "CurrentFragment"
        // preferences. commit writes it synchronously, before the rest of the view is built.
        SharedPreferences.Editor editorCurrentFragment = getContext().getSharedPreferences("CurrentFragment", Context.MODE_PRIVATE).edit();
        editorCurrentFragment.putString("currentFragmentName", "ProfileFragment");
        editorCurrentFragment.commit();
        name = view.findViewById(R.id.name);
        mobileNumber = view.findViewById(R.id.mobileNumber);
        emailId = view.findViewById(R.id.emailId);
        type = view.findViewById(R.id.type);
        location = view.findViewById(R.id.location);
        sim_selected = view.findViewById(R.id.sim_selected);
        btn_done_switch = view.findViewById(R.id.done_switch_sim_button);
        btn_switch_sim = view.findViewById(R.id.switch_sim_button);

        switch_sim_layout = view.findViewById(R.id.sim_selection_layout);
        selected_sim_layout = view.findViewById(R.id.sim_selected_layout);

        emailId.setMovementMethod(new ScrollingMovementMethod());

        radioGroup = view.findViewById(R.id.p_sim_radio_group);
        radioButton_sim1 = view.findViewById(R.id.p_radio_sim1);
        radioButton_sim2 = view.findViewById(R.id.p_radio_sim2);
        // Starts with no slot checked. The done button is only made visible by the listener below,
        // once the user chooses a slot.
        radioGroup.clearCheck();

        customDialog = new CustomDialog(getActivity());


        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked radio to the slot label kept in sim_no and reveals the done
                // button; for example, checking p_radio_sim2 sets sim_no to "Sim 2".
                radioButton_sim = group.findViewById(checkedId);
                if (checkedId != 0) {
                    int selectedId = radioButton_sim.getId();
                    if (selectedId == R.id.p_radio_sim1) {
                        sim_no = "Sim 1";
                        btn_done_switch.setVisibility(View.VISIBLE);
                    } else if (selectedId == R.id.p_radio_sim2) {
                        sim_no = "Sim 2";
                        btn_done_switch.setVisibility(View.VISIBLE);
                    }
                }
            }
        });


        SharedPreferences sharedPreferences = getContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
        String Name = sharedPreferences.getString("user_name", "");
        String Mobile = sharedPreferences.getString("mobile", "");
        String Email = sharedPreferences.getString("user_email", "");
        String Type = sharedPreferences.getString("user_type", "");
        String sim_slot = sharedPreferences.getString("sim_slot", "");
        // Each key falls back to an empty string when absent, except the address, which falls back
        // to "India".
        String loc = sharedPreferences.getString("user_address", "India");

        name.setText("Hey " + Name + " !");
        mobileNumber.setText(Mobile);
        emailId.setText(Email);
        type.setText(Type);
        // sim_slot holds the "Sim 1" or "Sim 2" label that afterVerification saves after a
        // successful switch.
        sim_selected.setText(sim_slot);
        location.setText(loc);

        btn_switch_sim.setOnClickListener(this);
        btn_done_switch.setOnClickListener(this);

        // Runs after the radio buttons are bound, because it relabels or hides them from the
        // subscription data.
        simInfoTask();
        return view;
    }

    @Override
    public void onClick(View v) {
        try{
        int id = v.getId();
        if (id == R.id.switch_sim_button) {
            // The switch button swaps the summary of the current slot for the selection card.
            selected_sim_layout.setVisibility(View.GONE);
            switch_sim_layout.setVisibility(View.VISIBLE);
        } else if (id == R.id.done_switch_sim_button) {
            // With two SIMs, the label picks index 0 or 1 of ICCID. With one SIM, the only ICCID
            // is used whatever label is set. Example: dualSim true and sim_no "Sim 2" gives
            // sim_serial = ICCID.get(1).
            if (dualSim) {
                if (sim_no.equals("Sim 1")) {
                    sim_serial = ICCID.get(0);
                } else if (sim_no.equals("Sim 2")) {
                    sim_serial = ICCID.get(1);
                }
            }else {
                sim_serial = ICCID.get(0);
            }
            updateSimNumberApi();
        }
        }catch (Exception e){
            // A failure here, such as an empty ICCID list or an unset sim_no, is only printed, and
            // no request is sent.
            e.printStackTrace();
        }
    }


    public void simInfoTask() {
        try {
            // getActiveSubscriptionInfoList needs API 23 (M). Below that level, the lists and
            // subInfoList are not rebuilt here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CarrierName = new ArrayList<>();
                SimSlot = new ArrayList<>();
                ICCID = new ArrayList<>();
                mSubscriptionManager = SubscriptionManager.from(getContext());
                subInfoList = mSubscriptionManager.getActiveSubscriptionInfoList();
                for (SubscriptionInfo subscriptionInfo : subInfoList) {
                    CarrierName.add(String.valueOf(subscriptionInfo.getCarrierName()));
                    SimSlot.add(String.valueOf(subscriptionInfo.getSimSlotIndex()));
                    ICCID.add(String.valueOf(subscriptionInfo.getIccId()));
                }
            }

            // With more than one subscription, both buttons get their carriers' names. Otherwise
            // the switch button is hidden and only the radio matching the SIM's slot index stays;
            // for example, a single SIM at slot index 1 hides p_radio_sim1 and labels the second
            // button with CarrierName.get(0).
            if (subInfoList.size() > 1) {
                dualSim = true;
                radioButton_sim1.setText("Sim 1-[ " + CarrierName.get(0) + " ]");
                radioButton_sim2.setText("Sim 2-[ " + CarrierName.get(1) + " ]");
            } else {
                dualSim = false;
                btn_switch_sim.setVisibility(View.GONE);

                if (SimSlot.get(0).equals("1")) {
                    radioButton_sim1.setVisibility(View.GONE);
                    radioButton_sim2.setText("Sim 2-[ " + CarrierName.get(0) + " ]");
                } else if (SimSlot.get(0).equals("0")) {
                    radioButton_sim2.setVisibility(View.GONE);
                    radioButton_sim1.setText("Sim 1-[ " + CarrierName.get(0) + " ]");
                }
            }
        } catch (Exception e) {
            // Any failure, including an empty or missing subscription list reaching
            // SimSlot.get(0), ends in the same generic snackbar.
            e.printStackTrace();
            showSnackbar("Oops! Some Error Occurred.");
        }
    }

    public void showSnackbar(String Message) {
        // Concatenating with the empty string turns a null message into the text "null" rather
        // than throwing. The duration is fixed at 5000 ms, overriding LENGTH_LONG.
        Snackbar snackbar = Snackbar.make(view, "" + Message, Snackbar.LENGTH_LONG).setDuration(5000);
        snackbar.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        snackbar.setBackgroundTint(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        snackbar.show();
    }

    private void updateSimNumberApi() {
        try {
            // The loading dialog opened here is closed by afterVerification when a reply arrives,
            // by the error listener, or by the catch below.
            customDialog.startLoading();
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
            final String user_name = sharedPreferences.getString("username", "");
            final String api_token = sharedPreferences.getString("api_token", "");
            final String prefix_url = sharedPreferences.getString("api_url_prefix", "");

            RequestQueue MyRequestQueue = Volley.newRequestQueue(getContext());
            // The endpoint path is appended straight to the stored prefix, so any separator must
            // already be at the end of that prefix.
            String url = prefix_url + "api/sim_serial_number";
            StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            afterVerification(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    customDialog.stopLoading();
                    showSnackbar("Some Error Occurred!");
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Sends the stored api_token as a bearer token with the request.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    params.put("Authorization", "Bearer " + api_token);
                    return params;
                }

                @Override
                protected Map<String, String> getParams() {
                    // The form body carries the stored username and the ICCID picked in onClick.
                    // sim_serial is read when Volley builds the body, after the done button has
                    // set it.
                    Map<String, String> MyData = new HashMap<String, String>();
                    MyData.put("username", user_name);
                    MyData.put("sim_number", sim_serial);
                    return MyData;
                }
            };
            MyRequestQueue.add(MyStringRequest);
            // A new queue is created for each call. Once its single request finishes, with a reply
            // or an error, the queue is stopped so its dispatcher threads end.
            MyRequestQueue.addRequestFinishedListener(finished -> MyRequestQueue.stop());
        } catch (Exception e) {
            showSnackbar("Oops ! Something went wrong!");
            e.printStackTrace();
            customDialog.stopLoading();
            debugMode.ourInstance.printInLog(getContext(), "Verification API Exception ", String.valueOf(e), "Log");
        }
    }

    private void afterVerification(String response) {
        try {
            customDialog.stopLoading();
            JSONObject jsonObject = new JSONObject(response);
            // Only a "status" value of "success" counts as accepted. A missing key or a non-JSON
            // body throws and lands in the outer catch.
            if (jsonObject.getString("status").equals("success")) {
                try {
                    SharedPreferences.Editor editor = getContext().getSharedPreferences("UserData", Context.MODE_PRIVATE).edit();
                    // Stores both the slot label and its ICCID. The label is what onCreateView
                    // shows in sim_selected after the refresh below.
                    editor.putString("sim_slot", sim_no);
                    editor.putString("sim_number", sim_serial);
                    editor.commit();
                    refreshFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                    debugMode.ourInstance.printInLog(getContext(), "Exception ", String.valueOf(e), "Warning");
                }
            } else {
                showSnackbar("Updation Failed!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            showSnackbar("Something Bad Happened!");
            debugMode.ourInstance.printInLog(getContext(), "Exception ", String.valueOf(e), "Error");
        }
    }

    // Detach and reattach, in two transactions (in one they cancel out), to rebuild the view with the updated SIM data
    public void refreshFragment() {
        getFragmentManager().beginTransaction().detach(this).commitNow();
        getFragmentManager().beginTransaction().attach(this).commitNow();
    }

}
