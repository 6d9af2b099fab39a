package com.calmeren.trooptracker_autodialer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.calmeren.trooptracker_autodialer.activity.DashboardActivity;
import com.calmeren.trooptracker_autodialer.activity.LoginActivity;
import com.calmeren.trooptracker_autodialer.database.CloudDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.Backend;

/** Lets the main looper run (Volley answers arrive there) until a condition holds, for at most 10 s. */
public final class TestSupport {
    private TestSupport() {}

    /** Lets the main looper run (Volley answers arrive there) until a condition holds, for at most 10 s. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Logs in through LoginActivity against the stand-in back-end; returns the intent it opens the dashboard with. */
    public static Intent logIn(String loginId, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_login_id)).setText(loginId);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        await("login", login::isFinishing);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Logs in (see logIn) and starts the dashboard it opens. */
    public static DashboardActivity dashboard(String loginId, String password) {
        return Robolectric.buildActivity(DashboardActivity.class, logIn(loginId, password)).setup().get();
    }

    /**
     * The phone's call log as the tests play it (Robolectric has none): rows inserted at CallLog.Calls.CONTENT_URI, read
     * back with the query's own selection and order. Register it with
     * {@code Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY)}.
     */
    public static class CallLogProvider extends ContentProvider {
        private SQLiteDatabase calls;

        @Override
        public boolean onCreate() {
            calls = SQLiteDatabase.create(null);
            calls.execSQL("CREATE TABLE calls (number TEXT, duration INTEGER, date INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return calls.query("calls", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, calls.insert("calls", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The phone places a call to this number while the service's PhoneState listens: it names the number, goes off hook,
     * logs the call with this duration (0: nobody answered) in the CallLogProvider and hangs up.
     */
    public static void placeCall(String number, int loggedSeconds) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.DURATION, loggedSeconds);
        call.put(CallLog.Calls.DATE, System.currentTimeMillis());
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
    }

    /**
     * Stores the stand-in's statuses, categories, priorities, users and campaigns in the app's tables as the table sync
     * brings them: a user as its id, name, type, email and mobile; a campaign with its total and Pending counted from its
     * numbers.
     */
    @SuppressWarnings("unchecked")
    public static void syncFromServer() {
        SQLiteDatabase db = new CloudDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (String table : new String[]{"mca_statuses", "mca_categories", "mca_priorities", "crm_outbound_entries"}) {
            for (Map<String, Object> r : Backend.table(table)) {
                ContentValues row = new ContentValues();
                for (Map.Entry<String, Object> e : r.entrySet()) {
                    if (!e.getKey().equals("numbers")) row.put(e.getKey(), (String) e.getValue());
                }
                if (r.containsKey("numbers")) {
                    List<Map<String, Object>> numbers = (List<Map<String, Object>>) r.get("numbers");
                    row.put("total", numbers.size());
                    row.put("Pending", numbers.stream().filter(n -> "Pending".equals(n.get("status"))).count());
                }
                row.put("sync", "yes");
                db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
        for (Map<String, Object> u : Backend.table("users")) {
            ContentValues row = new ContentValues();
            row.put("id", (String) u.get("id"));
            row.put("name", (String) u.get("user_name"));
            row.put("type", (String) u.get("user_type"));
            row.put("email", (String) u.get("user_email"));
            row.put("mobile", (String) u.get("mobile"));
            row.put("sync", "yes");
            db.insertWithOnConflict("users", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        }
        db.close();
    }
}
