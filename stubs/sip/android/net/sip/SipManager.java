// Stand-in for the platform class android.net.sip.SipManager, which android-all 15 lacks; no network.
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * Follows FEATURE_SIP / FEATURE_SIP_VOIP of the context's PackageManager like the platform. Every
 * open profile registers at once and every outgoing call is answered at once; listeners hear it on
 * the main looper. {@link #sendIncomingCall} plays an incoming call through open()'s PendingIntent.
 */
public class SipManager {
    private static final String EXTRA_CALL_ID = "android:sipCallID";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, PendingIntent> openProfiles = new HashMap<>();
    private final Map<String, SipAudioCall> pendingCalls = new HashMap<>();
    private int lastCallId;

    private SipManager(Context context) {
        this.context = context;
    }

    public static SipManager newInstance(Context context) {
        return isApiSupported(context) ? new SipManager(context) : null;
    }

    public static boolean isApiSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP);
    }

    public static boolean isVoipSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP_VOIP)
                && isApiSupported(context);
    }

    public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent,
                     SipRegistrationListener listener) throws SipException {
        openProfiles.put(localProfile.getUriString(), incomingCallPendingIntent);
        register(localProfile.getUriString(), listener);
    }

    /** For an open profile the listener hears onRegistering, then onRegistrationDone. */
    public void setRegistrationListener(String localProfileUri, SipRegistrationListener listener)
            throws SipException {
        if (openProfiles.containsKey(localProfileUri)) {
            register(localProfileUri, listener);
        }
    }

    private void register(String uri, SipRegistrationListener listener) {
        if (listener == null) {
            return;
        }
        handler.post(() -> listener.onRegistering(uri));
        // The expiry is always 3600 seconds; onRegistrationFailed is never called.
        handler.post(() -> listener.onRegistrationDone(uri, 3600));
    }

    public void close(String localProfileUri) throws SipException {
        // Only forgets the intent; no unregistration is sent, and pending calls stay.
        openProfiles.remove(localProfileUri);
    }

    /** The peer answers at once: the listener hears onCallEstablished. peerProfileUri is "[sip:]user@domain". */
    public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri,
                                      SipAudioCall.Listener listener, int timeout) throws SipException {
        if (!isVoipSupported(context)) {
            throw new SipException("VOIP API is not supported");
        }
        String peer = peerProfileUri.startsWith("sip:") ? peerProfileUri.substring(4) : peerProfileUri;
        int at = peer.indexOf('@');
        if (at < 0) {
            throw new SipException("build SipProfile: " + peerProfileUri);
        }
        SipAudioCall call;
        try {
            call = new SipAudioCall(context,
                    new SipProfile.Builder(peer.substring(0, at), peer.substring(at + 1)).build(), listener);
        } catch (ParseException e) {
            throw new SipException("build SipProfile: " + peerProfileUri);
        }
        call.establish();
        return call;
    }

    /** Returns the incoming call named by the intent that {@link #sendIncomingCall} sent. */
    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener)
            throws SipException {
        if (incomingCallIntent == null) {
            throw new SipException("Cannot retrieve session with null intent");
        }
        String callId = incomingCallIntent.getStringExtra(EXTRA_CALL_ID);
        if (callId == null) {
            throw new SipException("Call ID missing in incoming call intent");
        }
        SipAudioCall call = pendingCalls.remove(callId);
        if (call == null) {
            throw new SipException("No pending session for the call");
        }
        call.setListener(listener);
        return call;
    }

    /**
     * Test drive: a call from caller arrives for the open profile localProfileUri. Sends that
     * profile's incoming-call PendingIntent filled with the call's id (as the platform does), for
     * takeAudioCall to pick up.
     */
    public void sendIncomingCall(String localProfileUri, SipProfile caller)
            throws SipException, PendingIntent.CanceledException {
        PendingIntent pendingIntent = openProfiles.get(localProfileUri);
        if (pendingIntent == null) {
            throw new SipException("Profile not open: " + localProfileUri);
        }
        String callId = String.valueOf(++lastCallId);
        pendingCalls.put(callId, new SipAudioCall(context, caller, null));
        pendingIntent.send(context, 0, new Intent().putExtra(EXTRA_CALL_ID, callId));
    }
}
