/*
 * Drives the dashboard's report screens under Robolectric against the Backend tables, which setUp
 * starts and resets before every test. A test logs in, opens a report from the drawer and picks a
 * period through the real date and time dialogs. It then presses the report button and waits until
 * the list has an adapter or the no-data panel shows, and reads card texts by view id. Rows cloned
 * from a table's first row force paging, and detail screens are reached from a list card. Other
 * tests remove a screen while its request is out, and clear the sessions to check the launcher
 * wipe.
 */
package com.calmeren.trooptracker_autodialer.Reports;

import static com.calmeren.trooptracker_autodialer.TestSupport.await;
import static com.calmeren.trooptracker_autodialer.TestSupport.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.TestSupport;
import com.calmeren.trooptracker_autodialer.activity.DashboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /** The ids of one report screen: date fields and report button (list screens), list, no-data panel, next, prev. */
    private static final class Screen {
        /**
         * Layout ids inside the current fragment's view. A 0 marks a field that a detail screen
         * lacks: detail screens are reached from a list card and have no date fields or report
         * button, so ask must not be given a *_DETAIL screen.
         */
        final int from, till, report, list, noData, next, prev;

        Screen(int from, int till, int report, int list, int noData, int next, int prev) {
            this.from = from; this.till = till; this.report = report;
            this.list = list; this.noData = noData; this.next = next; this.prev = prev;
        }
    }

    private static final Screen AUTODIALER = new Screen(R.id.autodialer_from_date, R.id.autodialer_till_date,
            R.id.btn_autodialer_report, R.id.autodialer_report, R.id.autodialer_report_no_data, R.id.btn_next_ad_report,
            R.id.btn_prev_ad_report);
    private static final Screen AUTODIALER_DETAIL = new Screen(0, 0, 0, R.id.autodialer_details_rv,
            R.id.autodialer_detail_no_data, R.id.btn_next_add_report, R.id.btn_prev_add_report);
    private static final Screen SMS = new Screen(R.id.sms_from_date, R.id.sms_till_date, R.id.btn_sms_report,
            R.id.bulksms_report, R.id.bulksms_report_no_data, R.id.btn_next_bs_report, R.id.btn_prev_bs_report);
    private static final Screen SMS_DETAIL = new Screen(0, 0, 0, R.id.bulksms_details_rv, R.id.bulksms_detail_no_data,
            R.id.btn_next_sd_report, R.id.btn_prev_sd_report);
    private static final Screen VOICE = new Screen(R.id.voice_from_date, R.id.voice_till_date, R.id.btn_voice_report,
            R.id.bulk_voice_report, R.id.bulkvoice_report_no_data, R.id.btn_next_voice_report,
            R.id.btn_prev_voice_report);
    private static final Screen VOICE_DETAIL = new Screen(0, 0, 0, R.id.voice_call_details_rv,
            R.id.bulkvoice_report_detail_no_data, R.id.btn_next_vd_report, R.id.btn_prev_vd_report);
    private static final Screen WHATSAPP = new Screen(R.id.whatsapp_from_date, R.id.whatsapp_till_date,
            R.id.btn_whatsapp_report, R.id.bulkwhatsapp_report, R.id.bulkwhatsapp_report_no_data,
            R.id.btn_next_wa_report, R.id.btn_prev_wa_report);
    private static final Screen WHATSAPP_DETAIL = new Screen(0, 0, 0, R.id.whatsapp_detail_rv,
            R.id.whatsapp_detail_no_data, R.id.btn_next_wad_report, R.id.btn_prev_wad_report);
    private static final Screen CTC = new Screen(R.id.ctc_from_date, R.id.ctc_till_date, R.id.btn_ctc_report,
            R.id.ctc_report, R.id.ctc_report_no_data, R.id.btn_next_ctc_report, R.id.btn_prev_ctc_report);
    private static final Screen IVR = new Screen(R.id.ivr_from_date, R.id.ivr_till_date, R.id.btn_ivr_report,
            R.id.ivr_report, R.id.ivr_report_no_data, R.id.btn_next_ivr_report, R.id.btn_prev_ivr_report);
    /**
     * Uses the same list, no-data, next and prev ids as IVR; only its date fields and report
     * button differ.
     */
    private static final Screen AGENT_IVR = new Screen(R.id.agent_ivr_from_date, R.id.agent_ivr_till_date,
            R.id.btn_agent_ivr_report, R.id.ivr_report, R.id.ivr_report_no_data, R.id.btn_next_ivr_report,
            R.id.btn_prev_ivr_report);
    private static final Screen MISSED = new Screen(R.id.missedcall_from_date, R.id.missedcall_till_date,
            R.id.btn_missedcall_report, R.id.missedcall_report, R.id.missedcall_report_no_data,
            R.id.btn_next_mis_report, R.id.btn_prev_mis_report);
    private static final Screen OBD = new Screen(R.id.obd_ivr_from_date, R.id.obd_ivr_till_date,
            R.id.btn_obd_ivr_report, R.id.obd_ivr_report, R.id.obd_ivr_report_no_data, R.id.btn_next_obd_report,
            R.id.btn_prev_obd_report);
    private static final Screen OBD_DETAIL = new Screen(0, 0, 0, R.id.obd_ivr_detail_report_rv,
            R.id.obd_ivr_detail_no_data, R.id.btn_next_obdd_report, R.id.btn_prev_obdd_report);
    private static final Screen QUEUE = new Screen(R.id.ivrq_from_date, R.id.ivrq_till_date, R.id.btn_ivrq_report,
            R.id.iq_report, R.id.iq_report_no_data, R.id.btn_next_iq_report, R.id.btn_prev_iq_report);
    private static final Screen OPTIN = new Screen(R.id.optin_from_date, R.id.optin_till_date, R.id.btn_optin_report,
            R.id.optin_report, R.id.optin_report_no_data, R.id.btn_next_optin_report, R.id.btn_prev_optin_report);

    /**
     * Written in the "yyyy-MM-dd H:m" form that pick reads, with hour and minute left unpadded,
     * because pick compares the field's text to this exact string.
     */
    private static final String MARCH = "2024-03-01 0:0", MARCH_END = "2024-03-31 23:59";

    private final Application app = RuntimeEnvironment.getApplication();
    private DashboardActivity dashboard;

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
    }

    @Test
    public void autoDialerReportListsReportedCampaignsAndTheirNumbers() {
        openAsOwner(0);
        RecyclerView rv = show(AUTODIALER, MARCH, MARCH_END);
        // Only one autodialer campaign falls inside March.
        assertEquals(1, rv.getAdapter().getItemCount());
        View campaign = card(rv, 0);
        assertEquals(Arrays.asList("1", "March Follow-ups", "crm", "no", "2024-03-01 10:00:00"), texts(campaign,
                R.id.autodialer_id_edit_text, R.id.autodialer_campaignname_edit_text,
                R.id.autodialer_campaign_type_edit_text, R.id.autodialer_call_confirmation_edit_text,
                R.id.autodialer_time_edit_text));

        // The card's next control opens that campaign's detail screen, and answered waits for its
        // request as well.
        campaign.findViewById(R.id.dialer_report_next).performClick();
        RecyclerView numbers = answered(AUTODIALER_DETAIL);
        assertTrue(screen() instanceof AutoDialerDetailReportFragment);
        assertEquals(2, numbers.getAdapter().getItemCount());
        assertEquals(Arrays.asList("9810000011", "ANSWERED", "35"), texts(card(numbers, 0),
                R.id.ad_details_number_edit_text, R.id.ad_details_status_edit_text,
                R.id.ad_details_duration_edit_text));
    }

    @Test
    public void bulkSmsReportCountsEachCampaignsNumbersAndListsThem() {
        openAsOwner(1);
        View campaign = card(show(SMS, MARCH, MARCH_END), 0);
        // The count of 2 splits into 1 delivered, 1 failed and 0 DND, which shows that the
        // campaign's numbers are tallied by status.
        assertEquals(Arrays.asList("Spring Greetings", "2", "1", "1", "0", "2024-03-02 11:00:00"), texts(campaign,
                R.id.bulk_campaignname_edit_text, R.id.bulk_count_edit_text, R.id.bulk_delivered_edit_text,
                R.id.bulk_failed_edit_text, R.id.bulk_dnd_edit_text, R.id.bulk_sheduletime_edit_text));

        campaign.findViewById(R.id.sms_report_next).performClick();
        RecyclerView numbers = answered(SMS_DETAIL);
        assertTrue(screen() instanceof BulkSmsDetailReportFragment);
        assertEquals(Arrays.asList("9830000032", "Failed", "2024-03-02 11:00:06"), texts(card(numbers, 1),
                R.id.bulk_sms_details_number_edit_text, R.id.bulk_sms_details_status_edit_text,
                R.id.bulk_sms_details_updated_at_edit_text));
    }

    @Test
    public void bulkVoiceReportCountsAnsweredCallsAndListsTheNumbers() {
        openAsOwner(2);
        View campaign = card(show(VOICE, MARCH, MARCH_END), 0);
        // A total of 2 splits into 1 answered, 1 not answered and 0 DND.
        assertEquals(Arrays.asList("Offer Blast", "2", "1", "1", "0", "2024-03-03 10:30:00"), texts(campaign,
                R.id.bulk_voice_campaign_name_edit_text, R.id.bulk_voice_total_edit_text,
                R.id.bulk_voice_answered_edit_text, R.id.bulk_voice_not_answered_edit_text,
                R.id.bulk_voice_dnd_edit_text, R.id.bulk_voice_schedulled_at_edit_text));

        campaign.findViewById(R.id.bulk_voice_details).performClick();
        RecyclerView numbers = answered(VOICE_DETAIL);
        assertTrue(screen() instanceof BulkVoiceDetailReportFragment);
        assertEquals(Arrays.asList("9840000041", "1", "2024-03-03 10:31:00", "ANSWERED"), texts(card(numbers, 0),
                R.id.bulk_campaignnumber_edit_text, R.id.bulk_extension_edit_text, R.id.bulk_answertime_edit_text,
                R.id.bulk_status_edit_text));
    }

    @Test
    public void bulkWhatsappReportNamesTheAgentAndListsTheNumbers() {
        openAsOwner(3);
        View campaign = card(show(WHATSAPP, MARCH, MARCH_END), 0);
        assertEquals(Arrays.asList("Catalogue", "Arun Agent", "2", "See our new catalogue."), texts(campaign,
                R.id.wa_campaignname_edit_text, R.id.wa_agentname_edit_text, R.id.wa_total_edit_text,
                R.id.wa_message_edit_text));

        campaign.findViewById(R.id.whatsapp_details).performClick();
        RecyclerView numbers = answered(WHATSAPP_DETAIL);
        assertTrue(screen() instanceof BulkWhatsappDetailReportFragment);
        assertEquals(Arrays.asList("9850000051", "Read", "2024-03-04 12:00:00"), texts(card(numbers, 0),
                R.id.wa_details_number_edit_text, R.id.wa_details_status_edit_text,
                R.id.wa_details_scheduled_time_edit_text));
    }

    @Test
    public void clickToCallReportShowsThePeriodsCalls() {
        openAsOwner(4);
        assertEquals(Arrays.asList("9000000002", "9880000081", "ANSWERED", "2024-03-07 12:00:00"),
                texts(card(show(CTC, MARCH, MARCH_END), 0), R.id.ctc_from_number_edit_text,
                        R.id.ctc_to_number_edit_text, R.id.ctc_status_edit_text, R.id.ctc_time_edit_text));
    }

    @Test
    public void ivrReportShowsThePeriodsCallsAndPlaysTheRecording() {
        openAsOwner(5);
        // A single day, 5 March, narrows the list to the one call that the count below checks.
        RecyclerView rv = show(IVR, "2024-03-05 0:0", "2024-03-05 23:59");
        assertEquals(1, rv.getAdapter().getItemCount());
        View call = card(rv, 0);
        assertEquals(Arrays.asList("9860000061", "Arun Agent", "45"), texts(call, R.id.ivr_caller_edit_text,
                R.id.ivr_agent_edit_text, R.id.ivr_duration_edit_text));

        // Play starts an ACTION_VIEW activity on the recording URL; lastStarted drains
        // Robolectric's queue of started intents to get it.
        call.findViewById(R.id.ivr_recording_play).performClick();
        Intent play = lastStarted();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("https://s3.ap-south-1.amazonaws.com/example-recordings/1709630100.1.wav",
                play.getData().toString());
    }

    @Test
    public void agentIvrReportShowsTheAgentsCallsWithPlayOnlyForAnsweredOnes() {
        openAsAgent();
        // The drawer click in openAsAgent opens this fragment directly, with no Reports group to
        // expand.
        assertTrue(screen() instanceof AgentIvrReportFragment);

        RecyclerView rv = show(AGENT_IVR, MARCH, MARCH_END);
        View answered = card(rv, 0), missed = card(rv, 1);
        // The agent screen adds units to its values: "45 Sec" and "1 Credits", where the owner's
        // IVR card shows a plain "45".
        assertEquals(Arrays.asList("45 Sec", "1 Credits"), texts(answered, R.id.ivr_duration_edit_text,
                R.id.ivr_credits_edit_text));
        assertEquals("0 Sec", texts(missed, R.id.ivr_duration_edit_text).get(0));
        // The second row has a duration of 0 and its play control is GONE, not merely disabled.
        assertEquals(View.GONE, missed.findViewById(R.id.ivr_recording_play).getVisibility());

        answered.findViewById(R.id.ivr_recording_play).performClick();
        assertEquals("https://recordings.example/1709630100.1.wav", lastStarted().getData().toString());
    }

    @Test
    public void missedCallReportShowsThePeriodsCalls() {
        openAsOwner(6);
        assertEquals(Arrays.asList("9870000071", "MISSED", "8000000002", "Pune"),
                texts(card(show(MISSED, MARCH, MARCH_END), 0), R.id.missedcall_caller_edit_text,
                        R.id.missedcall_status_edit_text, R.id.missedcall_channel_edit_text,
                        R.id.missedcall_circle_edit_text));
    }

    @Test
    public void obdIvrReportCountsTheCampaignsCallsAndListsThem() {
        openAsOwner(7);
        View campaign = card(show(OBD, MARCH, MARCH_END), 0);
        // A total of 3 splits 1/1/1 across answered, not answered and DND, and the detail screen
        // below lists all three calls.
        assertEquals(Arrays.asList("Feedback Survey", "Survey IVR", "3", "1", "1", "1", "2024-03-04 10:30:00"),
                texts(campaign, R.id.obd_ivr_campaign_name_edit_text, R.id.obd_ivr_ivrname_edit_text,
                        R.id.obd_ivr_total_numbers_edit_text, R.id.obd_ivr_answered_edit_text,
                        R.id.obd_ivr_not_answered_edit_text, R.id.obd_ivr_dnd_edit_text,
                        R.id.obd_ivr_scheduled_time_edit_text));

        campaign.findViewById(R.id.obd_ivr_details).performClick();
        RecyclerView calls = answered(OBD_DETAIL);
        assertTrue(screen() instanceof ObdIvrDetailReportFragment);
        assertEquals(3, calls.getAdapter().getItemCount());
        assertEquals(Arrays.asList("9800000101", "1", "2024-03-04 10:31:00", "ANSWERED"), texts(card(calls, 0),
                R.id.obd_ivr_details_number_edit_text, R.id.obd_ivr_details_extension_edit_text,
                R.id.obd_ivr_details_answer_time_edit_text, R.id.obd_ivr_details_call_status_edit_text));
    }

    @Test
    public void ivrQueueReportShowsEachFieldInItsPlace() {
        openAsOwner(8);
        assertEquals(Arrays.asList("inbound", "SIP/1002-00000001", "9860000061", "ANSWERED"),
                texts(card(show(QUEUE, MARCH, MARCH_END), 0), R.id.iq_type_edit_text, R.id.iq_channel_id_edit_text,
                        R.id.iq_number_edit_text, R.id.iq_status_edit_text));
    }

    @Test
    public void optinReportShowsThePeriodsOptins() {
        openAsOwner(9);
        assertEquals(Arrays.asList("1", "9890000091", "2024-03-08 15:30:00"),
                texts(card(show(OPTIN, MARCH, MARCH_END), 0), R.id.optin_channel_edit_text,
                        R.id.optin_customer_edit_text, R.id.optin_time_edit_text));
    }

    @Test
    public void aFutureDayIsRefusedAndAnEmptyPeriodShowsTheNoDataPanel() {
        openAsOwner(6);
        // Taken from LocalDate.now, so the day is in the future whenever the test runs.
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        view(MISSED.from).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A refused day shows this warning and leaves the field empty.
        assertTrue(onScreen("Please Select Current or Previous Date"));
        assertEquals("", ((TextView) view(MISSED.from)).getText().toString());

        // The February period is expected to be empty. The "9:5" time also checks that an unpadded
        // hour and minute come back unchanged.
        RecyclerView rv = show(MISSED, "2024-02-01 9:5", "2024-02-29 23:59");
        assertEquals(View.VISIBLE, view(MISSED.noData).getVisibility());
        assertNotNull(viewWithText(view(MISSED.noData), "No data found"));
        assertEquals(View.GONE, rv.getVisibility());
        // An empty answer also hides the date selection layout.
        assertEquals(View.GONE, view(R.id.missedcall_date_selection_layout).getVisibility());
    }

    @Test
    public void listPagesGoForwardAndBackOnTheirOwnScreenKeepingTheFilter() {
        // Adds 11 copies dated inside March.
        for (int i = 0; i < 11; i++) {
            copy("ivr_calls", "id", String.valueOf(10 + i), "created_at", "2024-03-20 10:00:00");
        }
        // Dated after MARCH_END. If the period were dropped while paging, this row would show up
        // on a page.
        copy("ivr_calls", "id", "30", "created_at", "2024-04-02 10:00:00");
        openAsAgent();
        ask(AGENT_IVR, MARCH, MARCH_END);
        pageForwardAndBack(AGENT_IVR, AgentIvrReportFragment.class, 3);

        // The 10 copies and the original March campaign make 11 rows: a page of 10, then 1, which
        // is the rest passed below.
        for (int i = 0; i < 10; i++) copy("obd_campaigns", "id", String.valueOf(10 + i));
        copy("obd_campaigns", "id", "30", "created_at", "2024-04-02 10:00:00");
        openAsOwner(7);
        ask(OBD, MARCH, MARCH_END);
        pageForwardAndBack(OBD, ObdIvrReportFragment.class, 1);
    }

    @Test
    public void detailScreensPageWithinTheirEntryOnTheirOwnScreenAndBackThroughTheirPages() {
        // Each campaign's first entry is padded to 12 numbers, so its detail screen shows a page
        // of 10 and then a page of 2.
        addNumbers("sms_campaigns", "numbers");
        addNumbers("voice_campaigns", "numbers");
        addNumbers("whatsapp_campaigns", "numbers");
        addNumbers("obd_campaigns", "calls");
        // The 10 copies keep the first row's other values, and together with the two numbers its
        // detail already lists they make 12.
        for (int i = 0; i < 10; i++) copy("autodialer_reports", "id", String.valueOf(10 + i));
        // Logs in only, because openDetails opens each report itself.
        login("owner@example.com", "owner123");

        openDetails(0, AUTODIALER, R.id.dialer_report_next);
        pageForwardAndBack(AUTODIALER_DETAIL, AutoDialerDetailReportFragment.class, 2);
        // Two back presses rebuild the detail pages, which shows that each page change was pushed
        // to the back stack.
        backThroughThePages(AUTODIALER_DETAIL, 2);
        openDetails(1, SMS, R.id.sms_report_next);
        pageForwardAndBack(SMS_DETAIL, BulkSmsDetailReportFragment.class, 2);
        backThroughThePages(SMS_DETAIL, 2);
        openDetails(2, VOICE, R.id.bulk_voice_details);
        pageForwardAndBack(VOICE_DETAIL, BulkVoiceDetailReportFragment.class, 2);
        backThroughThePages(VOICE_DETAIL, 2);
        openDetails(3, WHATSAPP, R.id.whatsapp_details);
        pageForwardAndBack(WHATSAPP_DETAIL, BulkWhatsappDetailReportFragment.class, 2);
        backThroughThePages(WHATSAPP_DETAIL, 2);
        openDetails(7, OBD, R.id.obd_ivr_details);
        pageForwardAndBack(OBD_DETAIL, ObdIvrDetailReportFragment.class, 2);
        backThroughThePages(OBD_DETAIL, 2);
    }

    @Test
    public void anAnswerArrivingAfterItsScreenIsGoneIsDropped() {
        // For ids 10 to 19, each list table gets a copy per id, so every screen has rows to answer
        // with.
        for (int i = 10; i < 20; i++) {
            for (String table : new String[]{"crm_outbound_entries", "sms_campaigns", "voice_campaigns",
                    "whatsapp_campaigns", "click_to_call", "ivr_calls", "missed_calls", "obd_campaigns", "ivr_queue",
                    "optins"}) {
                copy(table, "id", String.valueOf(i));
            }
            // One autodialer row per id points at entry i, and a second row, id i + 10, keeps the
            // first row's entry.
            copy("autodialer_reports", "id", String.valueOf(i), "obd_entry_id", String.valueOf(i));
            copy("autodialer_reports", "id", String.valueOf(i + 10));
        }
        for (String table : new String[]{"sms_campaigns", "voice_campaigns", "whatsapp_campaigns"}) {
            addNumbers(table, "numbers");
        }
        addNumbers("obd_campaigns", "calls");
        login("owner@example.com", "owner123");

        // lists and screens are parallel arrays: screens[i] holds the ids of lists[i].
        Fragment[] lists = {new AgentIvrReportFragment(), new AutodialerReportFragment(), new BulkSmsReportFragment(),
                new BulkVoiceFragment(), new BulkWhatsappReportFragment(), new CtcReportFragment(),
                new IvrReportFragment(), new MissedCallReportFragment(), new ObdIvrReportFragment(),
                new IvrQueueReportFragment(), new OptinReportFragment()};
        Screen[] screens = {AGENT_IVR, AUTODIALER, SMS, VOICE, WHATSAPP, CTC, IVR, MISSED, OBD, QUEUE, OPTIN};
        for (int i = 0; i < lists.length; i++) {
            // Replacing with commitNow attaches the fragment at once, so ask can reach its view
            // straight away.
            put(lists[i]);
            ask(screens[i], MARCH, MARCH_END);
            leaveBeforeTheAnswer();
        }
        // ids and details are parallel arrays. Each detail screen reads its entry from the
        // ReportDetails key paired with it.
        String[] ids = {"autodialer_report_id", "sms_report_id", "voice_report_id", "bulkwhatsapp_id", "obd_ivr_id"};
        Fragment[] details = {new AutoDialerDetailReportFragment(), new BulkSmsDetailReportFragment(),
                new BulkVoiceDetailReportFragment(), new BulkWhatsappDetailReportFragment(),
                new ObdIvrDetailReportFragment()};
        for (int i = 0; i < details.length; i++) {
            // commit writes synchronously, so the key is set before the detail fragment is
            // created.
            app.getSharedPreferences("ReportDetails", Context.MODE_PRIVATE).edit().putString(ids[i], "1").commit();
            put(details[i]);
            leaveBeforeTheAnswer();
        }
    }

    @Test
    public void anUnknownTokenWipesTheSession() {
        openAsOwner(5);
        ((Map<?, ?>) Backend.data().get("sessions")).clear();
        ask(IVR, MARCH, MARCH_END);
        TestSupport.awaitSessionWipedToTheLauncher();
    }

    // ---- helpers ----

    private void login(String loginId, String password) {
        dashboard = TestSupport.dashboard(loginId, password);
    }

    /** Logs the owner in and opens the given child of the drawer's Reports group. */
    private void openAsOwner(int report) {
        login("owner@example.com", "owner123");
        openReport(report);
    }

    /** Logs the agent in and opens the Agent menu's "IVR Report". */
    private void openAsAgent() {
        login("agent@example.com", "agent123");
        // Clicks position 4, id 4 with a null view, which needs no laid-out row.
        drawer().performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openReport(int child) {
        ExpandableListView menu = drawer();
        // Group 3 is expanded only when it is closed, because clicking an expanded group collapses
        // it and shifts every child's position.
        if (!menu.isGroupExpanded(3)) menu.performItemClick(null, 3, 3);
        // Children of the expanded group follow group 3 at flat position 4, so child n is at 4 +
        // n; OBD, child 7, is at 11.
        menu.performItemClick(null, 4 + child, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the drawer without animation on every call, so the menu list is ready to be clicked.
     */
    private ExpandableListView drawer() {
        ((DrawerLayout) dashboard.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        return dashboard.findViewById(R.id.expandableListView);
    }

    /**
     * Whatever fragment fills framelayout now; after any navigation this returns the new screen.
     */
    private Fragment screen() {
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.framelayout);
    }

    private View view(int id) {
        return screen().getView().findViewById(id);
    }

    /** Picks the period through the date and time pickers and presses the report button. */
    private void ask(Screen s, String from, String till) {
        pick(s.from, from);
        pick(s.till, till);
        view(s.report).performClick();
    }

    /**
     * Pairs ask with answered. Use ask alone when the answer must not be awaited, as in
     * leaveBeforeTheAnswer and the session-wipe test.
     */
    private RecyclerView show(Screen s, String from, String till) {
        ask(s, from, till);
        return answered(s);
    }

    /** Waits until the screen shows rows or its no-data panel. */
    private RecyclerView answered(Screen s) {
        // Idling runs the click's posted work; await then polls in case the answer comes after the
        // looper is idle.
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen().getView();
        RecyclerView rv = root.findViewById(s.list);
        View noData = root.findViewById(s.noData);
        // An adapter means rows arrived, even if there are none, and a visible no-data panel means
        // the answer was empty.
        await("the report", () -> rv.getAdapter() != null || noData.getVisibility() == View.VISIBLE);
        return rv;
    }

    /** Picks "yyyy-MM-dd H:m" in a date field, as a user does: the day, then the time. */
    private void pick(int field, String when) {
        // Splits on dash, space or colon, so "2024-03-01 0:0" gives 2024, 03, 01, 0 and 0.
        String[] p = when.split("[- :]");
        view(field).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so "03" is passed as 2.
        date.updateDate(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The time dialog appears only after the date's positive click has run on the looper,
        // which is why the looper is idled first.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(Integer.parseInt(p[3]), Integer.parseInt(p[4]));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The field must read back the exact input, so a value such as "9:5" must not be
        // zero-padded.
        assertEquals(when, ((TextView) view(field)).getText().toString());
    }

    /** The first page holds 10 rows; next shows the rest on the same screen, and prev the 10 again. */
    private void pageForwardAndBack(Screen s, Class<? extends Fragment> type, int rest) {
        // The first page must hold exactly 10 rows with prev hidden.
        assertEquals(10, answered(s).getAdapter().getItemCount());
        assertEquals(View.GONE, view(s.prev).getVisibility());
        view(s.next).performClick();
        RecyclerView second = answered(s);
        // Paging may put a new fragment into framelayout, but it must be of the same type.
        assertTrue(type.isInstance(screen()));
        assertEquals(rest, second.getAdapter().getItemCount());
        // next is hidden on the last page and must show again once prev returns to the first.
        assertEquals(View.GONE, view(s.next).getVisibility());
        view(s.prev).performClick();
        assertEquals(10, answered(s).getAdapter().getItemCount());
        assertTrue(type.isInstance(screen()));
        assertEquals(View.VISIBLE, view(s.next).getVisibility());
    }

    /** Shows a screen as the only one, off the back stack, so that it is gone once removed. */
    private void put(Fragment screen) {
        dashboard.getSupportFragmentManager().beginTransaction().replace(R.id.framelayout, screen).commitNow();
    }

    /** The screen goes (as when its activity is rebuilt) while its request is out; then the answer arrives. */
    private void leaveBeforeTheAnswer() {
        // Removing the fragment detaches its view while the request is still out, so the late
        // answer must not touch that view.
        dashboard.getSupportFragmentManager().beginTransaction().remove(screen()).commitNow();
        // Relies on a dialog being up while the request is out; its closing marks the answer's
        // arrival.
        await("the answer", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Back rebuilds the earlier pages from the back stack: the second page, then the first, each with its rows. */
    private void backThroughThePages(Screen s, int rest) {
        ((DrawerLayout) dashboard.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        // The drawer is closed first, so that back returns to an earlier page.
        dashboard.onBackPressed();
        // The first back returns the second page with its rest rows, and the second back returns
        // the first page of 10.
        assertEquals(rest, answered(s).getAdapter().getItemCount());
        dashboard.onBackPressed();
        assertEquals(10, answered(s).getAdapter().getItemCount());
    }

    private void openDetails(int report, Screen list, int details) {
        openReport(report);
        card(show(list, MARCH, MARCH_END), 0).findViewById(details).performClick();
    }

    private static View card(RecyclerView rv, int position) {
        // Scrolling first binds a holder for the position; for a row that has not been laid out,
        // findViewHolderForAdapterPosition returns null.
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> texts(View card, int... ids) {
        List<String> texts = new ArrayList<>();
        // Texts are read in the order of the ids, so each expected list follows the ids passed.
        for (int id : ids) texts.add(((TextView) card.findViewById(id)).getText().toString());
        return texts;
    }

    private boolean onScreen(String text) {
        return viewWithText(dashboard.getWindow().getDecorView(), text) != null;
    }

    private Intent lastStarted() {
        Intent last = null;
        // getNextStartedActivity removes one intent per call, so looping to null keeps the latest
        // intent and empties the queue for the next check.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            last = i;
        }
        return last;
    }

    /** Adds to the stand-in a copy of a table's first row with some values changed. */
    private static void copy(String table, String... changes) {
        // A shallow copy: changed keys affect only the new row, but nested values such as number
        // lists stay shared with the first row.
        Map<String, Object> row = new LinkedHashMap<>(Backend.table(table).get(0));
        // changes is read as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < changes.length; i += 2) row.put(changes[i], changes[i + 1]);
        Backend.table(table).add(row);
    }

    /** Gives the first campaign of a table 12 numbers, repeating its first one. */
    @SuppressWarnings("unchecked")
    private static void addNumbers(String table, String key) {
        // The list is changed in place, so any copied row that shares it also sees the padding.
        // The loop repeats the first number until there are 12; a list with 12 or more is left as
        // it is, and an empty list throws.
        List<Object> numbers = (List<Object>) Backend.table(table).get(0).get(key);
        while (numbers.size() < 12) numbers.add(numbers.get(0));
    }
}
