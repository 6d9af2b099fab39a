package com.calmeren.trooptracker_autodialer.api;

import static com.calmeren.trooptracker_autodialer.TestSupport.await;
import static com.calmeren.trooptracker_autodialer.TestSupport.dashboard;
import static com.calmeren.trooptracker_autodialer.TestSupport.syncFromServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.calmeren.trooptracker_autodialer.activity.CheckingActivity;
import com.calmeren.trooptracker_autodialer.activity.DashboardActivity;
import com.calmeren.trooptracker_autodialer.database.CloudDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
    }

    private SharedPreferences userData() {
        return app.getSharedPreferences("UserData", Context.MODE_PRIVATE);
    }

    /** The seed agent's dashboard with the campaigns synced and the licence the test grants itself. */
    private DashboardActivity licensedAgent() {
        syncFromServer();
        DashboardActivity dashboard = dashboard("agent@example.com", "agent123");
        userData().edit().putString("app_license", "true").commit();
        return dashboard;
    }

    private String reportStatus() {
        String sql = "Select sync_status from autodialer_reports WHERE crm_pre_id=21";
        try (CloudDatabase db = new CloudDatabase(app); Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    private void upload() {
        new ReportAndFetchApi().reportAndFetchApi(app, 0, false);
        assertEquals("Processing", reportStatus());
    }

    @Test
    public void anUploadThatFailsIsSentAgain() {
        DashboardActivity dashboard = licensedAgent();
        new ReportAndFetchApi().reportAndFetchApi(dashboard, 2, true);
        await("the campaign's number", () -> reportStatus().equals("Pending"));
        // its call ended and was reported locally
        try (CloudDatabase db = new CloudDatabase(app)) {
            db.getWritableDatabase().execSQL("UPDATE autodialer_reports SET status='Answered', duration=12,"
                    + " filepath='Not Available', sync_status='Completed' WHERE crm_pre_id=21");
        }
        String prefix = userData().getString("api_url_prefix", "");

        // no back-end answers at this address
        userData().edit().putString("api_url_prefix", prefix + "offline/").commit();
        upload();
        await("the failed request", () -> reportStatus().equals("Completed"));

        // the back-end refuses: the campaign is no longer this agent's
        userData().edit().putString("api_url_prefix", prefix).commit();
        Backend.table("crm_outbound_entries").get(1).put("agent_list", ",12,");
        upload();
        await("the refusal", () -> reportStatus().equals("Completed"));
        assertTrue(Backend.table("autodialer_reports").isEmpty());

        Backend.table("crm_outbound_entries").get(1).put("agent_list", ",2,");
        upload();
        await("the kept report", () -> !Backend.table("autodialer_reports").isEmpty());
        Map<String, Object> report = Backend.table("autodialer_reports").get(0);
        assertEquals("2", report.get("obd_entry_id"));
        assertEquals("2", report.get("agent_id"));
        assertEquals("21", report.get("pre_entry_id"));
        assertEquals("9820000021", report.get("number"));
        assertEquals("Answered", report.get("status"));
        assertEquals("12", report.get("duration"));
        assertEquals(1, Backend.table("autodialer_reports").size());
    }

    @Test
    public void anUnauthorizedAnswerWipesTheSession() {
        DashboardActivity dashboard = licensedAgent();
        userData().edit().putString("api_token", "expired").commit();

        new ReportAndFetchApi().reportAndFetchApi(dashboard, 1, true);

        Intent[] next = new Intent[1];
        await("the launcher", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(CheckingActivity.class.getName()));
        assertEquals("", userData().getString("api_token", ""));
        assertEquals("", reportStatus());
    }
}
