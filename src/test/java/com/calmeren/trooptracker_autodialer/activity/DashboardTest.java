/*
 * Robolectric tests that drive DashboardActivity through its drawer, toolbar options, back button
 * and lifecycle. They check which fragment sits in R.id.framelayout and what lands in
 * SharedPreferences, the CloudDatabase tables and Backend's data. Each test resets Backend, then
 * builds the dashboard from the Intent TestSupport.logIn returns. It acts through helpers that
 * idle the main looper after each step, so posted work such as menu set-up, fragment transactions
 * and snackbars has run before the asserts. Work that ends on a server reply is waited for with
 * TestSupport.await instead of a fixed idle.
 */
package com.calmeren.trooptracker_autodialer.activity;

import static com.calmeren.trooptracker_autodialer.TestSupport.await;
import static com.calmeren.trooptracker_autodialer.TestSupport.awaitSessionWipedToTheLauncher;
import static com.calmeren.trooptracker_autodialer.TestSupport.snackbarTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.TestSupport;
import com.calmeren.trooptracker_autodialer.Reports.AgentIvrReportFragment;
import com.calmeren.trooptracker_autodialer.Reports.AppRecordingFragment;
import com.calmeren.trooptracker_autodialer.Reports.AutodialerReportFragment;
import com.calmeren.trooptracker_autodialer.Reports.BulkSmsReportFragment;
import com.calmeren.trooptracker_autodialer.Reports.BulkVoiceFragment;
import com.calmeren.trooptracker_autodialer.Reports.BulkWhatsappReportFragment;
import com.calmeren.trooptracker_autodialer.Reports.CtcReportFragment;
import com.calmeren.trooptracker_autodialer.Reports.IvrQueueReportFragment;
import com.calmeren.trooptracker_autodialer.Reports.IvrReportFragment;
import com.calmeren.trooptracker_autodialer.Reports.MissedCallReportFragment;
import com.calmeren.trooptracker_autodialer.Reports.ObdIvrReportFragment;
import com.calmeren.trooptracker_autodialer.Reports.OptinReportFragment;
import com.calmeren.trooptracker_autodialer.Services.BulkSmsServiceFragment;
import com.calmeren.trooptracker_autodialer.Services.BulkVoiceServiceFragment;
import com.calmeren.trooptracker_autodialer.database.CloudDatabase;
import com.calmeren.trooptracker_autodialer.fragment.AboutFragment;
import com.calmeren.trooptracker_autodialer.fragment.AppUpdateFragment;
import com.calmeren.trooptracker_autodialer.fragment.AutoDialerFragment;
import com.calmeren.trooptracker_autodialer.fragment.HomeFragment;
import com.calmeren.trooptracker_autodialer.fragment.MobileCompatibilityFragment;
import com.calmeren.trooptracker_autodialer.fragment.OutboundFragment;
import com.calmeren.trooptracker_autodialer.fragment.ProfileFragment;
import com.calmeren.trooptracker_autodialer.model.debugMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * The exact link the help-chat group must open; assertOpensWhatsappChat compares the whole
     * data string, so the phone and text must match what the activity builds character for
     * character.
     */
    private static final String WHATSAPP_LINK = "https://api.whatsapp.com/send?phone=+15555550100&text=TroopTracker App Issue";

    /**
     * The same Application the activity runs in, so the preferences, database and started-activity
     * records read here are the ones the activity wrote.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced each time open builds a new dashboard, so every helper acts on the latest instance.
     */
    private DashboardActivity dashboard;

    @Before
    public void setUp() {
        // Backend is started, then reset, so each test begins from the same data with no sessions
        // or uploads left by an earlier test.
        Backend.start();
        Backend.reset();
    }

    // ---- helpers ----

    private void logIn(String loginId, String password) {
        // The Intent comes from TestSupport.logIn, so the dashboard starts the way it would right
        // after a login.
        open(TestSupport.logIn(loginId, password));
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so the drawer and
        // first fragment exist when it returns; idle then runs what they posted.
        dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        idle();
    }

    /** Runs what is due on the main looper, and the toolbar's menu set-up (posted for the next frame). */
    private static void idle() {
        // Advances 100 ms of virtual time, enough for posted tasks and frame callbacks; work
        // scheduled later, like the first-start sync, stays pending unless a test idles longer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private Fragment shown() {
        // Idling first lets a just-committed fragment transaction replace the container's fragment
        // before it is read.
        idle();
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.framelayout);
    }

    private DrawerLayout drawer() {
        return dashboard.findViewById(R.id.drawer_layout);
    }

    private ExpandableListView menu() {
        return dashboard.findViewById(R.id.expandableListView);
    }

    private Fragment clickGroup(int group) {
        // Opened without animation so the list is laid out and clickable at once.
        drawer().openDrawer(GravityCompat.START, false);
        // Items are clicked by flat position, which shifts as groups above expand; packing the
        // group index and converting it keeps it right, e.g. with group 2 expanded to 2 children,
        // group 3 sits at flat position 5 instead of 3.
        menu().performItemClick(null, menu().getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
        return shown();
    }

    /** Opens the drawer, unfolds the group by clicking it and clicks the child. */
    private Fragment clickChild(int group, int child) {
        // Clicking an expanded group would fold it again, so the group is clicked only while it is
        // collapsed.
        if (!menu().isGroupExpanded(group)) clickGroup(group);
        // The group click can change the screen and drawer, so the drawer is opened again before
        // the child is clicked.
        drawer().openDrawer(GravityCompat.START, false);
        menu().performItemClick(null, menu().getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        return shown();
    }

    private void clickOption(int id) {
        Toolbar toolbar = dashboard.findViewById(R.id.toolbar);
        // Runs the item as a selection from the toolbar's menu, which reaches the activity's
        // options handler.
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private boolean optionVisible(int id) {
        // Visibility is what the activity set while preparing the menu, which only happens after
        // idle.
        return ((Toolbar) dashboard.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    private boolean snackbarShows(String text) {
        idle();
        // Collects the texts of the snackbars found under the decor view after posted work has
        // run.
        return snackbarTexts(dashboard.getWindow().getDecorView()).contains(text);
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private int count(String table) {
        SQLiteDatabase db = new CloudDatabase(app).getReadableDatabase();
        // COUNT(*) always yields one row, so moveToFirst succeeds even for an empty table and the
        // result is 0; the cursor is closed by try-with-resources.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private void installWhatsapp() {
        // Registers a package named com.whatsapp with the shadow package manager so the activity's
        // installed-app check finds it.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void assertOpensWhatsappChat(int group) {
        clickGroup(group);
        // getNextStartedActivity removes the recorded start it returns, so each call sees a newer
        // one and null once none is left.
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals(WHATSAPP_LINK, chat.getDataString());
    }

    // ---- jobs ----

    @Test
    public void userDrawerOpensEveryScreenAndTheHeaderOpensAbout() {
        logIn("owner@example.com", "owner123");
        // The owner account opens on Home.
        assertTrue(shown() instanceof HomeFragment);

        // Owner group indexes as used here: 0 Home, 1 outbound, 2 services, 3 reports, 4
        // recordings, 5 updates, 6 help chat, 7 compatibility.
        assertTrue(clickGroup(1) instanceof OutboundFragment);
        assertTrue(clickGroup(4) instanceof AppRecordingFragment);
        assertTrue(clickGroup(5) instanceof AppUpdateFragment);
        Fragment compatibility = clickGroup(7);
        assertTrue(compatibility instanceof MobileCompatibilityFragment);
        RecyclerView brands = compatibility.getView().findViewById(R.id.mobile_compatibility_rv);
        // The compatibility list shows 14 brands.
        assertEquals(14, brands.getAdapter().getItemCount());
        assertTrue(clickGroup(0) instanceof HomeFragment);

        assertTrue(clickChild(2, 0) instanceof BulkVoiceServiceFragment);
        assertTrue(clickChild(2, 1) instanceof BulkSmsServiceFragment);
        // Report children are checked by exact class, so a subclass of the expected fragment would
        // fail.
        Class<?>[] reports = {AutodialerReportFragment.class, BulkSmsReportFragment.class, BulkVoiceFragment.class,
                BulkWhatsappReportFragment.class, CtcReportFragment.class, IvrReportFragment.class,
                MissedCallReportFragment.class, ObdIvrReportFragment.class, IvrQueueReportFragment.class,
                OptinReportFragment.class};
        // Child i of group 3 must open reports[i]; the group stays expanded after the first click,
        // so clickChild only clicks its child each time after that.
        for (int i = 0; i < reports.length; i++) {
            assertEquals(reports[i], clickChild(3, i).getClass());
        }

        // The drawer header is the first child of the list's parent, and clicking it shows About.
        drawer().openDrawer(GravityCompat.START, false);
        ((ViewGroup) menu().getParent()).getChildAt(0).performClick();
        assertTrue(shown() instanceof AboutFragment);

        // Without the package, the help group only shows a snackbar and starts no activity.
        clickGroup(6);
        assertTrue(snackbarShows("Whatsapp not installed in your phone"));
        assertNull(shadowOf(app).getNextStartedActivity());
        installWhatsapp();
        assertOpensWhatsappChat(6);
    }

    @Test
    public void agentDrawerHasTheAgentsScreens() {
        // Installed before login so the help chat can open at the end.
        installWhatsapp();
        logIn("agent@example.com", "agent123");

        // The agent drawer has 8 groups, and group 3 has no children, so clicking it opens a
        // screen directly.
        assertEquals(8, menu().getExpandableListAdapter().getGroupCount());
        assertEquals(0, menu().getExpandableListAdapter().getChildrenCount(3));
        assertTrue(clickGroup(1) instanceof OutboundFragment);
        assertTrue(clickGroup(2) instanceof AutoDialerFragment);
        assertTrue(clickGroup(3) instanceof AppRecordingFragment);
        assertTrue(clickGroup(4) instanceof AgentIvrReportFragment);
        assertTrue(clickGroup(5) instanceof AppUpdateFragment);
        assertTrue(clickGroup(7) instanceof MobileCompatibilityFragment);
        assertTrue(clickGroup(0) instanceof HomeFragment);
        assertOpensWhatsappChat(6);
    }

    @Test
    public void offlineTheServicesAndReportsAndTheServerActionsShowNoInternet() {
        logIn("owner@example.com", "owner123");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the activity's connectivity check report no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // A report child opened offline stays on Home, shows the snackbar and leaves the drawer
        // open.
        assertTrue(clickChild(3, 0) instanceof HomeFragment);
        assertTrue(snackbarShows("No Internet Connection!"));
        assertTrue(drawer().isDrawerOpen(GravityCompat.START));
        assertTrue(clickChild(2, 1) instanceof HomeFragment);

        // Outbound does not need the server, so it still opens offline.
        assertTrue(clickGroup(1) instanceof OutboundFragment);

        // Logout and sync both need the server; offline, the token stays and no activity is
        // started.
        clickOption(R.id.action_logout);
        clickOption(R.id.action_sync);
        assertFalse(prefs("UserData").getString("api_token", "").isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theSavedScreenIsRestoredAndBackFollowsTheDrawerAndTheStack() {
        logIn("owner@example.com", "owner123");
        clickGroup(5);
        // Opening a screen saves its class name in the CurrentFragment preferences.
        assertEquals("AppUpdateFragment", prefs("CurrentFragment").getString("currentFragmentName", ""));

        // the next start of the dashboard shows the saved screen
        open(new Intent(app, DashboardActivity.class));
        // The new dashboard, started with a plain Intent, reads the saved name and shows that
        // screen.
        assertTrue(shown() instanceof AppUpdateFragment);

        // back with the drawer open only closes it
        drawer().openDrawer(GravityCompat.START, false);
        // The drawer is open, so back only closes it and the saved name is unchanged.
        dashboard.onBackPressed();
        assertTrue(shown() instanceof AppUpdateFragment);
        assertEquals("AppUpdateFragment", prefs("CurrentFragment").getString("currentFragmentName", ""));
        assertFalse(dashboard.isFinishing());

        // with two screens stacked back goes to the first; with one it leaves, and Home is saved for the next start
        clickGroup(1);
        // Closed without animation so the next back acts on the fragment stack and not the drawer.
        drawer().closeDrawer(GravityCompat.START, false);
        // The stack now holds AppUpdate under Outbound, so back pops to AppUpdate.
        dashboard.onBackPressed();
        assertTrue(shown() instanceof AppUpdateFragment);
        assertFalse(dashboard.isFinishing());
        // With one screen left, back finishes the activity and saves Home for the next start.
        dashboard.onBackPressed();
        assertTrue(dashboard.isFinishing());
        assertEquals("HomeFragment", prefs("CurrentFragment").getString("currentFragmentName", ""));
    }

    @Test
    public void profileOpensAndLogoutEndsTheSessionAndOpensWelcome() {
        logIn("owner@example.com", "owner123");
        // The token is read before logout wipes the preferences, so the server session can be
        // checked afterwards.
        String token = prefs("UserData").getString("api_token", "");
        // One active SIM is registered before the first sync runs.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("Airtel").setIccId("8991000000000000001").buildSubscriptionInfo());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the first-start sync fills the tables
        // Three statuses is what the first sync brings from Backend.
        await("the first sync", () -> count("mca_statuses") == 3);
        SQLiteDatabase db = new CloudDatabase(app).getWritableDatabase();
        // A queued call, so the test can show that logout empties call_queue too.
        db.execSQL("INSERT INTO call_queue(number) VALUES ('9810000011')");
        db.close();

        clickOption(R.id.action_profile);
        assertTrue(shown() instanceof ProfileFragment);

        clickOption(R.id.action_logout);
        // Logout finishes only after the server replies, so it is awaited and not idled.
        await("logout", dashboard::isFinishing);

        // Backend's sessions map no longer holds the old token.
        assertFalse(((Map<?, ?>) Backend.data().get("sessions")).containsKey(token));
        // Both preference files and all three tables are emptied, then Welcome is started.
        assertTrue(prefs("UserData").getAll().isEmpty());
        assertTrue(prefs("SyncData").getAll().isEmpty());
        assertEquals(0, count("mca_statuses"));
        assertEquals(0, count("users"));
        assertEquals(0, count("call_queue"));
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void debugLogsAreKeptWhileEnabledThenDumpedToTheServerOrDropped() throws Exception {
        logIn("owner@example.com", "owner123");
        // With debug off, only the enable option is shown.
        assertTrue(optionVisible(R.id.action_enableDebug));
        assertFalse(optionVisible(R.id.action_dumpDebug));

        // Enabling swaps enable for disable and shows dump.
        clickOption(R.id.action_enableDebug);
        assertFalse(optionVisible(R.id.action_enableDebug));
        assertTrue(optionVisible(R.id.action_disableDebug));
        assertTrue(optionVisible(R.id.action_dumpDebug));
        // Logs written while enabled are stored in app_debugs; the screen change adds at least one
        // more, hence at least 2.
        debugMode.ourInstance.printInLog(app, "Test", "first message", "Message");
        clickGroup(1);
        assertTrue(count("app_debugs") >= 2);

        // Disabling empties the table, and later logs are not stored.
        clickOption(R.id.action_disableDebug);
        assertEquals(0, count("app_debugs"));
        assertTrue(optionVisible(R.id.action_enableDebug));
        debugMode.ourInstance.printInLog(app, "Test", "not kept", "Message");
        assertEquals(0, count("app_debugs"));

        clickOption(R.id.action_enableDebug);
        debugMode.ourInstance.printInLog(app, "Test", "second message", "Message");
        // The dump uploads to the server, so the snackbar is awaited.
        clickOption(R.id.action_dumpDebug);
        await("the upload", () -> snackbarShows("Debug File Successfully Uploaded!"));

        // the dump stays in the app's private files, out of other apps' reach
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Troop Tracker/debug.txt").exists());
        // The dump is written under the app's files directory and holds only what was logged since
        // the last enable.
        String written = new String(Files.readAllBytes(new File(app.getFilesDir(), "Troop Tracker/debug.txt").toPath()));
        assertTrue(written.contains("second message"));
        assertFalse(written.contains("not kept"));
        List<Map<String, Object>> uploaded = Backend.table("debug_files");
        // One upload, whose text equals the file and whose user_id is the owner's "1"; afterwards
        // the table is empty and debugEnable is "0".
        assertEquals(1, uploaded.size());
        assertEquals(written, uploaded.get(0).get("text"));
        assertEquals("1", uploaded.get(0).get("user_id"));
        assertEquals(0, count("app_debugs"));
        assertEquals("0", prefs("UserData").getString("debugEnable", ""));
    }

    @Test
    public void anUnauthorizedAnswerToLogoutWipesTheSession() {
        logIn("owner@example.com", "owner123");
        SQLiteDatabase db = new CloudDatabase(app).getWritableDatabase();
        db.execSQL("INSERT INTO call_queue(number) VALUES ('9810000011')");
        db.close();
        // After the reset the logout token is unknown, so the server's unauthorized answer must
        // wipe the session.
        Backend.reset(); // the stand-in forgets every token

        clickOption(R.id.action_logout);
        awaitSessionWipedToTheLauncher();
        // The local queue is emptied by that wipe.
        assertEquals(0, count("call_queue"));
    }

    @Test
    public void aStartMarkedUnauthorizedWipesTheSessionAndStartsNoServiceOrSync() {
        // The Unauthorized extra makes the start wipe the session at once.
        open(TestSupport.logIn("owner@example.com", "owner123").putExtra("Unauthorized", true));
        awaitSessionWipedToTheLauncher();
        assertTrue(prefs("SyncData").getAll().isEmpty());
        // The sync data stays empty and no service is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aLocationFixIsStoredInTheSession() {
        logIn("owner@example.com", "owner123");
        Location fix = new Location("fused");
        fix.setLatitude(18.52);
        fix.setLongitude(73.85);

        // Called directly, as a location update would call it.
        dashboard.onLocationChanged(fix);

        // Stored as "latitude,longitude" with the values as given.
        assertEquals("18.52,73.85", prefs("UserData").getString("user_location", ""));
        // The "?" default shows the address key was written, and written empty.
        assertEquals("", prefs("UserData").getString("user_address", "?"));
    }
}
