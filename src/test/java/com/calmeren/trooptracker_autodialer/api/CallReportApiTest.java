/*
 * Runs one agent through the autodialer report cycle: sync, play a campaign, place an answered
 * call, then call CallReportApi.callReport twice. The first call uploads the stored report and
 * fetches the campaign's next number into the ConfirmationDetails preferences. The second call,
 * with no report left and no numbers remaining, answers with a toast and clears pre_entry_id. The
 * reports helper counts the rows still waiting in the local autodialer_reports table.
 */
package com.calmeren.trooptracker_autodialer.api;

import static com.calmeren.trooptracker_autodialer.TestSupport.await;
import static com.calmeren.trooptracker_autodialer.TestSupport.openAutoDialer;
import static com.calmeren.trooptracker_autodialer.TestSupport.placeCall;
import static com.calmeren.trooptracker_autodialer.TestSupport.playAndReopen;
import static com.calmeren.trooptracker_autodialer.TestSupport.syncedDashboard;
import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class CallReportApiTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
        Backend.table("autodialer_reports").clear(); // only what this test uploads
        // CALL_PHONE is granted up front so that dialing proceeds without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Registers TestSupport's CallLogProvider under CallLog.AUTHORITY, so the app's call-log
        // queries resolve to it.
        Robolectric.setupContentProvider(TestSupport.CallLogProvider.class, CallLog.AUTHORITY);
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private int reports() {
        // Both the helper and the cursor are closed on return.
        try (CloudDatabase db = new CloudDatabase(app);
             Cursor c = db.getReadableDatabase().rawQuery("Select * from autodialer_reports", null)) {
            return c.getCount();
        }
    }

    @Test
    public void callReportSendsTheLastCallAndTakesTheNextNumberUntilNoneIsLeft() {
        // the campaign holds one number when the app fetches, and its owner adds the second one afterwards
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> numbers = (List<Map<String, Object>>) Backend.table("crm_outbound_entries").get(0).get("numbers");
        // The second number is held back so that the first fetch sees only one number.
        Map<String, Object> added = numbers.remove(1);
        // The agent is the second user row; its crm_popup_type is set to never before the sync
        // copies it.
        Backend.table("users").get(1).put("crm_popup_type", "never");
        DashboardActivity dashboard = syncedDashboard("agent@example.com", "agent123");
        // app_license is set by hand, after the sync and before Play.
        prefs("UserData").edit().putString("app_license", "true").commit();
        // Play fetches the number and dials it; the call is answered for 40 s
        playAndReopen(openAutoDialer(dashboard));
        // The foreground service is created and given one start command, with flags 0 and start id
        // 1.
        Robolectric.buildService(ForegroundService.class, new Intent(app, ForegroundService.class)).create().startCommand(0, 1);
        placeCall("9810000011", 40);
        // The answered call leaves exactly one report waiting on the device.
        assertEquals(1, reports());
        // Puts the held-back number back on the server so the next fetch finds it.
        numbers.add(added);
        // Clearing earlier starts leaves only the activity that callReport starts for the check
        // below.
        shadowOf(app).clearNextStartedActivities();

        new CallReportApi().callReport(dashboard, 1, true);

        // pre_entry_id moving from 11 to 12 shows that the next entry was fetched.
        await("the next number", () -> "12".equals(prefs("ConfirmationDetails").getString("pre_entry_id", "")));
        Map<String, Object> report = Backend.table("autodialer_reports").get(0);
        assertEquals("11", report.get("pre_entry_id"));
        assertEquals("Answered", report.get("status"));
        assertEquals("40", report.get("duration"));
        // The uploaded report is removed from the device.
        assertEquals(0, reports());
        assertEquals("9810000012", prefs("ConfirmationDetails").getString("number", ""));
        assertEquals("Pending", prefs("ConfirmationDetails").getString("call_status", ""));
        assertEquals("AutoDialerFragment", prefs("CurrentFragment").getString("currentFragmentName", ""));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());

        // no report left: it asks to start, and the campaign has no number left
        new CallReportApi().callReport(dashboard, 1, true);

        await("the answer", () -> "No Pending Numbers Left".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", prefs("ConfirmationDetails").getString("pre_entry_id", ""));
        // Nothing more is uploaded, so the server still holds only the first report.
        assertEquals(1, Backend.table("autodialer_reports").size());
    }
}
