/*
 * Runs the auto-dialer screen of a synced agent from end to end against the stub back-end. The
 * tests cover which campaign panel shows, what Play fetches and stores, the three buttons of the
 * confirmation dialog, refusals for schedule and retry times, and the popup feedback loop after
 * each call. Results are read from the CloudDatabase tables, from named SharedPreferences files,
 * from the stub's crm_outbound_entries and autodialer_reports, and from the last ACTION_CALL
 * intent that was started. A campaign is given to or taken from the agent by editing agent_list on
 * the stub before the dashboard syncs.
 */
package com.calmeren.trooptracker_autodialer.fragment;

import static com.calmeren.trooptracker_autodialer.TestSupport.await;
import static com.calmeren.trooptracker_autodialer.TestSupport.lastStarted;
import static com.calmeren.trooptracker_autodialer.TestSupport.openAutoDialer;
import static com.calmeren.trooptracker_autodialer.TestSupport.playAndReopen;
import static com.calmeren.trooptracker_autodialer.TestSupport.placeCall;
import static com.calmeren.trooptracker_autodialer.TestSupport.syncFromTheMenu;
import static com.calmeren.trooptracker_autodialer.TestSupport.viewWithText;
import static com.calmeren.trooptracker_autodialer.TestSupport.syncedDashboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.TestSupport;
import com.calmeren.trooptracker_autodialer.activity.DashboardActivity;
import com.calmeren.trooptracker_autodialer.activity.Pop_UpActivity;
import com.calmeren.trooptracker_autodialer.database.CloudDatabase;
import com.calmeren.trooptracker_autodialer.service.ForegroundService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class AutoDialerFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
        Backend.table("autodialer_reports").clear(); // only what this test uploads
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        Robolectric.setupContentProvider(TestSupport.CallLogProvider.class, CallLog.AUTHORITY);
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The seed agent's synced dashboard, with the licence the test grants itself. */
    private DashboardActivity licensedAgent() {
        DashboardActivity dashboard = syncedDashboard("agent@example.com", "agent123");
        // Written after the sync, which stores the server's "false" and would overwrite an earlier
        // write.
        prefs("UserData").edit().putString("app_license", "true").commit();
        return dashboard;
    }

    private String dialled() {
        Intent call = lastStarted(Intent.ACTION_CALL);
        // Returns the URI's part after its scheme, which is the dialled string with any suffix, or
        // null when no call was started.
        return call == null ? null : call.getData().getSchemeSpecificPart();
    }

    private String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The column's value in the first row, "" when there is none. */
    private String first(String sql, String column) {
        try (CloudDatabase db = new CloudDatabase(app); Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
            // getColumnIndexOrThrow makes a misspelled column fail the test instead of reading a
            // wrong index.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : "";
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> serverNumber(int campaign, int index) {
        // Each stub campaign keeps its numbers as a list of maps; their status field shows what
        // the server changed when it handed numbers out.
        return ((List<Map<String, Object>>) Backend.table("crm_outbound_entries").get(campaign).get("numbers")).get(index);
    }

    private void assignCampaign(int campaign, String agentList) {
        // agent_list is a comma-framed id list such as ",12," or ",5,2,"; a list without the seed
        // agent's id hides the campaign from that agent.
        Backend.table("crm_outbound_entries").get(campaign).put("agent_list", agentList);
    }

    @Test
    public void withTheLicenceTheServerAnswersOnlyTheUnauthorisedNoticeShows() {
        DashboardActivity dashboard = syncedDashboard("agent@example.com", "agent123");
        // Without the test's own write, the synced licence reads "false".
        assertEquals("false", prefs("UserData").getString("app_license", ""));

        View screen = openAutoDialer(dashboard);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ad_unauthorize_layout).getVisibility());
        assertNotNull(viewWithText(screen.findViewById(R.id.ad_unauthorize_layout), "Your licence does not allow the auto dialer."));
        assertEquals(View.GONE, screen.findViewById(R.id.tableData).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.autodialer_no_data).getVisibility());

        screen.findViewById(R.id.play_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Play while unlicensed stores no campaign and no report on the device, and the server
        // number stays Pending.
        assertEquals("", first("Select * from agent_campaign_list", "campaign_id"));
        assertEquals("", first("Select * from autodialer_reports", "number"));
        assertEquals("Pending", serverNumber(0, 0).get("status"));
    }

    @Test
    public void showsTheNextQueuedCampaignOfThisAgentOnlyOrTheNoCampaignPanel() {
        // Both campaigns are given away before the first sync, so the no-campaign panel replaces
        // the table.
        assignCampaign(0, ",12,");
        assignCampaign(1, ",12,");
        DashboardActivity dashboard = licensedAgent();
        View screen = openAutoDialer(dashboard);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.autodialer_no_data).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tableData).getVisibility());

        // the owner's change, newer than the last sync, comes with the next one
        assignCampaign(1, ",5,2,");
        Backend.table("crm_outbound_entries").get(1).put("updated_at", "2024-04-01 10:00:00");
        // The dashboard is rebuilt from the intent syncFromTheMenu returns, so the reopened screen
        // reads what that sync stored.
        dashboard = Robolectric.buildActivity(DashboardActivity.class, syncFromTheMenu(dashboard)).setup().get();
        screen = openAutoDialer(dashboard);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tableData).getVisibility());
        assertEquals("Masked Leads", text(screen, R.id.campaign_edit_text));
        assertEquals("1", text(screen, R.id.total_numbers_et));
        // No number has been fetched yet, so the screen shows 0 pending against a campaign total
        // of 1.
        assertEquals("0", text(screen, R.id.pending_text));
        assertEquals("1", text(screen, R.id.ad_total_pending_text));
        assertEquals("queued", text(screen, R.id.status_edit_text));
        assertEquals("Enabled", text(screen, R.id.confirmation_et));
        assertEquals("Enabled", text(screen, R.id.masking_et));
        assertEquals("2024-03-02 09:30:00", text(screen, R.id.ad_created_at_text));
    }

    @Test
    public void playFetchesNumbersStoresThemPendingAndDialsAtOnceWithoutConfirmation() {
        // Setting mask to "1" on campaign 0 is what makes the dialled string at the end carry more
        // than the bare number.
        Backend.table("crm_outbound_entries").get(0).put("mask", "1");
        View screen = openAutoDialer(licensedAgent());
        assertEquals("March Follow-ups", text(screen, R.id.campaign_edit_text));
        // With confirmation Disabled, Play dials without showing a dialog.
        assertEquals("Disabled", text(screen, R.id.confirmation_et));

        screen = playAndReopen(screen);

        // one fetch hands out the campaign's two numbers
        assertEquals("Pending", first("Select * from autodialer_reports WHERE crm_pre_id=11", "sync_status"));
        assertEquals("Pending", first("Select * from autodialer_reports WHERE crm_pre_id=12", "sync_status"));
        // The pending_count in CampaignData matches the two rows the fetch stored.
        assertEquals("2", prefs("CampaignData").getString("pending_count", ""));
        assertEquals("Play", first("Select * from app_campaign_actions", "action"));
        // The server marks both numbers Dialing as it hands them out in the single fetch.
        assertEquals("Dialing", serverNumber(0, 0).get("status"));
        assertEquals("Dialing", serverNumber(0, 1).get("status"));
        assertEquals("2", text(screen, R.id.pending_text));
        // masked: the number, then the pre entry id and the repeat index the login gave
        assertEquals("9810000011,2*11*1", dialled());
    }

    @Test
    public void theConfirmationDialogShowsTheNumberAndPausesOrCalls() {
        assignCampaign(0, ",12,");
        // With campaign 0 given away, Play works on campaign 1, whose confirmation is Enabled, so
        // a dialog opens in place of a call.
        View screen = playAndReopen(openAutoDialer(licensedAgent()));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The mobile is shown with all but its last four digits hidden, followed by the count of
        // numbers still pending.
        assertEquals("Name: Kiran Rao\nMobile: XXXXXX0021\n\nTotal Pending Numbers :1", shadowOf(dialog).getMessage().toString());

        // The neutral button pauses the campaign.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(viewWithText(screen.getRootView(), "Campaign Paused"));
        // The pause is stored in CampaignStatus, logged as an unsynced action, and the stored
        // pre_entry_id is cleared; no call is made.
        assertEquals("Pause", prefs("CampaignStatus").getString("campaign_status", ""));
        assertEquals("Pause", first("Select * from app_campaign_actions WHERE sync='NO'", "action"));
        assertEquals("", prefs("ConfirmationDetails").getString("pre_entry_id", ""));
        assertNull(dialled());

        // Play opens the dialog again, and its positive button dials the number with the same
        // suffix shape as the masked case.
        screen.findViewById(R.id.play_button).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("9820000021,2*21*1", dialled());
    }

    @Test
    public void cancelRejectsTheNumberReportsItAndAsksForTheNext() {
        assignCampaign(0, ",12,");
        playAndReopen(openAutoDialer(licensedAgent()));

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Rejecting the only number brings both counters of the campaign with campaign_id 2 to 0.
        assertEquals("0", first("Select * from agent_campaign_list WHERE campaign_id=2", "pending"));
        assertEquals("0", first("Select * from agent_campaign_list WHERE campaign_id=2", "total_pending"));
        assertEquals("0", prefs("CampaignData").getString("pending_count", ""));
        assertEquals("", prefs("ConfirmationDetails").getString("pre_entry_id", ""));
        // the rejected report goes up, and the campaign has nothing left
        await("the report on the server", () -> !Backend.table("autodialer_reports").isEmpty());
        Map<String, Object> report = Backend.table("autodialer_reports").get(0);
        assertEquals("21", report.get("pre_entry_id"));
        // A rejected number is reported as Agent Rejected with a duration of "0".
        assertEquals("Agent Rejected", report.get("status"));
        assertEquals("0", report.get("duration"));
        // The next fetch finds nothing, which the toast reports, and no call is started.
        await("the answer", () -> "No Pending Numbers Left".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(dialled());
    }

    @Test
    public void playOnACampaignNotReadyOrWaitingToRetryFetchesNothing() {
        View screen = openAutoDialer(licensedAgent());
        Map<String, Object> campaign = Backend.table("crm_outbound_entries").get(0);

        // A scheduled_at in the future makes Play refuse with a toast, and the same campaign stays
        // on screen.
        campaign.put("scheduled_at", "2099-01-01 10:00:00");
        screen = playAndReopen(screen);
        assertEquals("Data not ready. Please try after some time.", ShadowToast.getTextOfLatestToast());
        assertEquals("March Follow-ups", text(screen, R.id.campaign_edit_text));

        campaign.put("scheduled_at", "2024-03-01 10:00:00");
        // The schedule is moved back to the past but app_retry_time is set in the future; the
        // refusal copies that time into the local crm_outbound_entries row.
        campaign.put("app_retry_time", "2099-01-01 10:00:00");
        screen = playAndReopen(screen);
        assertEquals("Please Retry After : 2099-01-01 10:00:00", ShadowToast.getTextOfLatestToast());
        assertEquals("2099-01-01 10:00:00", first("Select * from crm_outbound_entries WHERE id=1", "app_retry_time"));
        // the campaign waits until then; the next queued one is shown
        assertEquals("Masked Leads", text(screen, R.id.campaign_edit_text));
        // Neither refusal stored a report or started a call.
        assertEquals("", first("Select * from autodialer_reports", "number"));
        assertNull(dialled());
    }

    @Test
    public void afterEachCallThePopupTakesTheFeedbackAndTheCampaignDialsItsNextNumber() {
        playAndReopen(openAutoDialer(licensedAgent()));
        // Campaign 0 is not masked here, so the bare number is dialled.
        assertEquals("9810000011", dialled());

        // the dashboard's service, which runs PhoneState
        Robolectric.buildService(ForegroundService.class, new Intent(app, ForegroundService.class)).create()
                .startCommand(0, 1);
        // Starting the service before the call lets the call's end be recorded, as the report
        // checks below expect.
        placeCall("9810000011", 42);

        // A call lasting 42 seconds is stored as Answered with its duration; the zero-length call
        // later gives Not Answered.
        assertEquals("Answered", first("Select * from autodialer_reports WHERE crm_pre_id=11", "status"));
        assertEquals("42", first("Select * from autodialer_reports WHERE crm_pre_id=11", "duration"));
        // ShowPopup marks a report that is waiting for feedback; the popup intent says it came
        // from the auto dialer.
        assertEquals("ShowPopup", first("Select * from autodialer_reports WHERE crm_pre_id=11", "sync_status"));
        Intent popupIntent = lastStarted(Pop_UpActivity.class.getName());
        assertTrue(popupIntent.getBooleanExtra("isAutodialer", false));

        Pop_UpActivity popup = Robolectric.buildActivity(Pop_UpActivity.class, popupIntent).setup().get();
        // The popup is pre-filled with the lead's name and its last comment from the server.
        assertEquals("Ravi Kumar", ((EditText) popup.findViewById(R.id.editText_name)).getText().toString());
        assertEquals("Wants a demo", ((EditText) popup.findViewById(R.id.editText_comment)).getText().toString());
        ((EditText) popup.findViewById(R.id.editText_add_comment)).setText("Call back on Friday");
        popup.findViewById(R.id.btn_update).performClick();

        // Saving the feedback marks the report Completed and closes the popup.
        assertEquals("Completed", first("Select * from autodialer_reports WHERE crm_pre_id=11", "sync_status"));
        assertTrue(popup.isFinishing());
        Intent back = lastStarted(DashboardActivity.class.getName());
        // The dashboard is rebuilt from the intent the popup started; the upload and the next dial
        // are checked only after this.
        Robolectric.buildActivity(DashboardActivity.class, back).setup();

        await("the upload", () -> !Backend.table("autodialer_reports").isEmpty());
        Map<String, Object> report = Backend.table("autodialer_reports").get(0);
        assertEquals("11", report.get("pre_entry_id"));
        assertEquals("Answered", report.get("status"));
        assertEquals("42", report.get("duration"));
        // The comment added in the popup travels inside customer_lead_data.
        assertTrue(report.get("customer_lead_data").toString().contains("Call back on Friday"));
        // the campaign is still in Play: the reopened screen dials the next number the fetch brought
        assertEquals("9810000012", dialled());
        placeCall("9810000012", 0);
        assertEquals("Not Answered", first("Select * from autodialer_reports WHERE crm_pre_id=12", "status"));
        assertEquals("0", first("Select * from autodialer_reports WHERE crm_pre_id=12", "duration"));
    }
}
