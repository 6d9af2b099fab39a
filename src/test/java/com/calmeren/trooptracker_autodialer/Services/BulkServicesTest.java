/*
 * Drives the dashboard's Bulk SMS and Bulk Voice screens under Robolectric against the stub
 * back-end and checks both the screen and the rows that back-end stores. Each test logs in through
 * the app's own sync, opens a service from the drawer, fills fields, submits, then waits on the
 * main looper for the snackbar or restart that ends the request. View lookups always go through
 * the fragment currently in the frame, so they stay valid after the activity is recreated or
 * restarted. Audio picking is played by a small content provider and Robolectric's metadata
 * shadow.
 */
package com.calmeren.trooptracker_autodialer.Services;

import static com.calmeren.trooptracker_autodialer.TestSupport.await;
import static com.calmeren.trooptracker_autodialer.TestSupport.awaitSessionWipedToTheLauncher;
import static com.calmeren.trooptracker_autodialer.TestSupport.awaitDashboardRestart;
import static com.calmeren.trooptracker_autodialer.TestSupport.snackbarTexts;
import static com.calmeren.trooptracker_autodialer.TestSupport.syncFromTheMenu;
import static com.calmeren.trooptracker_autodialer.TestSupport.syncedDashboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.TestSupport;
import com.calmeren.trooptracker_autodialer.activity.DashboardActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class BulkServicesTest {
    /**
     * SERVICES is the group index in the drawer's expandable list; VOICE and SMS are child
     * positions inside that group.
     */
    private static final int SERVICES = 2, VOICE = 0, SMS = 1;

    /**
     * Holds the audio files the pick tests write; JUnit removes them after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private DashboardActivity dashboard;

    @Before
    public void setUp() {
        // Reset runs after start so every test sees the same seeded tables: each holds one row at
        // first, which is why a new campaign gets id 2 and refused submits leave the size at 1.
        Backend.start();
        Backend.reset();
    }

    /** The owner logs in; the sync brings the account's sender ids, templates and clips from the server. */
    private void login() {
        dashboard = syncedDashboard("owner@example.com", "owner123");
    }

    /**
     * Opens the drawer without animation so no looper time is needed before the click.
     */
    private void openService(int child) {
        ((DrawerLayout) dashboard.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ExpandableListView menu = dashboard.findViewById(R.id.expandableListView);
        // The group must be expanded first, because flat positions only count a group's children
        // while it is expanded.
        menu.expandGroup(SERVICES);
        menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(SERVICES, child)), 0);
        // Gives the new fragment's spinners time to report their first selection before the test
        // reads them.
        layOut();
    }

    /** Lets the next frames draw: the spinners report their first selection when laid out. */
    private static void layOut() {
        // Advances the paused main looper's clock by 100 ms, running every task posted within that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private View view(int id) {
        // Looks the fragment up on every call instead of caching the view, because openService,
        // recreate and restarts replace it.
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.framelayout).getView().findViewById(id);
    }

    private String text(int id) {
        return String.valueOf(((TextView) view(id)).getText());
    }

    private void type(int id, String text) {
        // Appends one character at a time so the field's watchers see each keystroke; the tests
        // expect "98300000339830000034" to come out as "9830000033,9830000034," with a comma after
        // every ten digits.
        for (char c : text.toCharArray()) ((EditText) view(id)).append(String.valueOf(c));
    }

    private List<String> spinner(int id) {
        Spinner s = (Spinner) view(id);
        List<String> items = new ArrayList<>();
        // Reads the adapter's items as strings, in display order.
        for (int i = 0; i < s.getCount(); i++) items.add(String.valueOf(s.getItemAtPosition(i)));
        return items;
    }

    private void awaitSnackbar(String text) {
        // Polls the whole decor view, since the snackbar is attached outside the fragment's own
        // views.
        await("snackbar " + text, () -> snackbarTexts(dashboard.getWindow().getDecorView()).contains(text));
    }

    /** Picks a day that many days from today in the schedule's date picker, then 9:05 if a time picker follows. */
    private Calendar schedule(int field, int days) {
        // Clicking the field opens a DatePickerDialog, which getLatestDialog then returns.
        view(field).performClick();
        Calendar day = Calendar.getInstance();
        // A negative count gives a past day, which the screen refuses.
        day.add(Calendar.DAY_OF_MONTH, days);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // If no time picker opened, getLatestDialog still returns the date dialog, so this check
        // is what tells the two cases apart.
        if (ShadowDialog.getLatestDialog() instanceof TimePickerDialog) {
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            time.updateTime(9, 5);
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returned so tests can build the expected strings with ymd.
        return day;
    }

    private static String ymd(Calendar day) {
        // %< reuses the previous argument, so one Calendar fills all three fields, each
        // zero-padded: the 7th of March gives year-03-07.
        return String.format("%tY-%<tm-%<td", day);
    }

    /**
     * Throws on an empty table; the seeded rows keep every table asked for here non-empty.
     */
    private static Map<String, Object> last(String table) {
        List<Map<String, Object>> rows = Backend.table(table);
        return rows.get(rows.size() - 1);
    }

    // ---- Bulk SMS ----

    @Test
    public void bulkSmsSendsATemplateCampaignThatTheReportThenHolds() {
        login();
        openService(SMS);
        // Both spinners hold only what the login's sync brought from the server.
        assertEquals(List.of("TRPTRK"), spinner(R.id.spinner_senderid));
        assertEquals(List.of("Welcome"), spinner(R.id.spinner_smstemplate));

        // Transactional shows the template picker and fills the message from the chosen template,
        // read-only.
        view(R.id.radio_transactional).performClick();
        assertEquals(View.VISIBLE, view(R.id.smstemplate_layout).getVisibility());
        assertEquals("Thank you for your interest. We will call you soon.", text(R.id.message));
        assertFalse(view(R.id.message).isFocusable());
        ((EditText) view(R.id.bulksms_campaign_name)).setText("Callback Wave");
        type(R.id.bulksms_numbers, "98300000339830000034");
        assertEquals("9830000033,9830000034,", text(R.id.bulksms_numbers));
        Calendar day = schedule(R.id.bulksms_scheduledtime, 1);
        // The field shows hour and minute unpadded ("9:5"), while the stored row below holds
        // "09:05:00".
        assertEquals(ymd(day) + " 9:5", text(R.id.bulksms_scheduledtime));

        view(R.id.bulksms_submit).performClick();
        // Id 2 follows the one seeded row.
        awaitSnackbar("Message: Campaign Submitted Successfully\nCampaign Id : 2");

        Map<String, Object> campaign = last("sms_campaigns");
        assertEquals("2", campaign.get("id"));
        assertEquals("Callback Wave", campaign.get("campaign_name"));
        assertEquals("Trans", campaign.get("campaign_type"));
        assertEquals("TRPTRK", campaign.get("senderid"));
        assertEquals("Thank you for your interest. We will call you soon.", campaign.get("message"));
        assertEquals(ymd(day) + " 09:05:00", campaign.get("schedule_time"));
        // The trailing comma the field adds yields no empty number in the stored list.
        assertEquals("[9830000033, 9830000034]", numbers(campaign));
        // A success clears the form.
        assertEquals("", text(R.id.bulksms_campaign_name));
    }

    private static String numbers(Map<String, Object> campaign) {
        List<String> numbers = new ArrayList<>();
        // Each stored entry is a map whose "number" key holds one number; toString then gives "[a,
        // b]".
        for (Object n : (List<?>) campaign.get("numbers")) numbers.add((String) ((Map<?, ?>) n).get("number"));
        return numbers.toString();
    }

    @Test
    public void bulkSmsPromotionalIsTypedAndEmptyFieldsAndPastDaysAreRefused() {
        login();
        openService(SMS);

        view(R.id.radio_promotional).performClick();
        // Promotional hides the template picker and leaves an empty message the user can type
        // into.
        assertEquals(View.GONE, view(R.id.smstemplate_layout).getVisibility());
        assertEquals("", text(R.id.message));
        assertTrue(view(R.id.message).isFocusableInTouchMode());

        // Submitting with every field empty sets an error on each of the three fields, and nothing
        // is sent.
        view(R.id.bulksms_submit).performClick();
        assertEquals("Please Fill Campaign Name", String.valueOf(((EditText) view(R.id.bulksms_campaign_name)).getError()));
        assertEquals("Please Insert Numbers", String.valueOf(((EditText) view(R.id.bulksms_numbers)).getError()));
        assertEquals("Please Add Message", String.valueOf(((EditText) view(R.id.message)).getError()));

        // Yesterday is refused with a toast and the field stays empty.
        schedule(R.id.bulksms_scheduledtime, -1);
        assertEquals("Please Select Current or Upcoming Date", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.bulksms_scheduledtime));
        assertEquals(1, Backend.table("sms_campaigns").size());
    }

    @Test
    public void bulkSmsWithAnExpiredSessionLogsOut() {
        login();
        openService(SMS);
        view(R.id.radio_promotional).performClick();
        ((EditText) view(R.id.bulksms_campaign_name)).setText("Late");
        ((EditText) view(R.id.bulksms_numbers)).setText("9830000033");
        ((EditText) view(R.id.message)).setText("Hello");
        ((Map<?, ?>) Backend.data().get("sessions")).clear();

        view(R.id.bulksms_submit).performClick();
        awaitSessionWipedToTheLauncher();
        // Only the seeded row remains: the rejected campaign was not stored.
        assertEquals(1, Backend.table("sms_campaigns").size());
    }

    /** The phone is turned while a campaign is on its way: its answer comes to a screen that has left its activity. */
    @Test
    public void bulkAnswersThatComeAfterTheScreenIsRemadeAreDropped() {
        // Built through a controller so the activity can be recreated mid-request; the sync from
        // the menu gives the synced dashboard's intent.
        ActivityController<DashboardActivity> turned = Robolectric.buildActivity(DashboardActivity.class,
                syncFromTheMenu(TestSupport.dashboard("owner@example.com", "owner123"))).setup();
        dashboard = turned.get();
        openService(SMS);
        view(R.id.radio_promotional).performClick();
        ((EditText) view(R.id.bulksms_campaign_name)).setText("Turned");
        ((EditText) view(R.id.bulksms_numbers)).setText("9830000033");
        ((EditText) view(R.id.message)).setText("Hello");
        submitAndTurn(R.id.bulksms_submit, turned);
        // The server still stores the campaign even though the screen that asked for it is gone.
        assertEquals("Turned", last("sms_campaigns").get("campaign_name"));

        // After recreate the controller holds a new activity, so the field must be refetched
        // before any view lookup.
        dashboard = turned.get();
        openService(VOICE);
        view(R.id.radio_select).performClick();
        // Lets the clip spinner report its selection before the submit reads it.
        layOut();
        ((EditText) view(R.id.bulkvoice_campaign_name)).setText("Turned");
        ((EditText) view(R.id.bulkvoice_numbers)).setText("9840000043");
        submitAndTurn(R.id.bulkvoice_submit, turned);
        assertEquals("Turned", last("voice_campaigns").get("campaign_name"));
    }

    private void submitAndTurn(int submit, ActivityController<DashboardActivity> turned) {
        view(submit).performClick();
        // Taken before recreate, while the loading dialog is still the latest one.
        Dialog loading = ShadowDialog.getLatestDialog();
        turned.recreate();
        // The wait ends only when the answer has been handled, so the test fails if handling it on
        // the recreated screen throws.
        await("the answer", () -> !loading.isShowing());
    }

    // ---- Bulk Voice ----

    @Test
    public void bulkVoiceSendsACampaignWithASyncedClip() {
        login();
        openService(VOICE);

        view(R.id.radio_select).performClick();
        // Lets the clip spinner settle before the checks.
        layOut();
        assertEquals(View.VISIBLE, view(R.id.select_voice_clip_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.bulkvoice_submit).getVisibility());
        assertEquals(List.of("Welcome Offer"), spinner(R.id.spinner_voice_clip));
        view(R.id.campaign_type_transactional).performClick();
        view(R.id.campaign_type_answered).performClick();
        ((EditText) view(R.id.bulkvoice_campaign_name)).setText("Offer Calls");
        type(R.id.bulkvoice_numbers, "98400000439840000044");

        view(R.id.bulkvoice_submit).performClick();
        awaitSnackbar("Campaign Created Successfully\nCampaign Id : 2");

        Map<String, Object> campaign = last("voice_campaigns");
        assertEquals("Offer Calls", campaign.get("campaign_name"));
        // The id of the clip synced at login, the only one in the spinner.
        assertEquals("1", campaign.get("voice_file_id"));
        // The credit type stored for the transactional and answered choices.
        assertEquals("23", campaign.get("credit_type_id"));
        assertEquals("[9840000043, 9840000044]", numbers(campaign));
        // A success clears the numbers field.
        assertEquals("", text(R.id.bulkvoice_numbers));
    }

    /** Serves a picked audio document the way the media provider does: its "_data" column holds the file path. */
    public static class Picked extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; choose sets the path before each
         * pick.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, projection and selection: every query answers one row whose data column
         * holds path, null included.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Audio.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Upload Clip, Choose Audio File, and the system picker answers with this file (12.5 s long). */
    private void pick(String name, byte[] content) throws Exception {
        // Each name can only be used once per test, since newFile fails on an existing file.
        File file = folder.newFile(name);
        Files.write(file.toPath(), content);
        choose(file.getPath());
        assertEquals(name, text(R.id.title));
        // 12.5 sec comes from the 12500 ms duration choose registers.
        assertEquals("12.5 sec", text(R.id.duration));
    }

    /** The same steps with the document's path as the media provider gives it (null: none); it is 12.5 s long. */
    private void choose(String path) {
        Picked.path = path;
        Robolectric.setupContentProvider(Picked.class, "media");
        // Metadata is keyed by the path's data source; a null path gets none, like an unreadable
        // pick.
        if (path != null) ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(path)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "12500");

        view(R.id.radio_upload).performClick();
        assertEquals(View.VISIBLE, view(R.id.upload_voice_clip_layout).getVisibility());
        view(R.id.file_chooser).performClick();
        // The app starts a chooser; the actual GET_CONTENT request for audio travels inside it as
        // EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(dashboard).getNextStartedActivityForResult();
        Intent request = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("audio/*", request.getType());
        // Answers the chooser with a media uri, which the resolver sends to Picked.
        shadowOf(dashboard).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/audio/media/7")));
        // Runs the result handling posted on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bulkVoiceUploadsAPickedClipThatTheNextSyncMakesSelectable() throws Exception {
        login();
        openService(VOICE);
        pick("spring-offer.mp3", new byte[2048]);
        // 2048 bytes shows as "2.048 KB", so the size is divided by 1000.
        assertEquals("2.048 KB", text(R.id.size));

        view(R.id.bulkvoice_upload).performClick();
        awaitSnackbar("Successfully Uploaded!");
        assertEquals(View.VISIBLE, view(R.id.bulkvoice_submit).getVisibility());
        // A successful upload hides the upload area and shows Submit.
        assertEquals(View.GONE, view(R.id.upload_voice_clip_layout).getVisibility());
        Map<String, Object> clip = last("voice_clips");
        assertEquals("spring-offer.mp3", clip.get("name"));
        // The owner's user id.
        assertEquals("1", clip.get("user_id"));

        // the sync that the upload starts brings the clip, and the dashboard it restarts shows the screen again
        dashboard = awaitDashboardRestart();
        layOut();
        view(R.id.radio_select).performClick();
        // The uploaded clip appears after the synced one.
        assertEquals(List.of("Welcome Offer", "spring-offer.mp3"), spinner(R.id.spinner_voice_clip));
    }

    @Test
    public void bulkVoiceKeepsTheLastReadClipWhenAPickCannotBeRead() throws Exception {
        login();
        openService(VOICE);
        // A null path cannot be read: an error snackbar, and no details are shown.
        choose(null);
        awaitSnackbar("Some Error Occurred!! Try again");
        assertEquals(View.GONE, view(R.id.audio_details_layout).getVisibility());

        pick("spring-offer.mp3", new byte[2048]);
        // Names a file never created in the folder, so this pick cannot be read either.
        choose(new File(folder.getRoot(), "gone.mp3").getPath());
        // The details of the last readable pick stay, and the upload below sends that clip.
        assertEquals("spring-offer.mp3", text(R.id.title));
        view(R.id.bulkvoice_upload).performClick();
        awaitSnackbar("Successfully Uploaded!");
        assertEquals("spring-offer.mp3", last("voice_clips").get("name"));
    }

    @Test
    public void bulkVoiceRefusesEmptyFieldsAndKeepsTheUploadAreaWhenTheUploadFails() throws Exception {
        login();
        openService(VOICE);
        view(R.id.radio_select).performClick();
        view(R.id.bulkvoice_submit).performClick();
        assertEquals("Please Fill Campaign Name", String.valueOf(((EditText) view(R.id.bulkvoice_campaign_name)).getError()));
        assertEquals("Please Insert Numbers", String.valueOf(((EditText) view(R.id.bulkvoice_numbers)).getError()));

        // A zero-byte file still shows its title and duration, but its upload fails.
        pick("silence.mp3", new byte[0]);
        view(R.id.bulkvoice_upload).performClick();
        awaitSnackbar("Failed To Upload!");

        // After a failure the upload area and button stay, so the user can retry.
        assertEquals(View.VISIBLE, view(R.id.upload_voice_clip_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.bulkvoice_upload).getVisibility());
        assertEquals(1, Backend.table("voice_clips").size());
        // Neither the refused campaign nor the failed clip was stored.
        assertEquals(1, Backend.table("voice_campaigns").size());
    }
}
