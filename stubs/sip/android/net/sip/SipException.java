// Stand-in for the platform class android.net.sip.SipException, which android-all 15 lacks; no network.
package android.net.sip;

/**
 * Only the message constructor exists.
 */
public class SipException extends Exception {
    public SipException(String message) {
        super(message);
    }
}
