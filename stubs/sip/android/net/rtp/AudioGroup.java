// Stand-in for the platform class android.net.rtp.AudioGroup, which android-all 15 lacks; no network, no audio.
package android.net.rtp;

public class AudioGroup {
    public static final int MODE_NORMAL = 2;

    public void setMode(int mode) {
    }
}
