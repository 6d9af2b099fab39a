// Stand-in for the platform class android.net.rtp.RtpStream, which android-all 15 lacks; no network, no socket.
package android.net.rtp;

import java.net.InetAddress;

public class RtpStream {
    public static final int MODE_NORMAL = 0;

    RtpStream() {
    }

    /** No socket is bound, so there is no local port. */
    public int getLocalPort() {
        return 0;
    }

    public void setMode(int mode) {
    }

    public void associate(InetAddress address, int port) {
    }
}
