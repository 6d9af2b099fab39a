/*
 * Shows the entry screen, whose two buttons open either the sign-up screen or the login screen.
 * Each button starts its target as the root of a cleared task, plays a right-to-left slide, and
 * finishes this activity, so Back never returns here.
 */
package com.calmeren.trooptracker_autodialer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.calmeren.trooptracker_autodialer.R;

public class WelcomeActivity extends AppCompatActivity {

    Button btn_sign_up, btn_login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        btn_login = findViewById(R.id.btn_login1);
        btn_sign_up = findViewById(R.id.btn_signup1);

        btn_sign_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Sign_upActivity.class);
                // CLEAR_TASK only takes effect together with NEW_TASK; it removes the activities
                // already in the task before the target starts.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // overridePendingTransition must come right after startActivity to replace the
                // default animation for this switch.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
            }
        });

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
            }
        });

    }
}
