// Stand-in for the platform class android.net.sip.SipAudioCall, which android-all 15 lacks; no network, no audio.
package android.net.sip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

/**
 * One call made or taken through the stand-in SipManager. The listener hears events on the main
 * looper, after the method that caused them has returned (as the platform calls back later).
 */
public class SipAudioCall {
    private final Context context;
    private final SipProfile peer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private boolean inCall;
    private boolean ended;

    SipAudioCall(Context context, SipProfile peer, Listener listener) {
        this.context = context;
        this.peer = peer;
        this.listener = listener;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The peer picks up: the call is in progress and the listener hears onCallEstablished. */
    void establish() {
        if (ended) {
            return;
        }
        inCall = true;
        final Listener l = listener;
        if (l != null) {
            handler.post(() -> l.onCallEstablished(this));
        }
    }

    /**
     * The timeout is ignored; the call is established at once.
     */
    public void answerCall(int timeout) throws SipException {
        establish();
    }

    /** Nothing to start: the stand-in carries no audio. */
    public void startAudio() {
    }

    public void setSpeakerMode(boolean speakerMode) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(speakerMode);
    }

    public SipProfile getPeerProfile() {
        return peer;
    }

    public boolean isInCall() {
        return inCall;
    }

    /** Ends the call; the listener hears onCallEnded once. */
    public void endCall() throws SipException {
        end();
    }

    /** Releases the call, ending it first (onCallEnded, once) if it was not ended yet. */
    public void close() {
        end();
    }

    private void end() {
        if (ended) {
            return;
        }
        ended = true;
        inCall = false;
        final Listener l = listener;
        if (l != null) {
            handler.post(() -> l.onCallEnded(this));
        }
    }

    /**
     * Only three of the platform listener's callbacks exist here.
     */
    public static class Listener {
        public void onRinging(SipAudioCall call, SipProfile caller) {
        }

        public void onCallEstablished(SipAudioCall call) {
        }

        public void onCallEnded(SipAudioCall call) {
        }
    }
}
