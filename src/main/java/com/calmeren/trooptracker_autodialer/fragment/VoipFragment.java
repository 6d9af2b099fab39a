/*
 * Hosts a dial screen for calls placed through Calling. onCreateView builds a Calling from the SIP
 * user, server and password stored in "UserData", and starts a 200 ms timer that copies
 * Calling.status into the status text. onStart and onStop register and unregister the library's
 * receivers, together with a local receiver for "YOUR_CUSTOM_ACTION" that opens
 * Voip_Call_Response_Activity in a fresh task. Because onCreateView always runs before onStart,
 * calling exists by the time onStart uses it. Click handling swaps between the dial layout and the
 * in-call controls and switches speakerphone through AudioManager.
 */
package com.calmeren.trooptracker_autodialer.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calmeren.cloudcalling.Calling;
import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.activity.Voip_Call_Response_Activity;
import com.calmeren.trooptracker_autodialer.model.debugMode;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Timer;
import java.util.TimerTask;

public class VoipFragment extends Fragment implements View.OnClickListener {
    View view;
    Calling calling;
    TextView txt_status, txt_outgoing_no;
    TextInputEditText et_number;
    Button btn_calling, btn_mic_off, btn_mic_on, btn_speaker_on, btn_speaker_off, btn_call_end;
    AudioManager audioManager;

    LinearLayout layout_call, layout_call_control;

    /**
     * Passed as the last argument to both initializeManager calls, alongside the stored SIP
     * credentials.
     */
    String ip = "203.0.113.10";
    String username, domain, password;
    /**
     * Replaced by sip_status each time onCreateView runs and cancelled in onDestroyView, which
     * ties the polling to the view's lifetime.
     */
    Timer timer;


    public VoipFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_voip, container, false);
        SharedPreferences.Editor editorCurrentFragment = getContext().getSharedPreferences("CurrentFragment", Context.MODE_PRIVATE).edit();
        editorCurrentFragment.putString("currentFragmentName", "VoipFragment");
        editorCurrentFragment.commit();
        txt_status = view.findViewById(R.id.txt_status);
        txt_outgoing_no = view.findViewById(R.id.txt_outgoing_no);
        et_number = view.findViewById(R.id.et_number);
        btn_calling = view.findViewById(R.id.calling_btn);
        btn_mic_on = view.findViewById(R.id.mic_on_btn);
        btn_mic_off = view.findViewById(R.id.mic_off_btn);
        btn_speaker_off = view.findViewById(R.id.speaker_off_btn);
        btn_speaker_on = view.findViewById(R.id.speaker_on_btn);
        btn_call_end = view.findViewById(R.id.btn_call_end);


        btn_calling.setOnClickListener(this);
        btn_mic_off.setOnClickListener(this);
        btn_mic_on.setOnClickListener(this);
        btn_speaker_on.setOnClickListener(this);
        btn_speaker_off.setOnClickListener(this);
        btn_call_end.setOnClickListener(this);

        layout_call = view.findViewById(R.id.layout_call);
        layout_call_control = view.findViewById(R.id.layout_call_control);

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
        // Missing credentials fall back to empty strings. domain also forms the host part of every
        // dialled address.
        username = sharedPreferences.getString("sip_user", "");
        domain = sharedPreferences.getString("sip_server", "");
        password = sharedPreferences.getString("sip_password", "");


        calling = new Calling(getContext());
        calling.initializeManager(username, domain, password, ip);
        sip_status();
        debugMode.ourInstance.printInLog(getContext(), "VoipFrag ", "call_destroy", "Message");
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter("YOUR_CUSTOM_ACTION");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, intentFilter);
        // Both receivers are registered on every start, before the manager is initialized; onStop
        // undoes both.
        calling.register_broadcast();
        calling.initializeManager(username, domain, password, ip);
        debugMode.ourInstance.printInLog(getContext(), "call_destroy ", "onStart", "Mesasge");

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the polling so status no longer posts to a view that is being torn down.
        timer.cancel();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes what onStart set up, so a stopped fragment receives neither the library's
        // broadcasts nor "YOUR_CUSTOM_ACTION".
        calling.unregister();
        calling.unregister_broadcast();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        debugMode.ourInstance.printInLog(getContext(), "call_destroy", "onStop", "Message");

    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast that matches the filter opens the call-response screen. NEW_TASK lets
            // it start from a receiver context, and CLEAR_TASK empties that task first.
            Intent i = new Intent(context, Voip_Call_Response_Activity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        }
    };

    // Polls the SIP status every 200 ms
    void sip_status() {
        // The first run is after 200 ms, then every 200 ms, on the Timer's own thread rather than
        // the main thread, until onDestroyView cancels it.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                status();
            }
        }, 200L, 200L);
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            if (id == R.id.btn_call_end) {
                // Ending the call also resets the dial screen: the controls are hidden, the dial
                // layout returns, and both number fields are cleared.
                calling.call_disconnect();
                layout_call_control.setVisibility(View.GONE);
                layout_call.setVisibility(View.VISIBLE);
                et_number.setText("");
                txt_outgoing_no.setText("");
            } else if (id == R.id.calling_btn) {
                String phone_number = et_number.getText().toString().trim();
                // An entry that is empty after trim only puts an error on the field, and nothing
                // is dialled.
                if (phone_number.equals("")) {
                    et_number.requestFocus();
                    et_number.setError("Please Enter Mobile Number");
                } else {
                    // The target joins the number to the SIP server; for example, "12345" with
                    // sip_server "pbx" dials "12345@pbx".
                    calling.start_calling(phone_number + "@" + domain);
                    txt_outgoing_no.setText("Calling.." + phone_number);
                    layout_call.setVisibility(View.GONE);
                    layout_call_control.setVisibility(View.VISIBLE);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
            } else if (id == R.id.mic_on_btn) {
                // The mic buttons only swap which of the pair is visible; no audio setting is
                // changed here.
                btn_mic_on.setVisibility(View.GONE);
                btn_mic_off.setVisibility(View.VISIBLE);
            } else if (id == R.id.mic_off_btn) {
                btn_mic_off.setVisibility(View.GONE);
                btn_mic_on.setVisibility(View.VISIBLE);
            } else if (id == R.id.speaker_off_btn) {
                btn_speaker_off.setVisibility(View.GONE);
                btn_speaker_on.setVisibility(View.VISIBLE);
                // Speaker off puts the audio in communication mode first, then turns speakerphone
                // off and wired-headset routing on. The speaker-on branch below reverses both
                // flags and sets the mode last.
                audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(false);
                audioManager.setWiredHeadsetOn(true);
                Toast.makeText(getContext(), "Speaker Off", Toast.LENGTH_SHORT).show();
            } else if (id == R.id.speaker_on_btn) {
                btn_speaker_on.setVisibility(View.GONE);
                btn_speaker_off.setVisibility(View.VISIBLE);
                audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setWiredHeadsetOn(false);
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                Toast.makeText(getContext(), "Speaker On", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // An error in any branch is logged, and the screen stays as it was at the point of
            // failure.
            debugMode.ourInstance.printInLog(getContext(), "Voip onClick Exception ", String.valueOf(e), "Error");
        }

    }

    /**
     * Copies the static Calling.status into the status text. It is called from the timer thread,
     * so the text is set on the main thread through the view's queue, and any exception is logged.
     */
    void status() {
        try {
            String sipStatus = Calling.status;
            txt_status.post(() -> txt_status.setText(sipStatus));
        } catch (Exception ex) {
            debugMode.ourInstance.printInLog(getContext(), "status Exception ", String.valueOf(ex), "Warning");
        }
    }

}
