/*
 * Tests the home screen of DashboardActivity. It covers number search filling the lead form,
 * paging between a customer's CRM leads, and saving and updating customers and CRM leads on the
 * stub back-end. It also covers form validation, foldable sections, the follow-up picker, the
 * service tiles for each user type and the banner for queued popups. Searches answer
 * asynchronously, so lookUp polls until the form shows the expected mobile and a Save or Update
 * button. Save, update and cancel all end by starting DashboardActivity, and awaitDashboardStarted
 * consumes that start. Outcomes are checked on the form and in the stub's leads and crm_leads
 * tables.
 */
package com.calmeren.trooptracker_autodialer.fragment;

import static com.calmeren.trooptracker_autodialer.TestSupport.await;
import static com.calmeren.trooptracker_autodialer.TestSupport.awaitSessionWipedToTheLauncher;
import static com.calmeren.trooptracker_autodialer.TestSupport.syncedDashboard;
import static com.calmeren.trooptracker_autodialer.TestSupport.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.Reports.AppRecordingFragment;
import com.calmeren.trooptracker_autodialer.Services.BulkSmsServiceFragment;
import com.calmeren.trooptracker_autodialer.Services.BulkVoiceServiceFragment;
import com.calmeren.trooptracker_autodialer.activity.DashboardActivity;
import com.calmeren.trooptracker_autodialer.activity.Pop_UpActivity;
import com.calmeren.trooptracker_autodialer.database.CloudDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * The latest built dashboard; homeAs and tests that rebuild the activity replace it, and
     * home() always reads from it.
     */
    private DashboardActivity dashboard;

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
    }

    private HomeFragment homeAs(String loginId, String password) {
        dashboard = syncedDashboard(loginId, password);
        return home();
    }

    private HomeFragment home() {
        // Runs pending fragment transactions first, so findFragmentById sees the fragment that was
        // just committed and not an older one or none.
        dashboard.getSupportFragmentManager().executePendingTransactions();
        return (HomeFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.framelayout);
    }

    private static View view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) view(fragment, id)).getText().toString();
    }

    private static void type(Fragment fragment, int id, String text) {
        ((TextView) view(fragment, id)).setText(text);
    }

    private static boolean shown(Fragment fragment, int id) {
        return view(fragment, id).getVisibility() == View.VISIBLE;
    }

    private static String selected(Fragment fragment, int id) {
        // String.valueOf turns a missing selection into "null" instead of throwing, so the
        // assertion fails with a readable value.
        return String.valueOf(((Spinner) view(fragment, id)).getSelectedItem());
    }

    private static void search(HomeFragment home, String number) {
        ((SearchView) view(home, R.id.searchBar)).setQuery(number, true);
    }

    /** Searches a number and waits until the answer has filled the form with that mobile (or a blank one). */
    private static void lookUp(HomeFragment home, String number, String shownMobile) {
        search(home, number);
        // All three conditions are required: the form is visible, the mobile shows the expected
        // text ("" for an unknown number), and a Save or Update button has appeared. Together they
        // keep later assertions from reading a form left over from the previous lookup.
        await("the lookup of " + number, () -> shown(home, R.id.pop_up_main) && text(home, R.id.editText_mobile).equals(shownMobile)
                && (shown(home, R.id.bt_save) || shown(home, R.id.bt_update)));
    }

    private Intent awaitDashboardStarted() {
        // Peeking leaves the intent queued; getNextStartedActivity then removes it, so later
        // checks for started activities begin empty.
        await("the dashboard", () -> shadowApp.peekNextStartedActivity() != null);
        Intent next = shadowApp.getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static Map<String, Object> row(String table, String key, String value) {
        // Returns the first row whose column equals value as a string, or null when there is none.
        for (Map<String, Object> m : Backend.table(table)) if (value.equals(m.get(key))) return m;
        return null;
    }

    private static int crmLeadsOf(String basicLeadId) {
        int n = 0;
        for (Map<String, Object> m : Backend.table("crm_leads")) if (basicLeadId.equals(m.get("basic_lead_id"))) n++;
        return n;
    }

    @Test
    public void searchFillsTheLeadFormAndPagesItsCrmLeads() {
        HomeFragment home = homeAs("owner@example.com", "owner123");
        lookUp(home, "9810000011", "9810000011");

        assertEquals("Ravi Kumar", text(home, R.id.editText_name));
        assertEquals("ravi@example.com", text(home, R.id.editText_email));
        assertEquals("Called once", text(home, R.id.editText_user_comment));
        assertTrue(shown(home, R.id.bt_update));
        assertTrue(!shown(home, R.id.bt_save) && !shown(home, R.id.options));
        assertEquals("5000", text(home, R.id.editText_amount));
        assertEquals("2024-03-10 10:00", text(home, R.id.txt_follow_up));
        assertEquals("Interested", selected(home, R.id.spinner_status));
        assertEquals("High", selected(home, R.id.spinner_priority));
        assertEquals("Hot", selected(home, R.id.spinner_category));
        // The assign-to spinner shows the agent's name, taken from the synced users list.
        assertEquals("Arun Agent", selected(home, R.id.spinner_assign_to));
        assertEquals("Wants a demo", text(home, R.id.editText_comment));
        // the owner's four custom attributes, each as the field its type asks for
        assertEquals(4, ((LinearLayout) view(home, R.id.custom_attribute_layout)).getChildCount());
        assertTrue(view(home, 101) instanceof EditText);
        assertEquals("Low", String.valueOf(((Spinner) view(home, 102)).getItemAtPosition(0)));
        assertTrue(view(home, 104) instanceof CheckBox);

        // On the first of two CRM leads only Next is shown; on the second only Back is shown.
        assertTrue(shown(home, R.id.txt_next) && !shown(home, R.id.txt_back));
        view(home, R.id.txt_next).performClick();
        assertEquals("12000", text(home, R.id.editText_amount));
        assertEquals("Open", selected(home, R.id.spinner_status));
        assertEquals("Admin", selected(home, R.id.spinner_assign_to));
        // A CRM lead without a comment shows "* No Comments".
        assertEquals("* No Comments", text(home, R.id.editText_comment));
        assertTrue(!shown(home, R.id.txt_next) && shown(home, R.id.txt_back));
        view(home, R.id.txt_back).performClick();
        assertEquals("5000", text(home, R.id.editText_amount));
        assertTrue(shown(home, R.id.txt_next) && !shown(home, R.id.txt_back));
    }

    @Test
    public void aLookupKeepsNothingOfThePreviousLead() {
        HomeFragment home = homeAs("owner@example.com", "owner123");
        lookUp(home, "9810000011", "9810000011");
        // Paging to the second CRM lead before the next lookup checks that the page position does
        // not carry over.
        view(home, R.id.txt_next).performClick();

        lookUp(home, "9899999999", "");
        assertEquals("", text(home, R.id.editText_name));
        assertEquals("", text(home, R.id.editText_amount));
        assertTrue(shown(home, R.id.bt_save) && !shown(home, R.id.bt_update));
        assertTrue(!shown(home, R.id.txt_next) && !shown(home, R.id.txt_back));
        // The custom fields are rebuilt to four and not added again on each lookup.
        assertEquals(4, ((LinearLayout) view(home, R.id.custom_attribute_layout)).getChildCount());

        // a customer without CRM leads after one with two: Update adds a CRM lead to this customer
        lookUp(home, "9810000012", "9810000012");
        assertEquals("Meera Shah", text(home, R.id.editText_name));
        assertEquals("", text(home, R.id.editText_amount));
        assertTrue(shown(home, R.id.bt_update) && !shown(home, R.id.txt_next));
        type(home, R.id.editText_amount, "800");
        view(home, R.id.bt_update).performClick();
        awaitDashboardStarted();

        // Update on a customer with no CRM leads creates one for that customer; customer 1 keeps
        // its two, and the second still holds 12000.
        assertEquals(1, crmLeadsOf("2"));
        assertEquals("800", row("crm_leads", "basic_lead_id", "2").get("pipeline_amount"));
        assertEquals(2, crmLeadsOf("1"));
        assertEquals("12000", row("crm_leads", "id", "2").get("pipeline_amount"));
    }

    @Test
    public void saveAddsTheCustomerThenItsCrmLeadAndALaterSearchFindsThem() {
        HomeFragment home = homeAs("owner@example.com", "owner123");
        // The add button opens an empty form in Save mode.
        view(home, R.id.add_new_lead_img).performClick();
        assertTrue(shown(home, R.id.pop_up_main) && shown(home, R.id.bt_save) && !shown(home, R.id.bt_update));
        assertEquals("", text(home, R.id.editText_name));

        type(home, R.id.editText_name, "Nisha Patel");
        type(home, R.id.editText_mobile, "9899999999");
        type(home, R.id.editText_amount, "2500");
        type(home, R.id.editText_add_comment, "Met at the fair");
        type(home, 101, "Acme");
        ((Spinner) view(home, 102)).setSelection(1);
        ((CheckBox) view(home, 104)).setChecked(true);
        // the spinners of a folded section choose nothing until it is unfolded
        view(home, R.id.txt_lead_details).performClick();
        // Idling the main looper lets the unfolded section finish its work before Save reads the
        // spinners.
        shadowOf(Looper.getMainLooper()).idle();
        // the owner's crm_type "1" makes the email optional
        view(home, R.id.bt_save).performClick();
        Intent next = awaitDashboardStarted();

        Map<String, Object> lead = row("leads", "mobile", "9899999999");
        assertEquals("Nisha Patel", lead.get("name"));
        Map<String, Object> crm = row("crm_leads", "basic_lead_id", lead.get("id").toString());
        assertEquals("2500", crm.get("pipeline_amount"));
        assertEquals("Met at the fair", crm.get("comment"));
        // Spinner choices are stored as ids: status "1", priority "1", assigned agent "2".
        assertEquals("1", crm.get("status"));
        assertEquals("1", crm.get("priority"));
        assertEquals("2", crm.get("agent_assigned"));
        String attributes = crm.get("crm_attribute").toString();
        assertTrue(attributes, attributes.contains("\"101\":\"Acme\"") && attributes.contains("\"102\":\"high\"")
                && attributes.contains("\"104\":\"1\""));

        // The dashboard the save started is rebuilt before searching the new mobile again.
        dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
        home = home();
        lookUp(home, "9899999999", "9899999999");
        assertEquals("Nisha Patel", text(home, R.id.editText_name));
        assertEquals("2500", text(home, R.id.editText_amount));
        assertEquals("Met at the fair", text(home, R.id.editText_comment));
    }

    @Test
    public void updateChangesTheCustomerAndTheCrmLeadOnScreen() {
        HomeFragment home = homeAs("owner@example.com", "owner123");
        lookUp(home, "9810000011", "9810000011");
        view(home, R.id.txt_next).performClick();
        type(home, R.id.editText_name, "Ravi K");
        type(home, R.id.editText_amount, "15000");
        type(home, R.id.editText_add_comment, "Sent the quote");
        view(home, R.id.bt_update).performClick();
        awaitDashboardStarted();

        // Update after paging changes the name of lead 1 and CRM lead 2 only; CRM lead 1 keeps
        // 5000 and no CRM lead is added.
        assertEquals("Ravi K", row("leads", "id", "1").get("name"));
        assertEquals("15000", row("crm_leads", "id", "2").get("pipeline_amount"));
        assertEquals("Sent the quote", row("crm_leads", "id", "2").get("comment"));
        assertEquals("5000", row("crm_leads", "id", "1").get("pipeline_amount"));
        assertEquals(2, crmLeadsOf("1"));
    }

    @Test
    public void saveRefusesAMissingNameAWrongMobileLengthAndAMissingEmailForCrmType0() {
        // An agent account, whose crm_type makes the email required; each Save stops at the first
        // failing field, in the order name, mobile, email.
        HomeFragment home = homeAs("agent@example.com", "agent123");
        view(home, R.id.add_new_lead_img).performClick();

        view(home, R.id.bt_save).performClick();
        assertEquals("Enter Name", ((EditText) view(home, R.id.editText_name)).getError().toString());

        type(home, R.id.editText_name, "Nisha Patel");
        type(home, R.id.editText_email, "nisha@example.com");
        type(home, R.id.editText_mobile, "98999");
        view(home, R.id.bt_save).performClick();
        // Five digits fail the mobile-length check.
        assertEquals("Enter A Valid Mobile Number", ((EditText) view(home, R.id.editText_mobile)).getError().toString());

        type(home, R.id.editText_mobile, "9899999999");
        type(home, R.id.editText_email, "");
        view(home, R.id.bt_save).performClick();
        assertEquals("Enter Email", ((EditText) view(home, R.id.editText_email)).getError().toString());

        shadowOf(Looper.getMainLooper()).idle();
        // After the three refusals nothing was started and no lead reached the server.
        assertNull(shadowApp.getNextStartedActivity());
        assertNull(row("leads", "mobile", "9899999999"));
    }

    @Test
    public void aDeadSessionLogsOutOnLookup() {
        HomeFragment home = homeAs("owner@example.com", "owner123");
        // Resetting the stub after login leaves the app holding a session the stub no longer
        // knows.
        Backend.reset();
        search(home, "9810000011");
        awaitSessionWipedToTheLauncher();
    }

    @Test
    public void formHeadersFoldThePickerRefusesPastDaysAndCancelGoesBack() {
        HomeFragment home = homeAs("owner@example.com", "owner123");
        // SearchView never hands an empty query to its listener; the listener's own check answers it
        SearchView.OnQueryTextListener listener = ReflectionHelpers.getField(view(home, R.id.searchBar), "mOnQueryChangeListener");
        listener.onQueryTextSubmit("");
        assertEquals("Please Enter Your Query !!", ShadowToast.getTextOfLatestToast());

        view(home, R.id.add_new_lead_img).performClick();
        // Pairs of header and section layout; each section starts folded, opens on one click and
        // folds again on a second.
        int[][] sections = {{R.id.txt_lead_details, R.id.lead_details_layout}, {R.id.txt_comment_section, R.id.comment_section_layout},
                {R.id.txt_custom_attribute, R.id.custom_attribute_layout}};
        for (int[] section : sections) {
            assertTrue(!shown(home, section[1]));
            view(home, section[0]).performClick();
            assertTrue(shown(home, section[1]));
            view(home, section[0]).performClick();
            assertTrue(!shown(home, section[1]));
        }

        view(home, R.id.txt_follow_up).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        datePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        datePicker.onClick(datePicker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Please Select Current or Upcoming Date", ShadowToast.getTextOfLatestToast());
        // The date one day back is refused and the date picker is still the latest dialog, so no
        // time picker opened.
        assertTrue(ShadowDialog.getLatestDialog() == datePicker);

        // Adding two days to yesterday gives tomorrow, which is accepted and opens the time
        // picker.
        day.add(Calendar.DAY_OF_MONTH, 2);
        datePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        datePicker.onClick(datePicker, DialogInterface.BUTTON_POSITIVE);
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(9, 5);
        timePicker.onClick(timePicker, DialogInterface.BUTTON_POSITIVE);
        // 9:05 is shown as "9:5", because hour and minute are not zero-padded.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " 9:5", text(home, R.id.txt_follow_up));

        type(home, R.id.editText_name, "Nisha Patel");
        // Cancel clears the typed name and the chosen follow-up, then returns to the dashboard.
        view(home, R.id.bt_cancle).performClick();
        assertEquals("", text(home, R.id.editText_name));
        assertEquals("", text(home, R.id.txt_follow_up));
        awaitDashboardStarted();
    }

    @Test
    public void theTilesFollowTheUserTypeAndOpenTheirScreens() {
        HomeFragment home = homeAs("owner@example.com", "owner123");
        // The owner sees the voice and SMS tiles but not the auto-dialer tile.
        assertTrue(!shown(home, R.id.autodialer_img) && shown(home, R.id.voice_img) && shown(home, R.id.sms_img));
        Object[][] tiles = {{R.id.voice_img, BulkVoiceServiceFragment.class}, {R.id.sms_img, BulkSmsServiceFragment.class},
                {R.id.app_rec_img, AppRecordingFragment.class}, {R.id.outbound_call_img, OutboundFragment.class}};
        for (Object[] tile : tiles) {
            // home() is looked up again on each pass, because the back-stack pop puts the home
            // fragment back before the next tile.
            view(home(), (Integer) tile[0]).performClick();
            dashboard.getSupportFragmentManager().executePendingTransactions();
            assertEquals(tile[1], dashboard.getSupportFragmentManager().findFragmentById(R.id.framelayout).getClass());
            dashboard.getSupportFragmentManager().popBackStackImmediate();
        }
        view(home(), R.id.whatsapp_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no WhatsApp installed on the test device, the tile shows this message.
        assertNotNull(viewWithText(dashboard.getWindow().getDecorView(), "Whatsapp not installed in your phone"));

        home = homeAs("agent@example.com", "agent123");
        // The agent sees the opposite set of tiles, and the auto-dialer tile opens
        // AutoDialerFragment.
        assertTrue(shown(home, R.id.autodialer_img) && !shown(home, R.id.voice_img) && !shown(home, R.id.sms_img));
        view(home, R.id.autodialer_img).performClick();
        dashboard.getSupportFragmentManager().executePendingTransactions();
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.framelayout) instanceof AutoDialerFragment);
    }

    @Test
    public void thePendingPopupsBannerCountsTheQueueAndOpensThePopup() {
        HomeFragment home = homeAs("owner@example.com", "owner123");
        assertTrue(!shown(home, R.id.layout_pop_up));

        // Two call_queue rows are inserted by hand, with only the number filled and every other
        // listed column set to "".
        android.database.sqlite.SQLiteDatabase db = new CloudDatabase(app).getWritableDatabase();
        for (String number : new String[]{"9810000011", "9899999999"}) {
            ContentValues row = new ContentValues();
            row.put("number", number);
            for (String column : new String[]{"name", "email", "masked", "masked_number", "pre_entry_id", "fetch_data_from", "update_if_exist"}) {
                row.put(column, "");
            }
            db.insert("call_queue", null, row);
        }
        db.close();
        // A new dashboard is built so that the home screen counts the queue as it is created.
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        home = home();
        assertTrue(shown(home, R.id.layout_pop_up));
        // The banner's count matches the two queued rows.
        assertEquals("Popups Pending for Feedback: 2", text(home, R.id.home_pop_up_count));

        view(home, R.id.txt_view).performClick();
        // The banner's view link opens Pop_UpActivity.
        assertEquals(Pop_UpActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
    }
}
