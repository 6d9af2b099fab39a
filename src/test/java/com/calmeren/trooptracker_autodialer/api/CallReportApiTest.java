package com.calmeren.trooptracker_autodialer.api;

import static com.calmeren.trooptracker_autodialer.TestSupport.await;
import static com.calmeren.trooptracker_autodialer.TestSupport.dashboard;
import static com.calmeren.trooptracker_autodialer.TestSupport.syncFromServer;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.calmeren.trooptracker_autodialer.activity.DashboardActivity;
import com.calmeren.trooptracker_autodialer.database.CloudDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private int reports() {
        try (CloudDatabase db = new CloudDatabase(app);
             Cursor c = db.getReadableDatabase().rawQuery("Select * from autodialer_reports", null)) {
            return c.getCount();
        }
    }

    @Test
    public void callReportSendsTheLastCallAndTakesTheNextNumberUntilNoneIsLeft() {
        syncFromServer();
        DashboardActivity dashboard = dashboard("agent@example.com", "agent123");
        prefs("UserData").edit().putString("app_license", "true").commit();
        // the campaign holds one number when the app fetches, and its owner adds the second one afterwards
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> numbers = (List<Map<String, Object>>) Backend.table("crm_outbound_entries").get(0).get("numbers");
        Map<String, Object> added = numbers.remove(1);
        new ReportAndFetchApi().reportAndFetchApi(dashboard, 1, true);
        await("the campaign's number", () -> reports() == 1);
        numbers.add(added);
        try (CloudDatabase db = new CloudDatabase(app)) {
            db.getWritableDatabase().execSQL("UPDATE autodialer_reports SET status='Answered', duration=40,"
                    + " filepath='Not Available', sync_status='Completed' WHERE crm_pre_id=11");
        }
        shadowOf(app).clearNextStartedActivities();

        new CallReportApi().callReport(dashboard, 1, true);

        await("the next number", () -> "12".equals(prefs("ConfirmationDetails").getString("pre_entry_id", "")));
        Map<String, Object> report = Backend.table("autodialer_reports").get(0);
        assertEquals("11", report.get("pre_entry_id"));
        assertEquals("Answered", report.get("status"));
        assertEquals("40", report.get("duration"));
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
        assertEquals(1, Backend.table("autodialer_reports").size());
    }
}
