// Stand-in for the platform class android.net.rtp.AudioCodec, which android-all 15 lacks; no network, no audio.
package android.net.rtp;

public class AudioCodec {
    public static final AudioCodec AMR = new AudioCodec();

    private AudioCodec() {
    }
}
