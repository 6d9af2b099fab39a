package com.calmeren.trooptracker_autodialer.service;

import static com.calmeren.trooptracker_autodialer.TestSupport.await;
import static com.calmeren.trooptracker_autodialer.TestSupport.dashboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.telephony.SmsManager;

import androidx.appcompat.widget.Toolbar;

import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.activity.DashboardActivity;
import com.calmeren.trooptracker_autodialer.database.CloudDatabase;
import com.calmeren.trooptracker_autodialer.fragment.AutoDialerFragment;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    /**
     * The shadow records started activities; getNextStartedActivity hands them back oldest first,
     * one per call.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    @Before
    public void setUp() {
        // start only launches the server on its first call in the JVM, while reset reloads the
        // seed each time, so fcm_token values written by an earlier test's login do not leak into
        // the next.
        Backend.start();
        Backend.reset();
    }

    /**
     * Title and body are fixed as "Troop Tracker" and "cmd " plus the command, which the
     * notification checks compare against; value is left out entirely when null, for commands
     * without a payload.
     */
    private void push(String cmd, String value) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@fcm.googleapis.com").addData("cmd", cmd)
                .addData("title", "Troop Tracker").addData("body", "cmd " + cmd);
        if (value != null) message.addData("value", value);
        Robolectric.setupService(MessagingService.class).onMessageReceived(message.build());
    }

    /**
     * Returns "" for an absent key, so an unset preference never matches "0" or "1".
     */
    private String pref(String file, String key) {
        return app.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * Opens its own CloudDatabase helper and closes both cursor and database, so it can be called
     * between pushes.
     */
    private int debugRows() {
        SQLiteDatabase db = new CloudDatabase(app).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM app_debugs", null);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    @Test
    public void saveContactStoresTheContactAndEachMessagePostsItsNotification() {
        push("Save_Contact", "{\"Name\":\"Nina New\",\"Mobile_Number\":\"9000000077\"}");

        // The shadow resolver keeps the batch applied to the contacts authority; the checks expect
        // the name in the second operation and the number in the third.
        List<ContentProviderOperation> batch = shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        assertEquals(3, batch.size());
        assertTrue(batch.get(1).toString(), batch.get(1).toString().contains("Nina New"));
        assertTrue(batch.get(2).toString(), batch.get(2).toString().contains("9000000077"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification posted = shadowOf(notifications).getNotification(0);
        assertEquals("Troop Tracker", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("cmd Save_Contact", posted.extras.getString(Notification.EXTRA_TEXT));

        // A second message still leaves a single notification at index 0 carrying the new text, so
        // each push replaces the earlier one rather than adding another.
        push("enable_debug", null);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("cmd enable_debug", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void syncAndDataReadyReopenTheDashboardWhichActsOnThem() {
        dashboard("agent@example.com", "agent123");

        // Command "1" sets sync_request to "1" and starts the dashboard; only the NEW_TASK and
        // CLEAR_TASK bits are masked out, so other flags may also be set.
        push("1", null);
        assertEquals("1", pref("SyncData", "sync_request"));
        Intent open = shadowApp.getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                open.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // Creating the dashboard from that intent consumes the request, turning sync_request back
        // to "0".
        Robolectric.buildActivity(DashboardActivity.class, open).setup();
        assertEquals("0", pref("SyncData", "sync_request"));

        push("data_ready", null);
        assertEquals("AutoDialerFragment", pref("CurrentFragment", "currentFragmentName"));
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, shadowApp.getNextStartedActivity()).setup().get();
        // Commits are asynchronous, so pending transactions are run before the frame layout is
        // inspected.
        dashboard.getSupportFragmentManager().executePendingTransactions();
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.framelayout) instanceof AutoDialerFragment);
    }

    @Test
    public void enableDebugLogsToTheTableAndDisableDebugDumpsItThenStops() throws Exception {
        dashboard("owner@example.com", "owner123");
        push("enable_debug", null);
        assertEquals("1", pref("UserData", "debugEnable"));
        assertTrue(debugRows() > 0);

        // The dump at files/Troop Tracker/debug.txt must hold the logged enable_debug lines, and
        // the table must be emptied afterwards.
        push("disable_debug", null);
        File dump = new File(app.getFilesDir(), "Troop Tracker/debug.txt");
        assertTrue(Files.readString(dump.toPath()).contains("enable_debug Case "));
        assertEquals("0", pref("UserData", "debugEnable"));
        assertEquals(0, debugRows());
    }

    @Test
    public void smsAndVoiceCallGoThroughTheDashboardToThePhone() {
        dashboard("owner@example.com", "owner123");

        push("sms", "{\"customer_number\":\"9810000011\",\"message\":\"Your demo is at 5 pm\"}");
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("9810000011", sms.getDestinationAddress());
        assertEquals("Your demo is at 5 pm", sms.getText());

        // With is_masked "0" the call goes to customer_number, not user_number.
        push("voice_call", "{\"user_number\":\"9000000001\",\"customer_number\":\"9810000012\",\"is_masked\":\"0\"}");
        Intent call = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9810000012", call.getDataString());
    }

    @Test
    public void aNewTokenIsKeptAcrossLogoutAndSentWithEachLogin() {
        // The token arrives before anyone logs in and must still be sent with the first login.
        Robolectric.setupService(MessagingService.class).onNewToken("token-77");

        DashboardActivity dashboard = dashboard("owner@example.com", "owner123");
        assertEquals("token-77", Backend.table("users").get(0).get("fcm_token"));
        ((Toolbar) dashboard.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_logout, 0);
        // Waiting for the dashboard to finish keeps the second login from starting before logout
        // completes.
        await("logout", dashboard::isFinishing);

        dashboard("agent@example.com", "agent123");
        assertEquals("token-77", Backend.table("users").get(1).get("fcm_token"));
    }
}
