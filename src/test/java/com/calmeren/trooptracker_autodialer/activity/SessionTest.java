/*
 * Drives the sign-in flow through Robolectric: the launcher's permission request, login with
 * valid, wrong and empty credentials, and sign-up followed by login. Each test builds real
 * activities, types into their EditText fields and clicks the button. It then checks what the app
 * left behind: the next activity started on the application shadow, toasts, field errors and the
 * "UserData" shared preferences. Steps that wait on Backend use await, because the result is only
 * visible some time after the click.
 */
package com.calmeren.trooptracker_autodialer.activity;

import static com.calmeren.trooptracker_autodialer.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.fragment.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    @Before
    public void setUp() {
        // Backend is started and then reset before every test, so each test begins from the same
        // server state whatever earlier tests changed.
        Backend.start();
        Backend.reset();
    }

    private SharedPreferences userData() {
        // The app's session store; the tests read user_type, api_url_prefix, user_id, api_token
        // and user_name from it.
        return app.getSharedPreferences("UserData", Context.MODE_PRIVATE);
    }

    /**
     * Builds a fresh LoginActivity through its full lifecycle, fills both fields and clicks login.
     * It returns right after the click, so callers that expect a server answer must await it.
     */
    private LoginActivity login(String loginId, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_login_id)).setText(loginId);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void launcherAsksForPermissionsThenOpensWelcomeWithoutSession() {
        CheckingActivity checking = Robolectric.buildActivity(CheckingActivity.class).setup().get();
        // Robolectric records the last requestPermissions call; its array is reused below as the
        // permissions being answered.
        String[] asked = shadowOf(checking).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.CALL_PHONE));
        // Requesting permissions starts an ACTION_REQUEST_PERMISSIONS activity. Taking it off the
        // queue here means the next started activity checked is the one CheckingActivity opens
        // itself.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowApp.getNextStartedActivity().getAction());

        // An all-zero result array marks every asked permission as PERMISSION_GRANTED, whose value
        // is 0.
        checking.onRequestPermissionsResult(101, asked, new int[asked.length]);

        // With no stored session the launcher goes to WelcomeActivity and finishes itself.
        assertEquals(WelcomeActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
        assertTrue(checking.isFinishing());
    }

    @Test
    public void loginStoresTheSessionAndOpensTheDashboardOnHome() {
        LoginActivity login = login("owner@example.com", "owner123");
        // The login activity finishing is the sign that the server answered and the dashboard was
        // started.
        await("the dashboard", () -> login.isFinishing());

        Intent next = shadowApp.getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("User", userData().getString("user_type", ""));
        assertEquals("https://dialer-backend.example/", userData().getString("api_url_prefix", ""));
        assertEquals("1", userData().getString("user_id", ""));
        // The stored api_token must appear in Backend's sessions record, which shows the token was
        // issued by the server.
        assertTrue(Backend.data().get("sessions").toString().contains(userData().getString("api_token", "?")));

        // The dashboard is built from the very intent that login started, so any extras it carries
        // reach the dashboard.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
        // HomeFragment must be the fragment in R.id.framelayout right after setup.
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.framelayout) instanceof HomeFragment);
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() {
        LoginActivity login = login("owner@example.com", "wrong");
        // A refused login is only visible through a toast, so the test waits for one.
        await("the answer", () -> ShadowToast.getLatestToast() != null);

        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        // No token is stored after a refused login.
        assertEquals("", userData().getString("api_token", ""));
        // No activity is started either, so the login screen stays.
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        LoginActivity login = login("", "owner123");
        // An empty login id is flagged on its own field.
        assertEquals("Enter Login Id", ((EditText) login.findViewById(R.id.edit_login_id)).getError().toString());

        ((EditText) login.findViewById(R.id.edit_login_id)).setText("owner@example.com");
        ((EditText) login.findViewById(R.id.edit_password)).setText("");
        // The same activity is reused: clicking again with a filled id but an empty password flags
        // the password field instead.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Enter Password", ((EditText) login.findViewById(R.id.edit_password)).getError().toString());

        // No toast and no started activity show that validation stopped both attempts before any
        // answer came back.
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void signUpThenLoginWithTheNewAccount() {
        // Sign-up fills all four fields; on success the activity finishes and opens LoginActivity.
        Sign_upActivity signUp = Robolectric.buildActivity(Sign_upActivity.class).setup().get();
        ((EditText) signUp.findViewById(R.id.edit_name)).setText("Nina New");
        ((EditText) signUp.findViewById(R.id.edit_email)).setText("nina@example.com");
        ((EditText) signUp.findViewById(R.id.edit_mobile)).setText("9000000099");
        ((EditText) signUp.findViewById(R.id.edit_password)).setText("nina123");
        signUp.findViewById(R.id.btn_sign_up).performClick();
        await("sign-up", () -> signUp.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());

        LoginActivity login = login("nina@example.com", "nina123");
        await("login", () -> login.isFinishing());
        // The name given at sign-up comes back on login and is stored as user_name.
        assertEquals("Nina New", userData().getString("user_name", ""));
        assertEquals(DashboardActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
    }
}
