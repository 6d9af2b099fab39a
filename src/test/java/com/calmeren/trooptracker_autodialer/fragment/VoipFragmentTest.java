/*
 * Drives the VoIP screen through Robolectric for outgoing and incoming SIP calls and for its
 * periodic status poll. Each test gets a fresh phone by clearing static state by reflection and
 * switching the SIP system features on or off. It then logs in and opens the VoIP fragment from
 * the drawer's outbound entry. Outgoing calls are read back through the fragment's private call
 * field. Incoming ones are injected through its SIP manager and continue on a separately built
 * call-response activity, and the status poll is tracked through the Timer threads alive before
 * and after.
 */
package com.calmeren.trooptracker_autodialer.fragment;

import static com.calmeren.trooptracker_autodialer.TestSupport.await;
import static com.calmeren.trooptracker_autodialer.TestSupport.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.sip.SipAudioCall;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calmeren.cloudcalling.Calling;
import com.calmeren.cloudcalling.IncomingReceiver;
import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.activity.DashboardActivity;
import com.calmeren.trooptracker_autodialer.activity.Voip_Call_Response_Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class VoipFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DashboardActivity> dashboard;
    private VoipFragment voip;
    private ActivityController<Voip_Call_Response_Activity> callScreen;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.reset();
        // the SIP account, the incoming call and the local broadcasts (bound to the first test's application) are
        // static: a new phone for each test
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(Calling.class, "sipManager", null);
        setStatic(Calling.class, "status", null);
        setStatic(IncomingReceiver.class, "audioCall", null);
        // Answers every media lookup with an empty MediaInfo, so ShadowMediaPlayer accepts any
        // data source, such as a ringtone, instead of throwing for an unknown one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared by that exact class; the null receiver
        // passed to set works because the field is static.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Object field(Object o, String name) throws Exception {
        // Looks the field up on the runtime class, so it must be declared there and not inherited
        // from a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private void sipFeature(boolean on) {
        // Both SIP features are switched together; with them off, the screen is expected to report
        // a null manager and make no call.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP, on);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP_VOIP, on);
    }

    /** Owner logs in, opens "Outbound Call" from the drawer and presses "VoIP Call". */
    private void openVoip() {
        dashboard = Robolectric.buildActivity(DashboardActivity.class, logIn("owner@example.com", "owner123")).setup();
        DashboardActivity d = dashboard.get();
        ((DrawerLayout) d.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ExpandableListView menu = d.findViewById(R.id.expandableListView);
        // Clicks the group at index 1 by converting its packed group position to the list's flat
        // position; the click needs no view and uses id 0.
        menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 0);
        shadowOf(Looper.getMainLooper()).idle();
        d.findViewById(R.id.btn_outbound_voip).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After both idles the container holds the VoIP fragment; the cast fails the test
        // otherwise.
        voip = (VoipFragment) d.getSupportFragmentManager().findFragmentById(R.id.framelayout);
    }

    private View view(int id) {
        return voip.getView().findViewById(id);
    }

    private String text(int id) {
        return String.valueOf(((TextView) view(id)).getText());
    }

    @Test
    public void registersWithTheSessionsSipAccountCallsAndEndsTheCall() throws Exception {
        sipFeature(true);
        openVoip();
        // Registration finishes after the screen opens, so the test waits for the status label
        // instead of checking it at once.
        await("Ready", () -> text(R.id.txt_status).equals("Ready"));

        view(R.id.calling_btn).performClick();
        // An empty number sets a field error and keeps the dial layout visible.
        assertEquals("Please Enter Mobile Number", String.valueOf(((TextView) view(R.id.et_number)).getError()));
        assertEquals(View.VISIBLE, view(R.id.layout_call).getVisibility());

        ((TextView) view(R.id.et_number)).setText("2002");
        view(R.id.et_number).requestFocus();
        view(R.id.calling_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The call is read by reflection from the private field of the fragment's calling object,
        // the only handle the test has on the live call.
        SipAudioCall call = (SipAudioCall) field(voip.calling, "sipAudioCall");
        assertTrue(call.isInCall());
        assertEquals("2002", call.getPeerProfile().getUserName());
        assertEquals("Calling..2002", text(R.id.txt_outgoing_no));
        assertEquals(View.GONE, view(R.id.layout_call).getVisibility());

        // Each mic and speaker button hides itself and shows its opposite; the speaker state is
        // checked on the AudioManager as well as through the toast.
        view(R.id.mic_on_btn).performClick();
        assertEquals(View.VISIBLE, view(R.id.mic_off_btn).getVisibility());
        assertEquals(View.GONE, view(R.id.mic_on_btn).getVisibility());
        view(R.id.speaker_on_btn).performClick();
        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals("Speaker On", ShadowToast.getTextOfLatestToast());
        view(R.id.speaker_off_btn).performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(View.VISIBLE, view(R.id.speaker_on_btn).getVisibility());

        // Ending the call drops it, restores the dial layout and hides the call controls.
        view(R.id.btn_call_end).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(call.isInCall());
        assertEquals(View.VISIBLE, view(R.id.layout_call).getVisibility());
        assertEquals(View.GONE, view(R.id.layout_call_control).getVisibility());
    }

    private static Set<Thread> timerThreads() {
        // java.util.Timer names its threads "Timer-" plus a counter, so this set holds every Timer
        // thread alive at the moment of the call.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    @Test
    public void theStatusPollSetsTheLabelOnTheMainThreadAndEndsWithTheScreen() throws Exception {
        sipFeature(true);
        // Snapshot of the Timer threads from before the screen opens, so any thread the screen
        // adds later can be told apart.
        Set<Thread> timers = timerThreads();
        openVoip();
        List<Boolean> onMainThread = new CopyOnWriteArrayList<>();
        ((TextView) view(R.id.txt_status)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // Records, for each change of the status text, whether it ran on the main looper;
                // a single false entry fails the test.
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            }
        });
        await("Ready", () -> !onMainThread.isEmpty() && text(R.id.txt_status).equals("Ready"));
        assertFalse(onMainThread.contains(false));
        // A current Timer thread missing from the earlier set shows that the screen started its
        // own poll.
        assertFalse(timers.containsAll(timerThreads()));

        // back to the Outbound screen
        assertTrue(dashboard.get().getSupportFragmentManager().popBackStackImmediate());
        assertTrue(voip.getView() == null);
        // The poll's thread must end once the screen closes, so the test waits until no Timer
        // thread beyond the earlier set remains.
        await("the status poll to end", () -> timers.containsAll(timerThreads()));
    }

    @Test
    public void withoutSipTheScreenSaysSoAndCallsNothing() throws Exception {
        sipFeature(false);
        openVoip();

        assertEquals("Manager is null!", ShadowToast.getTextOfLatestToast());
        ((TextView) view(R.id.et_number)).setText("2002");
        view(R.id.calling_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.layout_call).getVisibility());
        // Without SIP, the poll is expected to leave the status label empty.
        await("the status poll", () -> text(R.id.txt_status).isEmpty());
    }

    /** Through the background and back (the second stop threw), then an incoming call opens the call screen. */
    private Voip_Call_Response_Activity incomingCall() throws Exception {
        sipFeature(true);
        openVoip();
        // Two full background-and-return cycles; Calling.status is static, so the wait reads it
        // directly rather than a view.
        dashboard.pause().stop().restart().start().resume();
        dashboard.pause().stop().restart().start().resume();
        await("Ready", () -> "Ready".equals(Calling.status));

        SipManager sip = (SipManager) field(voip.calling, "sipManager");
        // Delivers a call from user 3003 through the fragment's own SIP manager, which should
        // launch the call-response screen.
        sip.sendIncomingCall("sip:1001@panel.example", new SipProfile.Builder("3003", "panel.example").build());
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Voip_Call_Response_Activity.class.getName(), started.getComponent().getClassName());
        // Robolectric records started activities without launching them, so the call screen is
        // built from the captured intent, which carries the caller's number.
        callScreen = Robolectric.buildActivity(Voip_Call_Response_Activity.class, started).setup();
        Voip_Call_Response_Activity screen = callScreen.get();
        assertEquals("3003", ((TextView) screen.findViewById(R.id.txt_incoming_no)).getText().toString());
        return screen;
    }

    @Test
    public void incomingCallIsAnsweredToggledAndEnded() throws Exception {
        Voip_Call_Response_Activity screen = incomingCall();
        // IncomingReceiver holds the incoming call statically, which is why setUp clears it.
        SipAudioCall call = IncomingReceiver.incoming_call();

        // Answering puts the call in progress and swaps the answer layout for the call controls.
        screen.findViewById(R.id.img_ans).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(call.isInCall());
        assertEquals(View.GONE, screen.findViewById(R.id.call_layout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_control).getVisibility());

        screen.findViewById(R.id.img_mic_on).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_mic_off).getVisibility());
        screen.findViewById(R.id.img_speaker_on).performClick();
        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        screen.findViewById(R.id.img_speaker_off).performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals("Speaker Off", ShadowToast.getTextOfLatestToast());

        // Ending the call drops it and starts the dashboard.
        screen.findViewById(R.id.img_call_end).performClick();
        assertFalse(call.isInCall());
        assertEquals(DashboardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rejectedCallEndsAndTheVoipScreenOpensInItsPlace() throws Exception {
        Voip_Call_Response_Activity screen = incomingCall();
        SipAudioCall call = IncomingReceiver.incoming_call();

        // Rejecting ends the call and places the VoIP fragment in the call screen's own container.
        screen.findViewById(R.id.img_reject).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(call.isInCall());
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.framelayout) instanceof VoipFragment);
    }

    @Test
    public void leavingTheCallScreenWhileItRingsStopsTheTune() throws Exception {
        // The call screen's private ring player is read by reflection and must be playing while
        // the call rings.
        MediaPlayer ring = (MediaPlayer) field(incomingCall(), "ring");
        assertTrue(ring.isPlaying());
        callScreen.pause().stop().destroy();
        // END is the state ShadowMediaPlayer reports after release, so destroying the screen must
        // release the ring player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ring).getState());
    }
}
