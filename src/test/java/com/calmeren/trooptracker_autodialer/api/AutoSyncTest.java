/*
 * Checks the dashboard's background sync against Backend. It covers the first sync, which fires a
 * minute after the dashboard opens, later incremental syncs, cursor closing, upload of rows made
 * on the device, the version check, and behaviour with no network or a forgotten token. Tests log
 * in through TestSupport, open DashboardActivity with the resulting intent, then advance the main
 * looper or trigger a sync from the menu. Afterwards the local CloudDatabase tables are read back
 * as pipe-joined strings through rows. The dashboard field is set by open, so open must run before
 * any sync helper is given it.
 */
package com.calmeren.trooptracker_autodialer.api;

import static com.calmeren.trooptracker_autodialer.TestSupport.await;
import static com.calmeren.trooptracker_autodialer.TestSupport.awaitStarted;
import static com.calmeren.trooptracker_autodialer.TestSupport.awaitSessionWipedToTheLauncher;
import static com.calmeren.trooptracker_autodialer.TestSupport.syncFromTheMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.StrictMode;

import androidx.appcompat.widget.Toolbar;

import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.TestSupport;
import com.calmeren.trooptracker_autodialer.activity.DashboardActivity;
import com.calmeren.trooptracker_autodialer.database.CloudDatabase;
import com.calmeren.trooptracker_autodialer.fragment.AppUpdateFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class AutoSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open, and replaced each time open is called again with a new intent.
     */
    private DashboardActivity dashboard;

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
    }

    // ---- helpers ----

    private void open(Intent intent) {
        dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        // Running 100 ms of posted main-looper work lets setup tasks finish without reaching the
        // one-minute sync.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The rows of a local query, each as its columns joined with "|". */
    private List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        // A new helper per call reads the same database file the app writes, so each query sees
        // the app's latest committed rows.
        SQLiteDatabase db = new CloudDatabase(app).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                // Columns are joined with "|", with no separator before the first, and a NULL
                // column is appended as the text null. For example id 1, name Open, sync yes gives
                // "1|Open|yes".
                for (int i = 0; i < c.getColumnCount(); i++) row.append(i == 0 ? "" : "|").append(c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * Builds a server row for mca_statuses with its keys in insertion order. Both created_at and
     * updated_at take updatedAt, so the row counts as changed at that moment.
     */
    private static Map<String, Object> status(String id, String name, String userId, String updatedAt) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", id);
        row.put("name", name);
        row.put("user_id", userId);
        row.put("created_at", updatedAt);
        row.put("updated_at", updatedAt);
        return row;
    }

    private static void collectGarbage() {
        // System.gc is only a request and finalizers can free further objects, so three rounds
        // give leaked cursors more chances to be finalized and reported.
        for (int i = 0; i < 3; i++) {
            System.gc();
            System.runFinalization();
        }
    }

    /** The queries of this test's cursors that run leaves unclosed, as StrictMode reports them once they are collected. */
    private List<String> unclosedCursors(Runnable run) {
        collectGarbage(); // earlier leaks are reported now, before listening
        // StrictMode leak messages name the database path, so matching on this app's data
        // directory drops reports about other databases.
        String ours = "database = " + app.getDataDir().getPath(); // not those of earlier tests
        List<String> leaks = Collections.synchronizedList(new ArrayList<>());
        // The listener runs directly on whichever thread reports the violation, which need not be
        // the test thread, so the list is synchronized.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyListener(Runnable::run, v -> {
            // Everything up to and including "query = " is removed, leaving only the leaked
            // cursor's SQL.
            if (v.getMessage().contains(ours)) leaks.add(v.getMessage().replaceAll(".*query = ", ""));
        }).build());
        try {
            run.run();
            collectGarbage();
        } finally {
            // LAX is restored even if run throws, so later tests do not inherit leak detection.
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }
        return leaks;
    }

    // ---- jobs ----

    @Test
    public void theFirstStartSyncFillsEveryTableAMinuteAfterTheDashboardOpens() {
        open(TestSupport.logIn("owner@example.com", "owner123"));
        // Right after opening no sync has run yet, so the status table is still empty.
        assertEquals(List.of(), rows("SELECT name FROM mca_statuses"));

        // Advancing 61 s of main-looper time passes the one-minute mark at which the first sync is
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The sync ends by starting the dashboard again, and awaitStarted returns that intent.
        Intent restart = awaitStarted();

        assertEquals(DashboardActivity.class.getName(), restart.getComponent().getClassName());
        // Exactly these two flags are set, so the restart clears the task and opens a fresh one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        // Downloaded rows are stored with sync set to yes, which sets them apart from local rows
        // not yet uploaded.
        assertEquals(List.of("1|Open|yes", "2|Interested|yes", "3|Closed|yes"), rows("SELECT id,name,sync FROM mca_statuses ORDER BY id"));
        assertEquals(List.of("Hot", "Cold"), rows("SELECT name FROM mca_categories ORDER BY id"));
        assertEquals(List.of("High", "Low"), rows("SELECT name FROM mca_priorities ORDER BY id"));
        assertEquals(List.of("1|Olivia Owner|User|owner@example.com|9000000001", "2|Arun Agent|Agent|agent@example.com|9000000002"),
                rows("SELECT id,name,type,email,mobile FROM users ORDER BY id"));
        assertEquals(List.of("1|March Follow-ups|2|2|0|,2,|2024-03-01 10:00:00", "2|Masked Leads|1|1|0|,2,|2024-03-02 10:00:00"),
                rows("SELECT id,campaign_name,total,Pending,Answered,agent_list,app_retry_time FROM crm_outbound_entries ORDER BY id"));
        assertEquals(List.of("1|Welcome Offer|5001"), rows("SELECT id,name,vendor1_upload_id FROM ast_smart_voice_lists"));
        assertEquals(List.of("1|TRPTRK|1"), rows("SELECT id,name,uid FROM senderids"));
        assertEquals(List.of("1|Welcome|1"), rows("SELECT id,subject,uid FROM smstemplates"));
        assertEquals(List.of("1|9810000011|https://recordings.example/calls/1.mp3"), rows("SELECT id,contact_no,url FROM app_call_details"));
        // table_name_list keeps one sync_time per table, which later syncs use to fetch only newer
        // rows, as the next test shows.
        assertEquals(List.of("mca_statuses|2024-03-01 09:00:00", "app_call_details|2024-03-01 11:00:00", "app_campaign_actions|2015-05-10 10:10:10"),
                rows("SELECT table_name,sync_time FROM table_name_list WHERE table_name IN ('mca_statuses','app_call_details','app_campaign_actions') ORDER BY id"));
        // The overall sync time is stored in SyncData in the form yyyy-MM-dd HH:mm:ss.
        assertTrue(app.getSharedPreferences("SyncData", Context.MODE_PRIVATE).getString("sync_time", "").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("HomeFragment", app.getSharedPreferences("CurrentFragment", Context.MODE_PRIVATE).getString("currentFragmentName", ""));
    }

    @Test
    public void aLaterSyncBringsOnlyTheAccountsRowsChangedSinceTheLastOne() {
        open(TestSupport.logIn("agent@example.com", "agent123"));
        // A first full sync runs here, so the second sync below is incremental.
        syncFromTheMenu(dashboard);
        SQLiteDatabase db = new CloudDatabase(app).getWritableDatabase();
        // Row 1 is deleted only on the device. Its server copy is unchanged, so the next sync does
        // not bring it back.
        db.execSQL("DELETE FROM mca_statuses WHERE id = 1");
        db.close();
        // Row 4 belongs to user 1 and arrives; row 5 belongs to user 9 and is left out.
        Backend.table("mca_statuses").add(status("4", "Call Back", "1", "2024-04-01 10:00:00"));
        Backend.table("mca_statuses").add(status("5", "Elsewhere", "9", "2024-04-01 10:00:00"));
        // Index 1 is the row with id 2. Renaming it and moving its updated_at past the last sync
        // makes it fetched again.
        Backend.table("mca_statuses").get(1).put("name", "Keen");
        Backend.table("mca_statuses").get(1).put("updated_at", "2024-04-02 10:00:00");

        syncFromTheMenu(dashboard);

        assertEquals(List.of("2|Keen", "3|Closed", "4|Call Back"), rows("SELECT id,name FROM mca_statuses ORDER BY id"));
        // The table's sync_time moves to the newest updated_at received: 2024-04-02, not the
        // 2024-04-01 of row 4.
        assertEquals(List.of("2024-04-02 10:00:00"), rows("SELECT sync_time FROM table_name_list WHERE table_name = 'mca_statuses'"));
    }

    @Test
    public void aSyncClosesTheCursorsItReads() {
        open(TestSupport.logIn("owner@example.com", "owner123"));
        // Only cursors created during the menu sync and left unclosed are counted.
        List<String> leaks = unclosedCursors(() -> syncFromTheMenu(dashboard));
        assertEquals(List.of(), leaks);
    }

    @Test
    public void unsyncedRowsReachTheServerOnceAndTakeTheIdsItGives() {
        open(TestSupport.logIn("owner@example.com", "owner123"));
        SQLiteDatabase db = new CloudDatabase(app).getWritableDatabase();
        // A row inserted with no id and no sync value is a call recorded on the device that has
        // not been uploaded.
        db.execSQL("INSERT INTO app_call_details(user_id,parent_id,type,status,contact_no,call_duration,created_at,updated_at)"
                + " VALUES (1,'1','Outgoing','Answered','9830000031','12','2024-05-01 10:00:00','2024-05-01 10:00:00')");
        db.close();

        syncFromTheMenu(dashboard);

        List<Map<String, Object>> kept = Backend.table("app_call_details");
        // The server already holds one call, so the upload becomes the second row and gets id 2.
        assertEquals(2, kept.size());
        assertEquals("2", kept.get(1).get("id"));
        assertEquals("9830000031", kept.get(1).get("contact_no"));
        assertEquals("1", kept.get(1).get("user_id"));
        // Locally the row takes the server's id 2 and sync yes.
        assertEquals(List.of("2|9830000031|yes"), rows("SELECT id,contact_no,sync FROM app_call_details"));

        syncFromTheMenu(dashboard);
        // The second sync uploads nothing again, so the server still holds two rows.
        assertEquals(2, Backend.table("app_call_details").size());
    }

    @Test
    public void aHigherServerVersionShowsTheUpdateDialogAndTheDashboardComesBackOnCheckForUpdates() {
        open(TestSupport.logIn("owner@example.com", "owner123"));
        // Backend now reports app_version 1.5, which the test expects to be above the installed
        // app's version.
        Backend.data().put("app_version", "1.5");

        // syncFromTheMenu returns the dashboard restart intent that the sync started.
        Intent restart = syncFromTheMenu(dashboard);

        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version of the app is available.", shadowOf(update).getMessage().toString());
        // Reopening the dashboard with that intent shows AppUpdateFragment in the frame.
        open(restart);
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.framelayout) instanceof AppUpdateFragment);
    }

    @Test
    public void offlineTheDueSyncOnlyTellsSoAndAnUnknownTokenEndsTheSession() {
        open(TestSupport.logIn("owner@example.com", "owner123"));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored below.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("No Internet!", ShadowToast.getTextOfLatestToast());
        // peek leaves the queue untouched; the check is that no restart was started.
        assertNull(shadowOf(app).peekNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        Backend.reset(); // the stand-in forgets every token
        ((Toolbar) dashboard.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_sync, 0);
        // With the token now unknown to Backend, the sync's request is refused, which wipes the
        // session and returns to the launcher.
        awaitSessionWipedToTheLauncher();
    }
}
