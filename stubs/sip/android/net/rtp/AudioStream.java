// Stand-in for the platform class android.net.rtp.AudioStream, which android-all 15 lacks; no network, no audio.
package android.net.rtp;

import java.net.InetAddress;
import java.net.SocketException;

public class AudioStream extends RtpStream {
    public AudioStream(InetAddress address) throws SocketException {
    }

    public void setCodec(AudioCodec codec) {
    }

    public void join(AudioGroup group) {
    }
}
