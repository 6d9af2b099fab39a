/*
 * Exercises ReportAndFetchApi against the stub back-end by following one local report row, the
 * autodialer_reports row with crm_pre_id 11 in CloudDatabase. Each test first builds a synced,
 * licensed agent dashboard and then calls reportAndFetchApi. The tests check how the row's
 * sync_status changes after an unreachable address, after a refusal from the back-end, and after
 * an answer that ends the session. setUp resets the stub and installs a test call-log provider, so
 * the only rows the tests see come from their own actions.
 */
package com.calmeren.trooptracker_autodialer.api;

import static com.calmeren.trooptracker_autodialer.TestSupport.await;
import static com.calmeren.trooptracker_autodialer.TestSupport.awaitSessionWipedToTheLauncher;
import static com.calmeren.trooptracker_autodialer.TestSupport.openAutoDialer;
import static com.calmeren.trooptracker_autodialer.TestSupport.placeCall;
import static com.calmeren.trooptracker_autodialer.TestSupport.playAndReopen;
import static com.calmeren.trooptracker_autodialer.TestSupport.syncedDashboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CallLog;

import com.calmeren.trooptracker_autodialer.TestSupport;
import com.calmeren.trooptracker_autodialer.activity.DashboardActivity;
import com.calmeren.trooptracker_autodialer.database.CloudDatabase;
import com.calmeren.trooptracker_autodialer.service.ForegroundService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class ReportAndFetchApiTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
        Backend.table("autodialer_reports").clear(); // only what this test uploads
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Registers the test call-log provider under CallLog.AUTHORITY, so call-log queries made
        // during a test resolve to it.
        Robolectric.setupContentProvider(TestSupport.CallLogProvider.class, CallLog.AUTHORITY);
    }

    private SharedPreferences userData() {
        return app.getSharedPreferences("UserData", Context.MODE_PRIVATE);
    }

    /** The seed agent's synced dashboard, with popups off and the licence the test grants itself. */
    private DashboardActivity licensedAgent() {
        // Row index 1 of the stub users table is given crm_popup_type "never" before the sync, so
        // the sync brings that setting to the device.
        Backend.table("users").get(1).put("crm_popup_type", "never");
        DashboardActivity dashboard = syncedDashboard("agent@example.com", "agent123");
        // The licence is written after syncedDashboard, because the sync stores the server's own
        // value ("false" for the seed agent) and would overwrite an earlier write.
        userData().edit().putString("app_license", "true").commit();
        return dashboard;
    }

    private String reportStatus() {
        String sql = "Select sync_status from autodialer_reports WHERE crm_pre_id=11";
        try (CloudDatabase db = new CloudDatabase(app); Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
            // Returns "" when no row has crm_pre_id 11, so callers can tell a missing report apart
            // from any stored status.
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    private void upload() {
        new ReportAndFetchApi().reportAndFetchApi(app, 0, false);
        // The row already reads Processing when the call returns, so the request marks the row
        // before its answer comes back; the awaits that follow then watch it fall back.
        assertEquals("Processing", reportStatus());
    }

    @Test
    public void anUploadThatFailsIsSentAgain() {
        // Play fetches the campaign's numbers and dials the first; its call ends and, with popups off, is reported Completed
        playAndReopen(openAutoDialer(licensedAgent()));
        // Creates and starts the foreground service before the call is placed, so that the call's
        // end is recorded as the status check after it expects.
        Robolectric.buildService(ForegroundService.class, new Intent(app, ForegroundService.class)).create().startCommand(0, 1);
        placeCall("9810000011", 12);
        assertEquals("Completed", reportStatus());
        String prefix = userData().getString("api_url_prefix", "");

        // no back-end answers at this address
        userData().edit().putString("api_url_prefix", prefix + "offline/").commit();
        upload();
        // The status going from Processing back to Completed shows that a failed request leaves
        // the row ready to be sent again.
        await("the failed request", () -> reportStatus().equals("Completed"));

        // the back-end refuses: the campaign is no longer this agent's
        userData().edit().putString("api_url_prefix", prefix).commit();
        Backend.table("crm_outbound_entries").get(0).put("agent_list", ",12,");
        upload();
        await("the refusal", () -> reportStatus().equals("Completed"));
        // After the refusal the server holds no report, while the local row is back at Completed
        // for a later attempt.
        assertTrue(Backend.table("autodialer_reports").isEmpty());
    }

    @Test
    public void anUnauthorizedAnswerWipesTheSession() {
        DashboardActivity dashboard = licensedAgent();
        ((Map<?, ?>) Backend.data().get("sessions")).clear();

        new ReportAndFetchApi().reportAndFetchApi(dashboard, 1, true);

        awaitSessionWipedToTheLauncher();
        // reportStatus's empty answer shows that no report row for crm_pre_id 11 exists after the
        // session is wiped.
        assertEquals("", reportStatus());
    }
}
