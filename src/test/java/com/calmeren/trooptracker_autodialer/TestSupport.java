package com.calmeren.trooptracker_autodialer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;

import com.calmeren.trooptracker_autodialer.activity.DashboardActivity;
import com.calmeren.trooptracker_autodialer.activity.LoginActivity;
import com.calmeren.trooptracker_autodialer.database.CloudDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Helpers shared by the test classes. */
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

    /** Logs in through LoginActivity against the stand-in back-end and opens the dashboard it starts. */
    public static DashboardActivity login(String loginId, String password) {
        Application app = RuntimeEnvironment.getApplication();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_login_id)).setText(loginId);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        await("login", login::isFinishing);
        return Robolectric.buildActivity(DashboardActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** The status, priority, category and agent lists of the seed, as a sync leaves them in the local database. */
    public static void syncedLists() {
        SQLiteDatabase db = new CloudDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("INSERT INTO mca_statuses(id,name) VALUES (1,'Open'),(2,'Interested'),(3,'Closed')");
        db.execSQL("INSERT INTO mca_priorities(id,name) VALUES (1,'High'),(2,'Low')");
        db.execSQL("INSERT INTO mca_categories(id,name) VALUES (1,'Hot'),(2,'Cold')");
        db.execSQL("INSERT INTO users(id,name,type) VALUES (2,'Arun Agent','Agent')");
        db.close();
    }
}
