/*
 * Robolectric tests for Pop_UpActivity, the lead form that works through call_queue rows, or
 * autodialer_reports rows when started with isAutodialer, one number at a time. It also covers the
 * push-driven incoming-call and follow-up popups that open it. Each test starts from
 * TestSupport.syncedDashboard, writes queue rows straight into CloudDatabase and builds the popup.
 * It then waits with await for the lookup to fill the form, clicks Save, Update, Cancel, Next or
 * Back, and checks Backend's leads and crm_leads tables and what is left in the queue. A popup
 * closes by finishing and starting DashboardActivity, which is read back through shadowApp.
 */
package com.calmeren.trooptracker_autodialer.activity;

import static com.calmeren.trooptracker_autodialer.TestSupport.await;
import static com.calmeren.trooptracker_autodialer.TestSupport.awaitSessionWipedToTheLauncher;
import static com.calmeren.trooptracker_autodialer.TestSupport.syncedDashboard;
import static com.calmeren.trooptracker_autodialer.TestSupport.volleyThreads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.database.CloudDatabase;
import com.calmeren.trooptracker_autodialer.service.ForegroundService;
import com.calmeren.trooptracker_autodialer.service.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Map;
import java.util.Set;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class PopUpTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records the activities and services the app starts; getNextStartedActivity removes each one
     * as it is read.
     */
    private final ShadowApplication shadowApp = shadowOf(app);

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
    }

    /** A call_queue row as PhoneState writes it for a call, with some columns given other values. */
    private void queue(String number, String... columnValues) {
        // Every listed column is set to an empty string so the popup reads "" and not null for
        // columns a test leaves out.
        ContentValues row = new ContentValues();
        row.put("number", number);
        for (String column : new String[]{"name", "email", "masked", "masked_number", "pre_entry_id", "fetch_data_from", "update_if_exist"}) {
            row.put(column, "");
        }
        // columnValues must come in column, value pairs; these override the blanks, e.g. "masked",
        // "1" sets masked to "1".
        for (int i = 0; i < columnValues.length; i += 2) row.put(columnValues[i], columnValues[i + 1]);
        SQLiteDatabase db = new CloudDatabase(app).getWritableDatabase();
        db.insert("call_queue", null, row);
        db.close();
    }

    private int queued() {
        SQLiteDatabase db = new CloudDatabase(app).getReadableDatabase();
        // Counts the rows still queued; the popup removes each row as it is saved, updated or
        // skipped.
        Cursor cursor = db.rawQuery("SELECT * FROM call_queue", null);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    /** The popup as Home's banner opens it: queue mode. */
    private Pop_UpActivity openQueue() {
        // No extras, so the popup works through call_queue.
        return Robolectric.buildActivity(Pop_UpActivity.class).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, with no key events, so it stands in for what a user would type.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits until the popup shows a row: that mobile with its Save or Update. */
    private static void awaitRow(Activity popup, String mobile, int button) {
        // Waits until both the mobile and the expected button show, since the form fills only
        // after its lookup returns.
        await("the row of " + mobile, () -> text(popup, R.id.editText_mobile).equals(mobile) && shown(popup, button));
    }

    private void awaitClosedToTheDashboard(Activity popup) {
        // Closing finishes the popup and starts the dashboard as the next started activity.
        await("the popup to close", popup::isFinishing);
        assertEquals(DashboardActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
    }

    private static Map<String, Object> row(String table, String key, String value) {
        // Returns the first row whose key equals value, or null; since a String only equals a
        // String, ids are compared as text.
        for (Map<String, Object> m : Backend.table(table)) if (value.equals(m.get(key))) return m;
        return null;
    }

    @Test
    public void theQueueIsWorkedNewestFirstEachNumberFromACleanForm() {
        syncedDashboard("owner@example.com", "owner123");
        // Request threads alive before the popup, so its own can be seen to stop once it closes.
        Set<Thread> threads = volleyThreads();
        queue("9810000012");
        queue("9899999990");
        Pop_UpActivity popup = openQueue();

        // The newest row comes first: 2 rows are counted, and the unknown number gets an empty
        // form with Save.
        awaitRow(popup, "9899999990", R.id.btn_save);
        assertEquals("2", text(popup, R.id.popup_count));
        assertEquals("", text(popup, R.id.editText_name));
        type(popup, R.id.editText_name, "New Caller");
        type(popup, R.id.editText_amount, "700");
        type(popup, R.id.editText_add_comment, "Asked for the brochure");
        // 101 is the view id the form gives a custom attribute field.
        type(popup, 101, "Acme");
        popup.findViewById(R.id.btn_save).performClick();

        // The older row belongs to a known customer, so the form shows Update with the customer's
        // name, and the previous row's amount, comment and attribute are cleared.
        awaitRow(popup, "9810000012", R.id.btn_update);
        assertEquals("Meera Shah", text(popup, R.id.editText_name));
        assertEquals("1", text(popup, R.id.popup_count));
        assertEquals("", text(popup, R.id.editText_amount));
        assertEquals("", text(popup, R.id.editText_add_comment));
        assertEquals("", text(popup, 101));
        // The custom attribute layout holds 4 children for this account.
        assertEquals(4, ((LinearLayout) popup.findViewById(R.id.custom_attribute_layout)).getChildCount());
        popup.findViewById(R.id.btn_update).performClick();
        awaitClosedToTheDashboard(popup);
        assertEquals(0, queued());
        // Threads started by the popup's request queues end once it has closed.
        await("the popup's request queues to stop", () -> threads.containsAll(volleyThreads()));

        Map<String, Object> added = row("leads", "mobile", "9899999990");
        assertEquals("New Caller", added.get("name"));
        // The CRM lead is linked to the new lead by basic_lead_id; its attributes are stored as
        // JSON keyed by field id.
        Map<String, Object> addedCrm = row("crm_leads", "basic_lead_id", added.get("id").toString());
        assertEquals("Asked for the brochure", addedCrm.get("comment"));
        assertTrue(addedCrm.get("crm_attribute").toString().contains("\"101\":\"Acme\""));
        // Meera had no CRM lead: Update added one with her own (empty) values
        Map<String, Object> meerasCrm = row("crm_leads", "basic_lead_id", "2");
        // The customer with no CRM lead gets an empty amount and does not take the 700 typed for
        // the row before.
        assertEquals("", meerasCrm.get("pipeline_amount"));
        assertEquals("700", addedCrm.get("pipeline_amount"));
    }

    @Test
    public void nextAndBackPickTheCrmLeadUpdatedCancelSkipsARowAndCloseAllEndsTheQueue() {
        syncedDashboard("owner@example.com", "owner123");
        queue("9899999991");
        queue("9810000011");
        Pop_UpActivity popup = openQueue();

        // This customer has two CRM leads: the first shows amount 5000 and Next.
        awaitRow(popup, "9810000011", R.id.btn_update);
        assertEquals("5000", text(popup, R.id.editText_amount));
        popup.findViewById(R.id.txt_next).performClick();
        assertEquals("12000", text(popup, R.id.editText_amount));
        // At the last CRM lead, only Back shows.
        assertTrue(shown(popup, R.id.txt_back) && !shown(popup, R.id.txt_next));
        popup.findViewById(R.id.txt_back).performClick();
        assertEquals("5000", text(popup, R.id.editText_amount));
        popup.findViewById(R.id.txt_next).performClick();
        type(popup, R.id.editText_amount, "13000");
        // Update saves the CRM lead on screen, the second one, and leaves the first at 5000.
        popup.findViewById(R.id.btn_update).performClick();

        awaitRow(popup, "9899999991", R.id.btn_save);
        assertEquals("13000", row("crm_leads", "id", "2").get("pipeline_amount"));
        assertEquals("5000", row("crm_leads", "id", "1").get("pipeline_amount"));
        // An unknown number has no CRM leads, so neither Next nor Back shows.
        assertTrue(!shown(popup, R.id.txt_next) && !shown(popup, R.id.txt_back));
        // Cancel on the last row drops it unsaved and closes the popup.
        popup.findViewById(R.id.btn_cancle).performClick();
        awaitClosedToTheDashboard(popup);
        assertEquals(0, queued());
        assertNull(row("leads", "mobile", "9899999991"));

        queue("9899999991");
        queue("9899999992");
        popup = openQueue();
        awaitRow(popup, "9899999992", R.id.btn_save);
        // Close-all drops every queued row, the unseen one included.
        popup.findViewById(R.id.txt_close_all_popup).performClick();
        awaitClosedToTheDashboard(popup);
        assertEquals(0, queued());
    }

    @Test
    public void maskedAndCsvRowsShowTheirOwnDataAndTheNextPlainRowIsSavedByItsMobile() {
        syncedDashboard("owner@example.com", "owner123");
        queue("9899999992");
        queue("9810000012", "pre_entry_id", "12", "masked", "0", "fetch_data_from", "csv", "name", "Meera S", "email", "meera@example.com",
                "update_if_exist", "1");
        queue("9820000021", "pre_entry_id", "21", "masked", "1", "masked_number", "XXXXXX0021", "fetch_data_from", "csv",
                "name", "Kiran Rao", "update_if_exist", "0");
        // The rows are shown newest first: masked, then csv, then plain.
        Pop_UpActivity popup = openQueue();

        // masked: the masked number and the row's name, no lookup; the server resolves pre_id to the number
        awaitRow(popup, "XXXXXX0021", R.id.btn_save);
        assertEquals("Kiran Rao", text(popup, R.id.editText_name));
        // Saving the masked row moves on to the next row.
        popup.findViewById(R.id.btn_save).performClick();

        // csv: the row's name and email; update_if_exist "1" renames the customer that has the number
        awaitRow(popup, "9810000012", R.id.btn_save);
        assertEquals("Meera S", text(popup, R.id.editText_name));
        assertEquals("meera@example.com", text(popup, R.id.editText_email));
        // Saving the csv row moves on to the plain row.
        popup.findViewById(R.id.btn_save).performClick();

        // a plain row after the masked one: looked up, then saved by its own mobile
        awaitRow(popup, "9899999992", R.id.btn_save);
        type(popup, R.id.editText_name, "Plain Caller");
        popup.findViewById(R.id.btn_save).performClick();
        awaitClosedToTheDashboard(popup);

        assertEquals("Kiran Rao", row("leads", "mobile", "9820000021").get("name"));
        assertEquals("Meera S", row("leads", "mobile", "9810000012").get("name"));
        assertEquals("Plain Caller", row("leads", "mobile", "9899999992").get("name"));
        // Three CRM leads are added to the 2 the data already holds.
        assertEquals(3, Backend.table("crm_leads").size() - 2);
    }

    @Test
    public void anAccountWithoutCustomAttributesSavesAndAFailedMaskedSaveStopsLoading() {
        syncedDashboard("owner@example.com", "owner123");
        // An empty attribute list makes the form build no custom fields.
        app.getSharedPreferences("UserData", Context.MODE_PRIVATE).edit().putString("crm_attribute", "").commit();
        queue("9899999995");
        queue("9820000099", "pre_entry_id", "99", "masked", "1", "masked_number", "XXXXXX0099", "fetch_data_from", "csv",
                "name", "No Campaign", "update_if_exist", "0");
        Pop_UpActivity popup = openQueue();

        // a masked row whose pre_id no campaign holds: the server's "error" ends the loading
        awaitRow(popup, "XXXXXX0099", R.id.btn_save);
        // The server cannot resolve this pre_entry_id.
        popup.findViewById(R.id.btn_save).performClick();
        // The error answer dismisses the loading dialog, and the row stays queued with the other
        // one, so 2 remain.
        await("the error", () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(2, queued());

        // Cancel skips the failed row and loads the next.
        popup.findViewById(R.id.btn_cancle).performClick();
        awaitRow(popup, "9899999995", R.id.btn_save);
        type(popup, R.id.editText_name, "No Attributes");
        popup.findViewById(R.id.btn_save).performClick();
        awaitClosedToTheDashboard(popup);
        // With no custom fields, the attributes are sent as "[{}]".
        assertEquals("[{}]", row("crm_leads", "basic_lead_id", row("leads", "mobile", "9899999995").get("id").toString()).get("crm_attribute"));
    }

    /** An auto-dialer report waiting for its popup, with the lead snapshot PhoneState stores. */
    private void report(String preId, String number, String leadDetails) {
        // Each column is set explicitly; sync_status ShowPopup marks the row as waiting for the
        // popup.
        ContentValues row = new ContentValues();
        row.put("crm_pre_id", preId);
        row.put("number", number);
        row.put("customer_name", "");
        row.put("customer_email", "");
        row.put("update_if_exists", "0");
        row.put("is_masked", "0");
        row.put("fetch_data_from", "crm");
        row.put("lead_details", leadDetails);
        row.put("sync_status", "ShowPopup");
        SQLiteDatabase db = new CloudDatabase(app).getWritableDatabase();
        db.insert("autodialer_reports", null, row);
        db.close();
    }

    @Test
    public void anAutoDialerContactWithoutCrmLeadsDoesNotUpdateThePreviousContactsLead() {
        syncedDashboard("owner@example.com", "owner123");
        // A contact whose snapshot has no CRM leads.
        report("31", "9810000031", "{\"basicLead\":{\"id\":\"7\",\"name\":\"No Crm\",\"email\":\"n@example.com\",\"mobile\":\"9810000031\"},"
                + "\"basic_lead_comments\":\"{}\",\"crmLead\":[]}");
        // A contact with one CRM lead, id 9.
        report("32", "9810000032", "{\"basicLead\":{\"id\":\"5\",\"name\":\"Has Crm\",\"email\":\"h@example.com\",\"mobile\":\"9810000032\"},"
                + "\"basic_lead_comments\":\"{}\",\"crmLead\":[{\"id\":\"9\",\"pipeline_amount\":\"100\"}]}");
        // The isAutodialer extra makes the popup read autodialer_reports in place of call_queue.
        Pop_UpActivity popup = Robolectric.buildActivity(Pop_UpActivity.class, new Intent().putExtra("isAutodialer", true)).setup().get();

        // The later report is shown first, and its CRM lead fills the form.
        awaitRow(popup, "9810000032", R.id.btn_update);
        popup.findViewById(R.id.btn_update).performClick();
        awaitRow(popup, "9810000031", R.id.btn_update);
        // The amount from the previous contact's CRM lead is not carried over.
        assertEquals("", text(popup, R.id.editText_amount));
        popup.findViewById(R.id.btn_update).performClick();

        SQLiteDatabase db = new CloudDatabase(app).getReadableDatabase();
        // The ids sort as text, so "31" comes first; its saved update has an empty crm_lead_id,
        // and "32" keeps id 9.
        try (Cursor c = db.rawQuery("SELECT update_lead_data FROM autodialer_reports ORDER BY crm_pre_id", null)) {
            c.moveToFirst();
            assertTrue(c.getString(0).contains("\"crm_lead_id\":\"\""));
            c.moveToNext();
            assertTrue(c.getString(0).contains("\"crm_lead_id\":\"9\""));
        }
    }

    @Test
    public void saveRefusesAMissingNameAWrongMobileLengthAndAMissingEmailForCrmType0() {
        // The agent account's form requires an email as well as a name.
        syncedDashboard("agent@example.com", "agent123");
        queue("9899999993");
        Pop_UpActivity popup = openQueue();
        awaitRow(popup, "9899999993", R.id.btn_save);

        // Each check stops the save, sets the error on its field and sends nothing.
        popup.findViewById(R.id.btn_save).performClick();
        assertEquals("Enter Name", ((EditText) popup.findViewById(R.id.editText_name)).getError().toString());
        type(popup, R.id.editText_name, "Nisha Patel");
        type(popup, R.id.editText_email, "nisha@example.com");
        type(popup, R.id.editText_mobile, "98999");
        popup.findViewById(R.id.btn_save).performClick();
        assertEquals("Enter A Valid Mobile Number", ((EditText) popup.findViewById(R.id.editText_mobile)).getError().toString());
        type(popup, R.id.editText_mobile, "9899999993");
        type(popup, R.id.editText_email, "");
        popup.findViewById(R.id.btn_save).performClick();
        assertEquals("Enter Email", ((EditText) popup.findViewById(R.id.editText_email)).getError().toString());

        // Running anything still posted shows that no save was made and the row is still queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(row("leads", "mobile", "9899999993"));
        assertEquals(1, queued());
    }

    @Test
    public void aNetworkErrorOffersRetryAndCancel() {
        syncedDashboard("owner@example.com", "owner123");
        // The unreachable prefix makes the lead lookup fail.
        app.getSharedPreferences("UserData", Context.MODE_PRIVATE).edit().putString("api_url_prefix", "https://offline.example/").commit();
        queue("9810000011");
        Pop_UpActivity popup = openQueue();

        await("the retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("The Lead details could not be fetched"));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // Retry repeats the lookup, which fails again and shows a new dialog.
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("the retried lookup", () -> ShadowAlertDialog.getLatestAlertDialog() != first
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("The Lead details"));

        // Cancel gives up, returns to the dashboard and leaves the row queued.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DashboardActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, queued());
    }

    @Test
    public void aDeadSessionLogsOut() {
        syncedDashboard("owner@example.com", "owner123");
        queue("9810000011");
        // After the reset the lookup's token is unknown, so the popup's first request must wipe
        // the session.
        Backend.reset();
        openQueue();
        awaitSessionWipedToTheLauncher();
    }

    private Intent push(String cmd, String value) {
        // The service is created, then handed a message with cmd and value data; the activity it
        // starts is returned.
        MessagingService service = Robolectric.setupService(MessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("cmd", cmd).addData("value", value).build());
        return shadowApp.getNextStartedActivity();
    }

    @Test
    public void thePushedCallNoticesShowTheirDataAndOpenAOneOffPopupForTheirNumber() {
        syncedDashboard("owner@example.com", "owner123");
        // A new_call push starts the incoming-call screen with the pushed fields.
        Intent notice = push("new_call", "{\"customer_number\":\"9899999994\",\"location\":\"Pune\",\"name\":\"Caller\",\"ivr_number\":\"1800100100\"}");
        IncomingCallPopupActivity incoming = Robolectric.buildActivity(IncomingCallPopupActivity.class, notice).setup().get();
        assertEquals("Caller", text(incoming, R.id.txt_name));
        assertEquals("Pune", text(incoming, R.id.txt_location));
        assertEquals("9899999994", text(incoming, R.id.txt_number));
        assertEquals("1800100100", text(incoming, R.id.txt_ivr_number));
        incoming.findViewById(R.id.btn_open_lead).performClick();
        // Open lead starts a popup for that number alone, which counts 0 queued rows.
        ActivityController<Pop_UpActivity> first = Robolectric.buildActivity(Pop_UpActivity.class, shadowApp.getNextStartedActivity()).setup();
        Pop_UpActivity popup = first.get();

        awaitRow(popup, "9899999994", R.id.btn_save);
        assertEquals("0", text(popup, R.id.popup_count));
        type(popup, R.id.editText_name, "Ivr Caller");
        popup.findViewById(R.id.btn_save).performClick();
        awaitClosedToTheDashboard(popup);
        Map<String, Object> lead = row("leads", "mobile", "9899999994");
        assertEquals("Ivr Caller", lead.get("name"));
        assertTrue(row("crm_leads", "basic_lead_id", lead.get("id").toString()) != null);

        notice = push("followup", "{\"customer_number\":\"9810000011\",\"customer_email\":\"ravi@example.com\",\"customer_name\":\"Ravi Kumar\"}");
        FollowUpPopupActivity followUp = Robolectric.buildActivity(FollowUpPopupActivity.class, notice).setup().get();
        assertEquals("Ravi Kumar", text(followUp, R.id.txt_name));
        assertEquals("ravi@example.com", text(followUp, R.id.txt_email));
        followUp.findViewById(R.id.btn_open_lead).performClick();
        // The follow-up opens its own popup, so a new instance is expected.
        ActivityController<Pop_UpActivity> secondController = Robolectric.buildActivity(Pop_UpActivity.class, shadowApp.getNextStartedActivity()).setup();
        Pop_UpActivity second = secondController.get();
        assertNotSame(popup, second);
        awaitRow(second, "9810000011", R.id.btn_update);
        assertEquals("Ravi Kumar", text(second, R.id.editText_name));
        // The known customer's CRM lead fills the amount.
        assertEquals("5000", text(second, R.id.editText_amount));

        // Cancel closes the one-off popup too; once the finished popups are gone, an ordinary call opens its own popup
        second.findViewById(R.id.btn_cancle).performClick();
        awaitClosedToTheDashboard(second);
        // The finished popups are destroyed so a new call is not routed to one of them.
        first.pause().stop().destroy();
        secondController.pause().stop().destroy();
        // With the service started, a ringing call that then ends opens a queue popup.
        Robolectric.buildService(ForegroundService.class, new Intent(app, ForegroundService.class)).create().startCommand(0, 1);
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "9810000099");
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(Pop_UpActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
    }
}
