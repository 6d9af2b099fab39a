package com.calmeren.trooptracker_autodialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.calmeren.trooptracker_autodialer.activity.CheckingActivity;
import com.calmeren.trooptracker_autodialer.activity.DashboardActivity;
import com.calmeren.trooptracker_autodialer.activity.LoginActivity;
import com.calmeren.trooptracker_autodialer.fragment.AutoDialerFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The steps the tests share: log-in, the app's own sync, the Auto Dialer's Play, a phone call, the session's wipe. */
public final class TestSupport {
    private TestSupport() {}

    /** Lets the main looper run (Volley answers arrive there) until a condition holds, for at most 10 s. */
    public static void await(String what, BooleanSupplier condition) {
        // Wall-clock deadline, because Volley answers come from real threads, not from the paused
        // looper's clock.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idle before each check so answers posted since the last round are delivered first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Checked after the condition, so an answer that arrives in the last round still
            // counts.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // Gives Volley's dispatcher threads time to post their answers to the main looper.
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
        // Login finishes only after a successful answer, so a failed login times out here.
        await("login", login::isFinishing);
        // Consumes the started intent, so a later getNextStartedActivity will not return it.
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
            // A null path creates an in-memory database, new for each provider instance.
            calls = SQLiteDatabase.create(null);
            // The column names match the values of CallLog.Calls.NUMBER, DURATION and DATE, so the
            // app's queries and inserts work unchanged.
            calls.execSQL("CREATE TABLE calls (number TEXT, duration INTEGER, date INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI is ignored; the caller's selection, arguments and order are applied as SQL
            // to the single table.
            return calls.query("calls", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the URI, including -1 if the insert failed.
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
     * logs the call with this duration (0: nobody answered; -1: the log is not written by the hang-up) in the
     * CallLogProvider and hangs up.
     */
    public static void placeCall(String number, int loggedSeconds) {
        Application app = RuntimeEnvironment.getApplication();
        // The number is broadcast and idled first, so the receiver knows it before the phone goes
        // off hook.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Logged before the hang-up, so the entry is already there when the listener sees the idle
        // state.
        if (loggedSeconds >= 0) logCall(number, loggedSeconds, System.currentTimeMillis());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
    }

    /** Writes the phone's call log entry of a call to this number placed at this time. */
    public static void logCall(String number, int seconds, long placedAt) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.DURATION, seconds);
        call.put(CallLog.Calls.DATE, placedAt);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    /** Taps Sync in the dashboard's menu and waits for the dashboard restart that ends a successful sync. */
    public static Intent syncFromTheMenu(DashboardActivity dashboard) {
        ((Toolbar) dashboard.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_sync, 0);
        return awaitStarted();
    }

    /** Waits until the app starts an activity and returns its intent. */
    public static Intent awaitStarted() {
        Application app = RuntimeEnvironment.getApplication();
        // Peek rather than get, so polling does not consume the intent before it is returned.
        await("an activity to start", () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Logs in, brings the account's tables with the app's own sync from the menu, and starts the dashboard it restarts. */
    public static DashboardActivity syncedDashboard(String loginId, String password) {
        return Robolectric.buildActivity(DashboardActivity.class, syncFromTheMenu(dashboard(loginId, password))).setup().get();
    }

    /** The last activity started with this class name or action; earlier ones are dropped. */
    public static Intent lastStarted(String nameOrAction) {
        Intent found = null;
        // Drains every started intent; ones that do not match are dropped too.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (nameOrAction.equals(i.getAction())
                    || (i.getComponent() != null && nameOrAction.equals(i.getComponent().getClassName()))) {
                // Keeps overwriting, so the last match wins.
                found = i;
            }
        }
        return found;
    }

    /** Auto Dialer, the third entry of the Agent's drawer. */
    public static View openAutoDialer(DashboardActivity dashboard) {
        ((DrawerLayout) dashboard.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((ExpandableListView) dashboard.findViewById(R.id.expandableListView)).performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        return ((AutoDialerFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.framelayout)).getView();
    }

    /** Presses Play and, once reportAndFetch has answered, the dashboard the app restarts. */
    public static View playAndReopen(View screen) {
        screen.findViewById(R.id.play_button).performClick();
        DashboardActivity dashboard = awaitDashboardRestart();
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard.findViewById(R.id.framelayout);
    }

    /** Waits until the app restarts the dashboard (the last one it started counts) and starts it. */
    public static DashboardActivity awaitDashboardRestart() {
        Intent[] restart = new Intent[1];
        // A one-element array, because the lambda cannot assign a local variable.
        await("the dashboard's restart", () -> (restart[0] = lastStarted(DashboardActivity.class.getName())) != null);
        return Robolectric.buildActivity(DashboardActivity.class, restart[0]).setup().get();
    }

    /**
     * The end that every Unauthorized answer shares (DashboardActivity.UnauthorizeTask): the session is wiped and the
     * launcher opens in a new task.
     */
    public static void awaitSessionWipedToTheLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        // An empty "UserData" preference file is what marks the session as wiped.
        await("the session wiped", () -> app.getSharedPreferences("UserData", Context.MODE_PRIVATE).getAll().isEmpty());
        Intent launcher = lastStarted(CheckingActivity.class.getName());
        // Masks out other flags; both NEW_TASK and CLEAR_TASK must be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                launcher.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** The shown TextView (or EditText, Button) under root whose text is exactly text, or null. */
    public static TextView viewWithText(View root, String text) {
        // A hidden view excludes its whole subtree.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Volley's dispatcher threads alive now: each request queue not stopped keeps five. */
    public static Set<Thread> volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof NetworkDispatcher || t instanceof CacheDispatcher).collect(Collectors.toSet());
    }

    /** The texts of the snackbars under root. */
    public static List<String> snackbarTexts(View root) {
        List<String> texts = new ArrayList<>();
        // Matched by the material snackbar_text id, not by class.
        if (root.getId() == com.google.android.material.R.id.snackbar_text) texts.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) texts.addAll(snackbarTexts(((ViewGroup) root).getChildAt(i)));
        }
        return texts;
    }
}
