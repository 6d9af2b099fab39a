/*
 * Validates four sign-up fields in order, then hands them to SignUpTask, which posts them with
 * Volley while CustomDialog covers the screen. The response listener passes the reply to
 * afterSignUpTask, which parses it as JSON. The error listener and the catch block each stop the
 * dialog and report the failure. openLogin is shared by the login link and a successful reply; it
 * clears the task, so Back cannot return to this screen.
 */
package com.calmeren.trooptracker_autodialer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.model.CustomDialog;
import com.calmeren.trooptracker_autodialer.model.debugMode;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-up screen. Posts name, email, mobile and password to R.string.signup_url; on "success" it
 * shows the server's message and opens LoginActivity, otherwise it shows the message and stays.
 */
public class Sign_upActivity extends AppCompatActivity {

    EditText edit_name, edit_email, edit_mobile, edit_password;
    Button btn_sign_up;
    TextView txt_login;
    /**
     * One dialog for this activity. startLoading runs before the request, and stopLoading runs on
     * each of the three exits: response, error and exception.
     */
    CustomDialog customDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        customDialog = new CustomDialog(this);
        edit_name = findViewById(R.id.edit_name);
        edit_email = findViewById(R.id.edit_email);
        edit_mobile = findViewById(R.id.edit_mobile);
        edit_password = findViewById(R.id.edit_password);
        btn_sign_up = findViewById(R.id.btn_sign_up);
        txt_login = findViewById(R.id.txt_login);

        btn_sign_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name, email and mobile are trimmed but the password is not. Spaces inside a
                // password are kept, and a password of only spaces passes the empty check.
                String name = edit_name.getText().toString().trim();
                String email = edit_email.getText().toString().trim();
                String mobile = edit_mobile.getText().toString().trim();
                String password = edit_password.getText().toString();
                // Checks stop at the first empty field. With name "" and email "", only the name
                // field gets the error and focus, and no request is sent.
                if (name.equals("")) {
                    edit_name.setError("Enter Name");
                    edit_name.requestFocus();
                } else if (email.equals("")) {
                    edit_email.setError("Enter Email");
                    edit_email.requestFocus();
                } else if (mobile.equals("")) {
                    edit_mobile.setError("Enter Mobile Number");
                    edit_mobile.requestFocus();
                } else if (password.equals("")) {
                    edit_password.setError("Enter Password");
                    edit_password.requestFocus();
                } else {
                    // Reached only when all four values are non-empty.
                    SignUpTask(name, email, mobile, password);
                }
            }
        });

        txt_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogin();
            }
        });
    }

    private void openLogin() {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // NEW_TASK with CLEAR_TASK leaves LoginActivity as the only activity in the task, and
        // finish() ends this one as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Must come right after startActivity so the slide animation applies to that transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    private void SignUpTask(final String name, final String email, final String mobile, final String password) {
        try {
            customDialog.startLoading();
            // A new queue is created for each sign-up attempt.
            RequestQueue volleyQueue = Volley.newRequestQueue(Sign_upActivity.this);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.signup_url), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    customDialog.stopLoading();
                    // Volley delivers the reply on the main thread, so afterSignUpTask can show
                    // toasts and start activities.
                    afterSignUpTask(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    customDialog.stopLoading();
                    // Timeouts, missing network and HTTP error statuses all reach this listener
                    // and give the same generic toast.
                    Toast.makeText(getApplicationContext(), "Some Error Occurred", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("name", name);
                    params.put("email", email);
                    params.put("mobile", mobile);
                    params.put("password", password);
                    return params;
                }
            };
            // The timeout is 90 * 1000 = 90000 ms, and max retries is 0, so there is exactly one
            // attempt; the backoff multiplier has no effect without retries.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(90 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            volleyQueue.add(stringRequest);
        } catch (Exception e) {
            // If building or queueing the request throws, no listener will run, so the dialog is
            // stopped here instead.
            customDialog.stopLoading();
            e.printStackTrace();
            debugMode.ourInstance.printInLog(getApplicationContext(), "Sign Up API Exception ", String.valueOf(e), "Error");
        }
    }

    private void afterSignUpTask(String response) {
        try {
            // A reply that is not a JSON object throws here and ends in the "Something bad
            // happened" toast.
            JSONObject responseObject = new JSONObject(response);
            // The message is shown whatever the status is; a missing message gives an empty toast.
            Toast.makeText(getApplicationContext(), responseObject.optString("message", ""), Toast.LENGTH_LONG).show();
            // getString throws when "status" is missing, which leads to the catch block. The
            // comparison is case-sensitive, so "Success" keeps the user on this screen.
            if (responseObject.getString("status").equals("success")) {
                openLogin();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Something bad happened", Toast.LENGTH_LONG).show();
            debugMode.ourInstance.printInLog(getApplicationContext(), "Sign Up Response Exception ", String.valueOf(e), "Error");
        }
    }
}
