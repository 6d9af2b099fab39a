/*
 * Wraps Android's SIP stack for one account: it opens a profile with a SIP server, keeps
 * registration progress in a static status string, places and ends outgoing audio calls, and sets
 * up an RTP audio stream on the device's Wi-Fi address. initializeManager must run first, because
 * it creates the static SipManager that registration, start_calling and IncomingReceiver all use.
 * Registration gives the manager a PendingIntent whose action is the one register_broadcast
 * filters on, so incoming calls reach IncomingReceiver only after both have run. Errors are logged
 * or written to status rather than thrown.
 */
package com.calmeren.cloudcalling;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ParseException;
import android.net.rtp.AudioCodec;
import android.net.rtp.AudioGroup;
import android.net.rtp.AudioStream;
import android.net.rtp.RtpStream;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;
import android.net.wifi.WifiManager;
import android.os.StrictMode;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class Calling {
    /**
     * Static so that IncomingReceiver can take incoming calls through the same manager; it is
     * created once and reused by any later Calling instance.
     */
    static SipManager sipManager = null;
    AudioStream audioStream;
    AudioGroup audioGroup;
    /**
     * Last message written by updateStatus, shared by all instances; it is null until the first
     * registration callback or error.
     */
    public static String status =null;
    Context context;
    SipAudioCall sipAudioCall = null;
    SipProfile sipProfile = null;
    BroadcastReceiver incoming_call_receiver = new IncomingReceiver();
    MediaPlayer ring_tune;
    public Calling(Context context){
       this.context=context;

    }

    /**
     * Creates the shared manager only if none exists yet, then registers again with the given
     * credentials on every call.
     */
    public void initializeManager(String username,String domain, String password, String server) {
        if(sipManager == null) {
            sipManager = SipManager.newInstance(context);
        }

        registration(username,domain,password,server);

    }




    void registration(String username, String domain, String password, String serverip) {

        if(sipManager == null) {
            Toast.makeText(context,"Manager is null!",Toast.LENGTH_SHORT).show();
            return ;
        }

        // A profile left from an earlier registration is closed first, so registering again does
        // not keep the old one open on the manager.
        if(sipProfile!=null){
            unregister();
        }
        // Two ParseException types are caught below: the SipProfile.Builder constructor declares
        // the java.text one, while android.net.ParseException is unchecked. The audio setup after
        // this block runs whether or not registration succeeded.
        try {


            SipProfile.Builder builder = new SipProfile.Builder(username, domain);


            builder.setPassword(password);

            // The profile always uses SIP port 5060.
            builder.setPort(5060);
            sipProfile = builder.build();
            Intent intent = new Intent();
            intent.setAction("android.SipDemo.INCOMING_CALL");
            // This action string must match the filter in register_broadcast, or IncomingReceiver
            // never sees incoming-call intents.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, Intent.FILL_IN_DATA);
            // After open, the listener is keyed by the profile URI; its callbacks move status
            // through the registering message to "Ready" or to the failure message.
            sipManager.open(sipProfile,pendingIntent,null);




            sipManager.setRegistrationListener(sipProfile.getUriString(), new SipRegistrationListener() {
                public void onRegistering(String localProfileUri) {
                    updateStatus("Registering with SIP Server...");
                }

                public void onRegistrationDone(String localProfileUri, long expiryTime) {
                    updateStatus("Ready");
                }

                public void onRegistrationFailed(String localProfileUri, int errorCode,
                                                 String errorMessage) {
                    updateStatus("Registration failed.  Please check settings.");
                }
            });

        } catch (ParseException pe) {
            updateStatus("Connection Error.");
        } catch (SipException se) {
            updateStatus("Connection error.");
        }catch (java.text.ParseException pe){
            updateStatus("Connection Error.");
            pe.printStackTrace();
        }





        /*calling settings*/
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // permitAll lifts StrictMode checks for the current thread from here on, not only for the
        // rest of this method.
        StrictMode.setThreadPolicy(policy);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // MODE_IN_COMMUNICATION puts the device audio into the mode used for voice calls.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioGroup = new AudioGroup();
        audioGroup.setMode(AudioGroup.MODE_NORMAL);
        try {
            try {
                // The stream binds to the Wi-Fi address; if getLocalIPAddress returns an empty
                // array or null, getByAddress throws and the outer catch only prints it.
                audioStream = new AudioStream(InetAddress.getByAddress(getLocalIPAddress()));
                int localport = audioStream.getLocalPort();
            } catch (SocketException e) {
                e.printStackTrace();
            }
            audioStream.setMode(RtpStream.MODE_NORMAL);
            audioStream.setCodec(AudioCodec.AMR);
            // The remote end is set to this device's own address at port 5004, and joining the
            // group connects the stream to the speaker and microphone hub.
            audioStream.associate(InetAddress.getByAddress(getLocalIPAddress()), 5004);
            audioStream.join(audioGroup);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the shared static field changes; nothing is notified, so readers must check status
     * themselves.
     */
    private void updateStatus(String newStatus){
        status=null;
        status=newStatus;

    }


    /**
     * Closes the current profile on the shared manager. It does nothing before initializeManager
     * has run, and close failures are only logged.
     */
    public void unregister(){
        if (Calling.sipManager == null) {
            return;
        }
        try {
            if (sipProfile != null) {
                Calling.sipManager.close(sipProfile.getUriString());
            }
        } catch (Exception e) {
            Log.d("", "Failed to close local profile.", e);
            System.out.print("" + e);
        }
    }


    /**
     * Places a call from the registered profile to uniURI with a 30-second timeout, so
     * registration must have set sipProfile first. The listener starts audio once the call is
     * established and closes it when it ends, both through the sipAudioCall field set below rather
     * than the call argument.
     */
    public void start_calling(String uniURI){
        SipAudioCall.Listener sipAudioCallListener = new SipAudioCall.Listener() {
            @Override
            public void onCallEstablished(SipAudioCall call) {
                super.onCallEstablished(call);
               sipAudioCall.startAudio();

            }

            @Override
            public void onCallEnded(SipAudioCall call) {
                super.onCallEnded(call);

               sipAudioCall.close();

            }
        };

        try{
            // If makeAudioCall throws, the assignment is skipped and the field keeps whatever call
            // it held before.
            sipAudioCall = sipManager.makeAudioCall(sipProfile.getUriString(),uniURI,sipAudioCallListener, 30);

        }
        catch (SipException e) {
            e.printStackTrace();
        }



    }

    /**
     * Hangs up, then releases the current outgoing call; with no call placed yet, this does
     * nothing.
     */
    public void call_disconnect(){
        if (sipAudioCall != null) {
            try {
                sipAudioCall.endCall();
                sipAudioCall.close();

            }
            catch (SipException e) {
                e.printStackTrace();
            }

        }
    }

    /*incoming call broadcast*/

    public void register_broadcast(){
        // Registering again on the same context without unregistering adds the receiver twice.
        // unregister_broadcast throws IllegalArgumentException if the receiver was never
        // registered.
        IntentFilter filter =new IntentFilter();
        filter.addAction("android.SipDemo.INCOMING_CALL");
        context.registerReceiver(incoming_call_receiver,filter);
    }

    public void unregister_broadcast(){
        if (incoming_call_receiver != null) {
            context.unregisterReceiver(incoming_call_receiver);
        }
    }

    // Wi-Fi IP address of the device as raw bytes; empty if it can't be resolved
    private byte[] getLocalIPAddress() {
        InetAddress addr = null;

        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            @SuppressWarnings("deprecation")
            String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
            try {
                addr = InetAddress.getByName(ip);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            byte[] ip_bytes = new byte[]{};
            if (addr != null) {
                ip_bytes = addr.getAddress();
            }
            return ip_bytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when an exception escapes the inner steps, such as a missing Wi-Fi service,
        // so callers can get null as well as an empty array.
        return null;
    }

}
