/*
 * Reads the caller details stored in preferences once in onCreate and fills four text fields. The
 * caller number is captured in a final local, so Open Lead passes Pop_UpActivity the same number
 * shown, under the extra "number".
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
 * Incoming IVR call notice opened by MessagingService ("new_call"). Shows the caller details it
 * stored in "IvrCallPopup"; "Open Lead" opens Pop_UpActivity for that number, "Close" finishes.
 */
public class IncomingCallPopupActivity extends AppCompatActivity {

    TextView txt_name, txt_location, txt_number, txt_ivr_number;
    Button btn_open_lead, btn_close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call_popup);

        txt_name = findViewById(R.id.txt_name);
        txt_location = findViewById(R.id.txt_location);
        txt_number = findViewById(R.id.txt_number);
        txt_ivr_number = findViewById(R.id.txt_ivr_number);
        btn_open_lead = findViewById(R.id.btn_open_lead);
        btn_close = findViewById(R.id.btn_close);

        SharedPreferences sharedPreferences = getSharedPreferences("IvrCallPopup", MODE_PRIVATE);
        // Keys that were never stored read as "" and show as blank fields. The IVR number is
        // display-only and is not passed on.
        final String number = sharedPreferences.getString("number", "");
        txt_name.setText(sharedPreferences.getString("name", ""));
        txt_location.setText(sharedPreferences.getString("location", ""));
        txt_number.setText(number);
        txt_ivr_number.setText(sharedPreferences.getString("ivr_number", ""));

        btn_open_lead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Pop_UpActivity.class);
                intent.putExtra("number", number);
                startActivity(intent);
                // Finishing after starting the lead screen removes the notice, so Back does not
                // show it again.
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
