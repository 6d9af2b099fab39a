/*
 * Drives the dashboard in Robolectric to check the outbound-call screen. The screen is opened from
 * the outbound icon on the first screen. It refuses a call with an empty number by setting a field
 * error and starting no activity, and its VoIP button replaces it with the VoIP screen in the same
 * container.
 */
package com.calmeren.trooptracker_autodialer.fragment;

import static com.calmeren.trooptracker_autodialer.TestSupport.dashboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.activity.DashboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class OutboundFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
    }

    @Test
    public void anEmptyNumberIsRefusedAndVoipCallOpensTheVoipScreen() {
        DashboardActivity dashboard = dashboard("agent@example.com", "agent123");
        FragmentManager fragments = dashboard.getSupportFragmentManager();
        // Runs the dashboard's queued fragment transactions so the first screen is attached;
        // otherwise findFragmentById can return null before the click.
        fragments.executePendingTransactions();
        fragments.findFragmentById(R.id.framelayout).getView().findViewById(R.id.outbound_call_img).performClick();
        fragments.executePendingTransactions();
        // After the click and the second flush, the container holds the outbound fragment; the
        // cast fails the test if another fragment took its place.
        OutboundFragment outbound = (OutboundFragment) fragments.findFragmentById(R.id.framelayout);
        assertEquals("Outbound Call", dashboard.getTitle().toString());

        outbound.getView().findViewById(R.id.btn_outbound_call).performClick();
        assertEquals("Enter a number", ((EditText) outbound.getView().findViewById(R.id.et_outbound_number)).getError().toString());
        // No started activity shows that the empty number stopped the call before any intent was
        // sent.
        assertNull(shadowOf(app).getNextStartedActivity());

        outbound.getView().findViewById(R.id.btn_outbound_voip).performClick();
        fragments.executePendingTransactions();
        assertTrue(fragments.findFragmentById(R.id.framelayout) instanceof VoipFragment);
    }
}
