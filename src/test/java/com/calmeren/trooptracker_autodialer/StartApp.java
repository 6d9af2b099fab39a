package com.calmeren.trooptracker_autodialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmeren.trooptracker_autodialer.activity.CheckingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Backend;

/**
 * The start command (README): starts the stand-in back-end, launches the launcher activity as the phone would, lets
 * the user allow the permissions it asks for, follows the screen it opens and prints what that screen shows.
 * Not part of the test run; run it with
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // No reset here: the run starts from whatever tables Backend.start provides.
        Backend.start();
        CheckingActivity launcher = Robolectric.buildActivity(CheckingActivity.class).setup().get();
        // Permissions are only granted if the launcher both started something and asked for
        // permissions.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (request != null && shadowOf(launcher).getLastRequestedPermission() != null) {
            String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            // A zero-filled result array means every asked permission is granted, since
            // PERMISSION_GRANTED is 0.
            launcher.onRequestPermissionsResult(101, asked, new int[asked.length]);
        }
        // The screen the launcher opens once permissions are settled.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Whatever activity class the intent names is built with that intent.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only non-empty texts are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
