/*
 * Turns the incoming-call broadcast that Calling's registration set up into a SipAudioCall and
 * keeps it in a static field. answerIncomingCall, rejectIncomingCall and incoming_call can then
 * reach the call without an instance. It relies on Calling.sipManager already existing, and after
 * taking the call it sends CUSTOM_ACTION through LocalBroadcastManager so in-app listeners can
 * react.
 */
package com.calmeren.cloudcalling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipProfile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.widget.Toast;

public class IncomingReceiver extends BroadcastReceiver {
    /**
     * Holds at most one incoming call. Each broadcast clears and replaces it, and it stays null if
     * takeAudioCall fails.
     */
    static SipAudioCall audioCall=null;
    public static final String CUSTOM_ACTION = "YOUR_CUSTOM_ACTION";
    public void onReceive(Context incomingContext, Intent intent) {
        audioCall=null;
            SipAudioCall.Listener listener = new SipAudioCall.Listener() {
                @Override
                public void onRinging(SipAudioCall call, SipProfile caller) {
                    super.onRinging(call, caller);

                }
            };

            try {
                audioCall = Calling.sipManager.takeAudioCall(intent, listener);
                // Notify local listeners that an incoming call was taken

                  LocalBroadcastManager.getInstance(incomingContext).sendBroadcast(new Intent(CUSTOM_ACTION));

            } catch (SipException e) {
                e.printStackTrace();
            }


        Toast.makeText(incomingContext,"Receiver is working!",Toast.LENGTH_SHORT).show();

    }

    /**
     * Answers with a 30-second timeout, starts audio and switches to the speaker. Any failure is
     * printed, not thrown.
     */
    public static void answerIncomingCall(){
        try {
         audioCall.answerCall(30);
          audioCall.startAudio();
          audioCall.setSpeakerMode(true);
        }catch (Exception e){
            System.out.println(e.toString());
        }

    }

    public static void rejectIncomingCall(){
        try {
            if (audioCall != null) {
                audioCall.endCall();
                audioCall.close();
            }
        }catch (Exception e){
            System.out.println(e.toString());
        }

    }

    public static SipAudioCall incoming_call(){
        return audioCall;
    }
}
