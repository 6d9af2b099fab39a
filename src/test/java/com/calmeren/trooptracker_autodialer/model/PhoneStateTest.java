/*
 * Checks the call handling that runs once the foreground service starts after login, driving call
 * states through Robolectric's telephony shadow. Every ended call is expected as a row in the
 * local call_queue and app_call_details tables and flips a call-status flag in preferences. A
 * popup activity opens only when no popup is open and the stored popup type allows it. A test
 * content provider registered under the call log authority supplies log entries, from which
 * outgoing calls are judged answered or not.
 */
package com.calmeren.trooptracker_autodialer.model;

import static com.calmeren.trooptracker_autodialer.TestSupport.dashboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.calmeren.trooptracker_autodialer.TestSupport;
import com.calmeren.trooptracker_autodialer.activity.Pop_UpActivity;
import com.calmeren.trooptracker_autodialer.database.CloudDatabase;
import com.calmeren.trooptracker_autodialer.service.ForegroundService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
        // Registers the test provider under CallLog.AUTHORITY so the app's call-log queries reach
        // it.
        Robolectric.setupContentProvider(TestSupport.CallLogProvider.class, CallLog.AUTHORITY);
    }

    /** Logs in; the dashboard asks for the foreground service, which the system then runs (it starts PhoneState). */
    private void loginAndRunTheService() {
        dashboard("owner@example.com", "owner123");
        // Robolectric records a started service without running it, so the test takes the intent
        // and drives the service by hand.
        Intent service = shadowApp.getNextStartedService();
        assertEquals(ForegroundService.class.getName(), service.getComponent().getClassName());
        // Calls create, then startCommand with flags 0 and start id 1, as for a service's first
        // start.
        ServiceController<ForegroundService> running = Robolectric.buildService(ForegroundService.class, service).create().startCommand(0, 1);
        assertEquals("Troop Tracker Running", shadowOf(shadowOf(running.get()).getLastForegroundNotification()).getContentText());
    }

    private List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        // A fresh helper opens the app's own database; the cursor and the database are both closed
        // so repeated calls do not leak.
        SQLiteDatabase db = new CloudDatabase(app).getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            // Joins each row's columns with "|": columns 1, 1, Incoming, Not Answered, 9810000012,
            // 0 give "1|1|Incoming|Not Answered|9810000012|0", and a null column appears as
            // "null".
            for (int i = 0; i < cursor.getColumnCount(); i++) row.append(i == 0 ? "" : "|").append(cursor.getString(i));
            rows.add(row.toString());
        }
        cursor.close();
        db.close();
        return rows;
    }

    private String callStatus() {
        // Empty when the flag has never been written.
        return app.getSharedPreferences("CallAndPopupStatus", Context.MODE_PRIVATE).getString("call_status", "");
    }

    @Test
    public void everyCallIsQueuedButThePopupOpensOnlyWhenNoneIsOpenAndPopupsAreWanted() {
        loginAndRunTheService();
        // Ringing then idle without going off-hook is a missed incoming call: status Not Answered,
        // duration 0.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "9810000012");
        assertEquals("onCall", callStatus());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("offCall", callStatus());
        assertEquals(List.of("1|1|Incoming|Not Answered|9810000012|0"),
                rows("SELECT user_id, parent_id, type, status, contact_no, call_duration FROM app_call_details"));
        Intent popupIntent = shadowApp.getNextStartedActivity();
        assertEquals(Pop_UpActivity.class.getName(), popupIntent.getComponent().getClassName());
        // The popup intent must carry FLAG_ACTIVITY_NEW_TASK, which Android requires for an
        // activity started from a context that is not an activity.
        assertTrue((popupIntent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // while that popup is open, further calls are only queued: an incoming one answered, and three outgoing ones,
        // answered or not as the phone's call log has them, the last one timed as its entry is not written by the
        // hang-up (the log's entry of an earlier call to its number does not count)
        ActivityController<Pop_UpActivity> popup = Robolectric.buildActivity(Pop_UpActivity.class, popupIntent).setup();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "9810000013");
        // Ringing, off-hook, then idle is an answered incoming call.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        TestSupport.placeCall("9810000015", 42);
        TestSupport.placeCall("9810000016", 0);
        TestSupport.logCall("9810000017", 21, System.currentTimeMillis() - 60_000);
        TestSupport.placeCall("9810000017", -1);
        // None of the calls made while the popup is shown may open another popup.
        assertNull(shadowApp.getNextStartedActivity());

        // with crm_popup_type "never" a call is queued and no popup opens
        popup.pause().stop().destroy();
        // commit writes the preference synchronously, so the next call already sees "never".
        app.getSharedPreferences("UserData", Context.MODE_PRIVATE).edit().putString("crm_popup_type", "never").commit();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "9810000014");
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertNull(shadowApp.getNextStartedActivity());

        // The queue keeps every call in order, including those made while the popup was open and
        // the one made under "never".
        assertEquals(List.of("9810000012", "9810000013", "9810000015", "9810000016", "9810000017", "9810000014"),
                rows("SELECT number FROM call_queue ORDER BY id"));
        // Two incoming calls come first, then three outgoing ones: answered at 42 seconds, not
        // answered at 0, and answered at 0; the call made under "never" comes last.
        assertEquals(List.of("Incoming|Not Answered|0", "Incoming|Answered|0", "Outgoing|Answered|42", "Outgoing|Not Answered|0",
                "Outgoing|Answered|0", "Incoming|Not Answered|0"), rows("SELECT type, status, call_duration FROM app_call_details ORDER BY id"));
    }
}
