/*
 * Shows the screen for an incoming SIP call: it plays a ringtone, shows the caller taken from
 * IncomingReceiver's current call, and sends every button tap to the single onClick dispatcher.
 * Answering stops the tone, tells IncomingReceiver to answer, and swaps the incoming-call layout
 * for the in-call controls. Rejecting stops the tone, rejects the call and loads VoipFragment into
 * this activity's frame. Ending the call rejects it and restarts DashboardActivity in a cleared
 * task. The mic buttons only swap icons, while the speaker buttons also change AudioManager
 * routing.
 */
package com.calmeren.trooptracker_autodialer.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.sip.SipAudioCall;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calmeren.cloudcalling.IncomingReceiver;
import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.fragment.VoipFragment;
import com.calmeren.trooptracker_autodialer.model.debugMode;

public class Voip_Call_Response_Activity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The mic and speaker images work as on/off pairs: tapping the visible one hides it and shows
     * its partner.
     */
    ImageView img_btn_answered, img_btn_reject, img_mic_on, img_mic_off, img_speaker_off, img_speaker_on, img_call_end;
    TextView txt_number;
    LinearLayout layout_control, call_layout;

    /**
     * Created and started in onCreate; answer and reject call stop(), and onDestroy calls
     * release().
     */
    MediaPlayer ring;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voip_call__response_);

        // The ringtone starts as soon as the screen opens; the answer and reject buttons stop it,
        // and onDestroy releases it however the screen is left.
        ring = MediaPlayer.create(getApplicationContext(), R.raw.tune);
        ring.start();

        txt_number = findViewById(R.id.txt_incoming_no);
        layout_control = findViewById(R.id.layout_control);
        call_layout = findViewById(R.id.call_layout);

        // Define Image Button
        img_call_end = findViewById(R.id.img_call_end);
        img_mic_off = findViewById(R.id.img_mic_off);
        img_mic_on = findViewById(R.id.img_mic_on);
        img_speaker_off = findViewById(R.id.img_speaker_off);
        img_speaker_on = findViewById(R.id.img_speaker_on);
        img_btn_answered = findViewById(R.id.img_ans);
        img_btn_reject = findViewById(R.id.img_reject);

        // Define the onClick to the Image Button
        img_btn_answered.setOnClickListener(this);
        img_btn_reject.setOnClickListener(this);
        img_mic_off.setOnClickListener(this);
        img_mic_on.setOnClickListener(this);
        img_speaker_on.setOnClickListener(this);
        img_speaker_off.setOnClickListener(this);
        img_call_end.setOnClickListener(this);

        // Runs after txt_number is looked up, because incoming_number writes the caller name into
        // it.
        incoming_number();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ring.release();
    }

    @Override
    public void onClick(View v) {
        // Any exception the inner branches don't catch themselves is logged here at "Error" level,
        // so a failed tap never closes the screen.
        try {

            if (v.getId() == R.id.img_call_end) {
                // Ending the call does not stop the ringtone here; the tone is released only when
                // onDestroy runs.
                layout_control.setVisibility(View.VISIBLE);

                IncomingReceiver.rejectIncomingCall();

                Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
                // NEW_TASK together with CLEAR_TASK starts the dashboard as the root of a fresh
                // task, so Back cannot return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

            } else if (v.getId() == R.id.img_ans) {
                try {

                    // The tone is stopped before the call is answered so it does not keep playing
                    // over the call audio.
                    ring.stop();

                    IncomingReceiver.answerIncomingCall();

                    // Hides the answer/reject row and shows the in-call controls (mic, speaker,
                    // end).
                    call_layout.setVisibility(View.GONE);
                    layout_control.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    debugMode.ourInstance.printInLog(getApplicationContext(), "Exception ", String.valueOf(e), "Warning");

                }
            } else if (v.getId() == R.id.img_mic_on) {
                // The mic buttons only change which icon is visible; they never touch AudioManager
                // or the call.
                img_mic_on.setVisibility(View.GONE);
                img_mic_off.setVisibility(View.VISIBLE);
            } else if (v.getId() == R.id.img_mic_off) {
                img_mic_off.setVisibility(View.GONE);
                img_mic_on.setVisibility(View.VISIBLE);
            } else if (v.getId() == R.id.img_speaker_off) {
                img_speaker_off.setVisibility(View.GONE);
                img_speaker_on.setVisibility(View.VISIBLE);

                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                // Stays in communication mode, turns the speakerphone off and marks the wired
                // headset as the route.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(false);
                audioManager.setWiredHeadsetOn(true);

                Toast.makeText(getApplicationContext(), "Speaker Off", Toast.LENGTH_SHORT).show();

            } else if (v.getId() == R.id.img_speaker_on) {
                img_speaker_on.setVisibility(View.GONE);
                img_speaker_off.setVisibility(View.VISIBLE);

                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                // Same settings as speaker off, but with the speakerphone on and the headset route
                // off; here the mode is set after the routing.
                audioManager.setWiredHeadsetOn(false);
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                Toast.makeText(getApplicationContext(), "Speaker On", Toast.LENGTH_SHORT).show();

            } else if (v.getId() == R.id.img_reject) {
                try {

                    ring.stop();

                    IncomingReceiver.rejectIncomingCall();

                    // Rejecting keeps this activity open and shows VoipFragment in
                    // R.id.framelayout, which must exist in this activity's layout.
                    loadFragment(new VoipFragment());
                } catch (Exception e) {
                    debugMode.ourInstance.printInLog(getApplicationContext(), "Exception ", String.valueOf(e), "Warning");
                }
            }
        } catch (Exception e) {
            debugMode.ourInstance.printInLog(getApplicationContext(), "Voip onClick Exception ", String.valueOf(e), "Error");
        }
    }

    /**
     * Dereferences the call from IncomingReceiver.incoming_call() without a check, so a call must
     * already be held when onCreate runs. The caller's display name is preferred, and the SIP user
     * name is used when the display name is null.
     */
    void incoming_number() {

        SipAudioCall incomingCall = IncomingReceiver.incoming_call();
        String callerName = incomingCall.getPeerProfile().getDisplayName();

        if (callerName == null) {
            callerName = incomingCall.getPeerProfile().getUserName();
        }
        txt_number.setText(callerName);
    }

    /**
     * Replaces whatever is in R.id.framelayout and adds a back-stack entry named
     * "DashboardActivity", so Back pops the fragment rather than leaving the activity.
     */
    public void loadFragment(Fragment fragment) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.framelayout, fragment);

        fragmentTransaction.addToBackStack("DashboardActivity");
        fragmentTransaction.commit();// save the changes

    }
}
