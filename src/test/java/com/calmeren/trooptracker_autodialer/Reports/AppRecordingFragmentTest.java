/*
 * Checks the app call history screen under Robolectric. It writes two call rows straight into the
 * local CloudDatabase, logs in through TestSupport.dashboard, opens the screen from the drawer and
 * reads the rows it renders. It then taps each row's play control. The row without a URL must give
 * a toast. For the other row, its URL must be saved in the RecordingPath preferences and loaded
 * into the WebViewFragment that replaces the list.
 */
package com.calmeren.trooptracker_autodialer.Reports;

import static com.calmeren.trooptracker_autodialer.TestSupport.dashboard;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.activity.DashboardActivity;
import com.calmeren.trooptracker_autodialer.database.CloudDatabase;
import com.calmeren.trooptracker_autodialer.fragment.WebViewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class AppRecordingFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
    }

    /**
     * Inserts one answered outgoing call for user 1 with a duration of 42. A null url is stored as
     * SQL NULL, which is the row the screen must report as having no recording.
     */
    private void call(String number, String createdAt, String url) {
        ContentValues row = new ContentValues();
        row.put("user_id", "1");
        row.put("type", "Outgoing");
        row.put("status", "Answered");
        row.put("contact_no", number);
        row.put("call_duration", "42");
        row.put("url", url);
        row.put("created_at", createdAt);
        SQLiteDatabase db = new CloudDatabase(app).getWritableDatabase();
        db.insert(CloudDatabase.Table_App_Call_Detail, null, row);
        db.close();
    }

    @Test
    public void theCallsAreListedNewestFirstAndARecordingOpensInTheWebView() {
        call("9810000011", "2024-03-01 10:00:00", "https://recordings.example/calls/1.mp3");
        // Created a day after the first call, so newest-first ordering puts it at position 0 even
        // though it is inserted second.
        call("9810000012", "2024-03-02 11:00:00", null);
        DashboardActivity dashboard = dashboard("owner@example.com", "owner123");
        ((DrawerLayout) dashboard.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Idling the main looper lets the opened drawer lay out its list, so getChildAt(4) returns
        // a real row.
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView menu = dashboard.findViewById(R.id.expandableListView);
        // Position 4 of the drawer list opens the screen whose title is asserted just below.
        menu.performItemClick(menu.getChildAt(4), 4, menu.getItemIdAtPosition(4));
        FragmentManager fragments = dashboard.getSupportFragmentManager();
        // Runs the transaction the click queued, so the list fragment is attached before
        // framelayout is searched.
        fragments.executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("App Call History", dashboard.getTitle().toString());

        RecyclerView list = fragments.findFragmentById(R.id.framelayout).getView().findViewById(R.id.app_recording_rv);
        // Both calls are bound as children, which shows that the null-url row is listed too.
        assertEquals(2, list.getChildCount());
        assertEquals("9810000012", ((TextView) list.getChildAt(0).findViewById(R.id.numbers_text)).getText().toString());
        assertEquals("9810000011", ((TextView) list.getChildAt(1).findViewById(R.id.numbers_text)).getText().toString());

        list.getChildAt(0).findViewById(R.id.recording_play).performClick();
        // Row 0 is the newer call, whose url is null, so pressing play only toasts.
        assertEquals("Recording not available", ShadowToast.getTextOfLatestToast());
        list.getChildAt(1).findViewById(R.id.recording_play).performClick();
        // The click on the older call swaps the list for the player through a fragment
        // transaction, which must run before framelayout is read again.
        fragments.executePendingTransactions();
        WebViewFragment player = (WebViewFragment) fragments.findFragmentById(R.id.framelayout);
        // The clicked row's URL is kept under recording_url in the RecordingPath preferences.
        assertEquals("https://recordings.example/calls/1.mp3",
                app.getSharedPreferences("RecordingPath", Context.MODE_PRIVATE).getString("recording_url", ""));
        WebView webView = player.getView().findViewById(R.id.web_view_fragment);
        assertEquals("https://recordings.example/calls/1.mp3", shadowOf(webView).getLastLoadedUrl());
    }
}
