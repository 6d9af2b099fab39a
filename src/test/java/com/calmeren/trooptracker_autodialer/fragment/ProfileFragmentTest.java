/*
 * Checks the profile screen, reached from the dashboard's toolbar menu, against different sets of
 * active SIMs set on Robolectric's subscription manager. Each test fixes the SIMs before logging
 * in. It then reads the views of whatever fragment fills the dashboard container, the "UserData"
 * preferences and the stub backend's users table. A SIM switch must update the label, the
 * preferences and the backend together, while a SIM with an empty serial must change none of them
 * and show a snackbar instead.
 */
package com.calmeren.trooptracker_autodialer.fragment;

import static com.calmeren.trooptracker_autodialer.TestSupport.await;
import static com.calmeren.trooptracker_autodialer.TestSupport.dashboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.TextView;

import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.activity.DashboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DashboardActivity dashboard;

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
    }

    /**
     * Builds a subscription whose id is the slot plus one, so slot 0 gets id 1 and slot 1 gets id
     * 2, with the given carrier name and serial.
     */
    private static SubscriptionInfo sim(int slot, String carrier, String iccid) {
        return SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setSimSlotIndex(slot).setCarrierName(carrier)
                .setIccId(iccid).buildSubscriptionInfo();
    }

    /** The phone has these SIMs; the owner logs in and opens Profile from the toolbar menu. */
    private void openProfile(SubscriptionInfo... sims) {
        // The SIMs are set before login so they are already in place for anything the dashboard
        // reads while it starts.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(sims);
        dashboard = dashboard("owner@example.com", "owner123");
        shadowOf(dashboard).clickMenuItem(R.id.action_profile);
        // Runs the main looper's queued work so the menu's fragment change and any posted updates
        // finish before the test reads views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.framelayout).getView().findViewById(id);
    }

    private String text(int id) {
        return String.valueOf(((TextView) view(id)).getText());
    }

    private SharedPreferences userData() {
        return app.getSharedPreferences("UserData", Context.MODE_PRIVATE);
    }

    private String snackbar() {
        TextView t = dashboard.findViewById(com.google.android.material.R.id.snackbar_text);
        // Returns null when no snackbar text view is in the activity, so tests can tell an absent
        // snackbar from an empty message.
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void showsTheSessionAndSwitchesToTheSecondSim() {
        openProfile(sim(0, "Airtel", "8991000000000000011"), sim(1, "Jio", "8991000000000000022"));

        assertEquals("Hey Olivia Owner !", text(R.id.name));
        assertEquals("9000000001", text(R.id.mobileNumber));
        assertEquals("owner@example.com", text(R.id.emailId));
        assertEquals("User", text(R.id.type));
        assertEquals("Sim 1", text(R.id.sim_selected));
        assertEquals("India", text(R.id.location));
        assertEquals("Sim 1-[ Airtel ]", text(R.id.p_radio_sim1));
        assertEquals("Sim 2-[ Jio ]", text(R.id.p_radio_sim2));

        // Opening the switch shows the SIM choice, with the done button still hidden at that
        // point.
        view(R.id.switch_sim_button).performClick();
        assertEquals(View.VISIBLE, view(R.id.sim_selection_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.done_switch_sim_button).getVisibility());
        view(R.id.p_radio_sim2).performClick();
        view(R.id.done_switch_sim_button).performClick();
        // The label changes only once the save completes, so the test polls for it instead of
        // asserting straight after the click.
        await("the saved SIM", () -> text(R.id.sim_selected).equals("Sim 2"));

        // The chosen slot and that SIM's serial must reach both the local preferences and the
        // backend's first user row.
        assertEquals("Sim 2", userData().getString("sim_slot", ""));
        assertEquals("8991000000000000022", userData().getString("sim_number", ""));
        assertEquals("8991000000000000022", Backend.table("users").get(0).get("sim_number"));
        assertEquals(View.GONE, view(R.id.sim_selection_layout).getVisibility());
    }

    @Test
    public void oneSimInTheSecondSlotCannotBeSwitched() {
        openProfile(sim(1, "Jio", "8991000000000000022"));

        // With only the second slot active there is nothing to switch to, so the switch button and
        // the first slot's option are hidden, while the second keeps its "Sim <slot+1>-[ carrier
        // ]" label.
        assertEquals(View.GONE, view(R.id.switch_sim_button).getVisibility());
        assertEquals(View.GONE, view(R.id.p_radio_sim1).getVisibility());
        assertEquals("Sim 2-[ Jio ]", text(R.id.p_radio_sim2));
    }

    @Test
    public void withNoActiveSimTheProfileShowsWithTheError() {
        openProfile();

        assertEquals("Hey Olivia Owner !", text(R.id.name));
        // With no SIMs the slot label still reads Sim 1, and the failure shows only through the
        // snackbar.
        assertEquals("Sim 1", text(R.id.sim_selected));
        assertEquals("Oops! Some Error Occurred.", snackbar());
    }

    @Test
    public void anUnreadableSerialIsRefusedAndTheSlotKept() {
        // from Android 10 on, an app without carrier privileges reads an empty ICCID
        openProfile(sim(0, "Airtel", ""), sim(1, "Jio", ""));

        view(R.id.switch_sim_button).performClick();
        view(R.id.p_radio_sim1).performClick();
        view(R.id.done_switch_sim_button).performClick();
        // Waits for any snackbar before checking its text, since the refusal arrives after the
        // click.
        await("the refusal", () -> snackbar() != null);

        assertEquals("Updation Failed!", snackbar());
        // The refusal leaves the stored slot and the label unchanged, and the user row's
        // sim_number stays null.
        assertEquals("Sim 1", userData().getString("sim_slot", ""));
        assertEquals("Sim 1", text(R.id.sim_selected));
        assertNull(Backend.table("users").get(0).get("sim_number"));
    }
}
