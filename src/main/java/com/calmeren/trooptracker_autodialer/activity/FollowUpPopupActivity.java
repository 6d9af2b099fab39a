/*
 * Reads a stored lead from preferences once in onCreate and fills three text fields. The number is
 * kept in a final local so that Open Lead passes on the same value shown on screen.
 */
package com.calmeren.trooptracker_autodialer.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calmeren.trooptracker_autodialer.R;

/**
 * Follow-up reminder opened by MessagingService ("followup"). Shows the lead it stored in
 * "followup_Popup"; "Open Lead" opens Pop_UpActivity for that number, "Close" finishes.
 */
public class FollowUpPopupActivity extends AppCompatActivity {

    TextView txt_name, txt_email, txt_number;
    Button btn_open_lead, btn_close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_up_popup);

        txt_name = findViewById(R.id.txt_name);
        txt_email = findViewById(R.id.txt_email);
        txt_number = findViewById(R.id.txt_number);
        btn_open_lead = findViewById(R.id.btn_open_lead);
        btn_close = findViewById(R.id.btn_close);

        SharedPreferences sharedPreferences = getSharedPreferences("followup_Popup", MODE_PRIVATE);
        // Missing keys show as empty text. An empty number is still passed on by Open Lead.
        final String number = sharedPreferences.getString("number", "");
        txt_name.setText(sharedPreferences.getString("name", ""));
        txt_email.setText(sharedPreferences.getString("email", ""));
        txt_number.setText(number);

        btn_open_lead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Pop_UpActivity.class);
                intent.putExtra("number", number);
                startActivity(intent);
                // Finishing after the start closes the reminder, so Back from the lead screen does
                // not return to it.
                finish();
            }
        });

        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
