/*
 * Validates the two fields in the click handler, then LoginTask posts them with the stored push
 * token as a form request. Volley hands the answer to afterLoginTask on the main thread.
 * afterLoginTask copies the answer's data into UserData as strings and commits them in one write
 * before opening the dashboard, so later screens find the session in place. The loading dialog
 * opened in LoginTask is closed on every Volley outcome and when queuing the request throws.
 */
package com.calmeren.trooptracker_autodialer.activity;

import android.content.Intent;
import android.content.SharedPreferences;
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
import java.util.Iterator;
import java.util.Map;

/**
 * Login screen. Posts username, password and the push token to R.string.login_url; on "success"
 * every field of the answer's data object becomes a UserData string (the session the rest of the
 * app reads), app_version is set to the installed versionName and DashboardActivity opens in a
 * new task. Any other answer shows the server's message.
 */
public class LoginActivity extends AppCompatActivity {

    EditText edit_login_id, edit_password;
    Button btn_login;
    TextView txt_sign_up;
    CustomDialog customDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        customDialog = new CustomDialog(this);
        edit_login_id = findViewById(R.id.edit_login_id);
        edit_password = findViewById(R.id.edit_password);
        btn_login = findViewById(R.id.btn_login);
        txt_sign_up = findViewById(R.id.txt_sign_up);

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login id is trimmed but the password is not, so spaces in a password are
                // sent as typed. Only the first empty field gets the error and the focus.
                String username = edit_login_id.getText().toString().trim();
                String password = edit_password.getText().toString();
                if (username.equals("")) {
                    edit_login_id.setError("Enter Login Id");
                    edit_login_id.requestFocus();
                } else if (password.equals("")) {
                    edit_password.setError("Enter Password");
                    edit_password.requestFocus();
                } else {
                    LoginTask(username, password);
                }
            }
        });

        txt_sign_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Sign_upActivity.class);
                // Clearing the task leaves sign-up as the only screen, so Back from it does not
                // return to login.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
            }
        });
    }

    private void LoginTask(final String username, final String password) {
        // Read before the request is built. It is "" when no push token has been stored, and the
        // login still goes ahead.
        final String fcm_token = getSharedPreferences("PushToken", MODE_PRIVATE).getString("fcm_token", "");
        try {
            customDialog.startLoading();
            RequestQueue volleyQueue = Volley.newRequestQueue(LoginActivity.this);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.login_url), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    customDialog.stopLoading();
                    afterLoginTask(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    customDialog.stopLoading();
                    Toast.makeText(getApplicationContext(), "Some Error Occurred", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("fcm_token", fcm_token);
                    return params;
                }
            };
            // One attempt only, with 0 retries and a 90-second timeout. A slow server therefore
            // gets the error toast rather than a second login post.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(90 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            volleyQueue.add(stringRequest);
        } catch (Exception e) {
            customDialog.stopLoading();
            e.printStackTrace();
            debugMode.ourInstance.printInLog(getApplicationContext(), "Login API Exception ", String.valueOf(e), "Error");
        }
    }

    private void afterLoginTask(String response) {
        try {
            JSONObject responseObject = new JSONObject(response);
            // The status must be exactly "success". Any other value goes to the toast branch, with
            // "Login Failed" when there is no message, while a missing status throws and ends in
            // the generic toast.
            if (responseObject.getString("status").equals("success")) {
                JSONObject data = responseObject.getJSONObject("data");
                SharedPreferences.Editor editor = getSharedPreferences("UserData", MODE_PRIVATE).edit();
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString turns numbers and booleans into text; for example, an id of 42 is
                    // stored as "42". Every UserData value is therefore read back as a string.
                    editor.putString(key, data.getString(key));
                }
                // If the package lookup throws, nothing is committed, because the exception skips
                // commit. On success, all keys land in one synchronous write.
                editor.putString("app_version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                editor.commit();

                Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
                // Clears the task so Back from the dashboard does not return to login.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), responseObject.optString("message", "Login Failed"), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Something bad happened", Toast.LENGTH_LONG).show();
            debugMode.ourInstance.printInLog(getApplicationContext(), "Login Response Exception ", String.valueOf(e), "Error");
        }
    }
}
