/*
 * Screen for composing a bulk SMS campaign and posting it to a remote SMS endpoint. On view
 * creation it records itself as the current fragment, loads sender ID and template lists from
 * CloudDatabase into two spinners, and wires the listeners. Picking a template fills the message
 * from the local smstemplates table, and the radio group switches between promotional (free text,
 * no template) and transactional (template text only). The schedule field is filled by a date
 * picker followed by a time picker. Submit validates three fields, SmsApi posts the captured
 * values, and SmsApiTask reads the reply, shows a snackbar and clears the form.
 */
package com.calmeren.trooptracker_autodialer.Services;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.activity.DashboardActivity;
import com.calmeren.trooptracker_autodialer.database.CloudDatabase;
import com.calmeren.trooptracker_autodialer.model.CustomDialog;
import com.calmeren.trooptracker_autodialer.model.debugMode;
import com.google.android.material.snackbar.Snackbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BulkSmsServiceFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemSelectedListener {

    View view;
    CloudDatabase cloudDatabase;
    TextView sms_scheduled_time;
    EditText sms_campaign_name, sms_campaign_numbers, sms_campaign_message;
    RadioGroup radioGroup;
    RadioButton radiobutton_campaign_type;
    Spinner spinner_senderid, spinner_sms_template;
    /**
     * Parallel arrays filled by getSmsComponents; a spinner position indexes the id and name
     * arrays of the same list.
     */
    String[] sms_template_id, sms_senderid_id, sms_senderid_name, sms_template_name;
    HashMap<String, String[]> pickerLists;
    /**
     * Values copied from the form in onClick and read later by getParams when the request is
     * built, so they reflect the form at submit time.
     */
    String sms_senderid_value, sms_template_value, campaign_name, campaign_numbers, campaign_message, scheduled_time;
    Button sms_submit;
    CustomDialog customDialog;
    /**
     * time holds the clock at view creation and is the lower bound for a scheduled date;
     * time_format holds the clock when the date picker opens.
     */
    String time_format, time;
    /**
     * Starts as "Trans" because no radio button is checked at start, so an untouched form is sent
     * as transactional.
     */
    String credit_type_id = "Trans";
    SimpleDateFormat dateFormat;
    /**
     * Length of the numbers text right after the last auto-inserted comma, or 0 when none applies.
     */
    int limit = 0;
    LinearLayout smstemplate_layout;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_bulk_sms_service, container, false);



        getActivity().setTitle("Bulk SMS Service");
        // Stores this fragment's name under CurrentFragment; commit writes synchronously before
        // the screen continues.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("CurrentFragment", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("currentFragmentName", "BulkSmsServiceFragment");
        editor.commit();

        cloudDatabase = new CloudDatabase(getContext());
        // Must run before the adapters below are built, since they read the arrays this fills.
        getSmsComponents();


        customDialog = new CustomDialog(getActivity());


        Calendar cal = Calendar.getInstance();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Same pattern as the parse in date(), so the two strings compare as dates.
        time = dateFormat.format(Calendar.getInstance().getTime());

        smstemplate_layout = view.findViewById(R.id.smstemplate_layout);
        sms_campaign_name = view.findViewById(R.id.bulksms_campaign_name);
        sms_scheduled_time = view.findViewById(R.id.bulksms_scheduledtime);
        sms_campaign_numbers = view.findViewById(R.id.bulksms_numbers);
        sms_campaign_message = view.findViewById(R.id.message);
        radioGroup = view.findViewById(R.id.radio_group);

        spinner_senderid = view.findViewById(R.id.spinner_senderid);
        spinner_sms_template = view.findViewById(R.id.spinner_smstemplate);
        sms_submit = view.findViewById(R.id.bulksms_submit);


        // Leaves no campaign type selected; the listener is attached later, so this clear does not
        // reach it.
        radioGroup.clearCheck();

        sms_campaign_numbers.setMovementMethod(new ScrollingMovementMethod());
        sms_campaign_numbers.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                // A comma is added when exactly ten characters follow the last one. Typing digit
                // by digit: length 10 with limit 0 appends ",", making 11, and limit becomes 11;
                // the append re-enters this method, but the old limit gives 11 - 0, so no second
                // comma. Ten more digits reach 21, 21 - 11 = 10, another comma, limit 22. A paste
                // that jumps past the exact length adds no comma.
                if ((sms_campaign_numbers.getText().length() - limit) == 10) {
                    sms_campaign_numbers.append(",");
                    limit = sms_campaign_numbers.getText().length();
                }

                // Deleting back below ten characters resets the count, so the next tenth digit
                // gets a comma again.
                if (sms_campaign_numbers.getText().length() < 10) {
                    limit = 0;
                }
            }
        });

        sms_submit.setOnClickListener(this);
        spinner_sms_template.setOnItemSelectedListener(this);
        spinner_senderid.setOnItemSelectedListener(this);
        sms_scheduled_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                date();
            }
        });


        // Spinner labels are the names; the matching ids stay in the parallel arrays used in
        // onItemSelected.
        ArrayAdapter<String> templateAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, sms_template_name);
        templateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_sms_template.setAdapter(templateAdapter);


        ArrayAdapter<String> senderIdAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, sms_senderid_name);
        senderIdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_senderid.setAdapter(senderIdAdapter);


        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                radiobutton_campaign_type = group.findViewById(checkedId);

                // An id of 0 is skipped; any other id is looked up and its label picks the
                // campaign type.
                switch (checkedId) {
                    case 0:
                        break;
                    default:
                        // Only the exact label "Promotional" selects promo; every other label
                        // falls to the transactional branch.
                        if (radiobutton_campaign_type.getText().equals("Promotional")) {
                            smstemplate_layout.setVisibility(View.GONE);
                            sms_campaign_message.setText("");
                            credit_type_id = "Promo";
                            // Promotional: the template row is hidden and the message is cleared
                            // and made editable for free text.
                            sms_campaign_message.setFocusableInTouchMode(true);

                        } else {
                            credit_type_id = "Trans";
                            smstemplate_layout.setVisibility(View.VISIBLE);
                            // Transactional: the message is locked and refilled from the currently
                            // chosen template.
                            sms_campaign_message.setFocusable(false);
                            sms_campaign_message.setText(getTemplateText(sms_template_value));

                        }
                }
            }
        });
        return view;

    }


    /**
     * Replaces pickerLists with the map from get_data; a missing key leaves its array null, since
     * HashMap.get returns null.
     */
    void getSmsComponents() {
        pickerLists = new HashMap<String, String[]>();
        pickerLists = cloudDatabase.get_data(getContext());
        sms_senderid_id = pickerLists.get("sms_senderid_id");
        sms_senderid_name = pickerLists.get("sms_senderid_name");
        sms_template_id = pickerLists.get("sms_template_id");
        sms_template_name = pickerLists.get("sms_template_name");

    }


    @Override
    public void onClick(View v) {
        try {
            // Only the submit button is handled here; other views have their own listeners.
            if (v.getId() == R.id.bulksms_submit) {

                campaign_name = sms_campaign_name.getText().toString();
                campaign_numbers = sms_campaign_numbers.getText().toString();
                scheduled_time = sms_scheduled_time.getText().toString();
                campaign_message = sms_campaign_message.getText().toString();

                //Initial validations
                if (campaign_name.equals("") || campaign_numbers.equals("") || campaign_message.equals("")) {


                    if (campaign_name.equals(""))
                        sms_campaign_name.setError("Please Fill Campaign Name");

                    if (campaign_numbers.equals(""))
                        sms_campaign_numbers.setError("Please Insert Numbers");


                    if (campaign_message.equals(""))
                        sms_campaign_message.setError("Please Add Message");
                } else {
                    //else lets hit the api
                    SmsApi();
                }
            }

        } catch (Exception e) {
            // Any exception during submit is logged as a warning instead of reaching the caller.
            debugMode.ourInstance.printInLog(getContext(), "VoiceSubmit Exception ", String.valueOf(e), "Warning");

        }
    }


    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        switch (adapterView.getId()) {
            case R.id.spinner_senderid:
                // The sender value sent to the server is the display name, not the id.
                sms_senderid_value = sms_senderid_name[position];
                break;
            case R.id.spinner_smstemplate:
                // The template id is kept, and the message text is reloaded from the local table
                // for it.
                sms_template_value = sms_template_id[position];
                sms_campaign_message.setText(getTemplateText(sms_template_value));
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    public String getTemplateText(String template_id) {
        String content = "";
        // The id is appended into the query text. If several rows match, the loop keeps the last
        // row's content; with none, the empty string is returned.
        SQLiteDatabase db = cloudDatabase.getReadableDatabase();
        Cursor cursor = db.rawQuery(" Select * from smstemplates Where id = " + template_id, null);

        while (cursor.moveToNext()) {
            content = cursor.getString(cursor.getColumnIndex("content"));
        }
        cursor.close();
        return content;
    }

    public void date() {
        // The picker opens on today's date.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        // The current clock time is appended to the chosen date, so picking today compares equal
        // to or later than the view-creation time.
        time_format = simpleDateFormat.format(Calendar.getInstance().getTime());
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),R.style.MyDatePickerDialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {

                // DatePicker months are zero-based: March arrives as 2, becomes 3 and is padded to
                // "03".
                ++month;
                String newMonth;
                if (month < 10) {
                    newMonth = "0" + month;
                } else {
                    newMonth = String.valueOf(month);
                }
                String newDay;
                if (day < 10) {
                    newDay = "0" + day;
                } else {
                    newDay = String.valueOf(day);
                }

                // Built in the same pattern as sdf, for example "yyyy-03-07 10:05:00", so the
                // parse below succeeds.
                String s_date = year+"-" + newMonth + "-" + newDay+" "+time_format;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date mSelectedDate = sdf.parse(s_date);
                    Date mCurrentDate = sdf.parse(time);

                    // Today or later continues to the time picker; an earlier date shows a toast
                    // and leaves the field unchanged.
                    if (mSelectedDate.compareTo(mCurrentDate) > 0 || mSelectedDate.compareTo(mCurrentDate) == 0) {
                        //after
                        timepicker(year, newMonth, newDay);

                    } else {
                        //before
                        Toast.makeText(getContext(), "Please Select Current or Upcoming Date", Toast.LENGTH_LONG).show();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    debugMode.ourInstance.printInLog(getContext(), "DatePicker Exception ", String.valueOf(e), "Warning");

                }
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Receives the already padded month and day strings from date().
     */
    public void timepicker(int year, String month, String day) {
        Calendar mCalender = Calendar.getInstance();
        int hour = mCalender.get(Calendar.HOUR_OF_DAY);
        int minute = mCalender.get(Calendar.MINUTE);

        //time picker dialog
        TimePickerDialog mTimePicker = new TimePickerDialog(getContext(),R.style.MyDatePickerDialogTheme, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // Hour and minute are not padded, so 9:05 appears as "9:5". The chosen time is not
                // checked against the clock, and this text is sent unchanged as schedulled_at.
                sms_scheduled_time.setText(year + "-" + month + "-" + day + " " + selectedHour + ":" + selectedMinute);
            }
        }, hour, minute, false);
        mTimePicker.show();

    }


    private void SmsApi() {
        try {
            // The loading dialog is closed by the error listener, the catch below or SmsApiTask.
            customDialog.startLoading();
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
            // A missing token becomes an empty bearer value in the header.
            String api_token = sharedPreferences.getString("api_token", "");
            // A new queue per submission, stopped by the finished listener once its request
            // completes.
            RequestQueue queue = Volley.newRequestQueue(getContext());
            StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://sms-panel.example/api/SMS", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    SmsApiTask(response);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    customDialog.stopLoading();
                    // The dialog is closed first, so it disappears even when the fragment has left
                    // its activity and no snackbar can be shown.
                    if (!isAdded()) return;
                    showSnackbar("Some Error Occurred!! Try again");
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap();
                    // The form encoding matches the key-value pairs from getParams.
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("Authorization", "Bearer " + api_token);
                    return headers;
                }

                //Adding All Data to a Map
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> smsparams = new HashMap<String, String>();
                    // Parameter names must match the server's fields exactly, including
                    // "schedulled_at".
                    smsparams.put("message", campaign_message);
                    smsparams.put("senderid", sms_senderid_value);
                    smsparams.put("campaign_name", campaign_name);
                    smsparams.put("to", campaign_numbers);
                    smsparams.put("type", credit_type_id);
                    smsparams.put("schedulled_at", scheduled_time);
                    return smsparams;
                }
            };
            // 90 second timeout, one retry, default backoff multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    90000,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(stringRequest);
            queue.addRequestFinishedListener(finished -> queue.stop());
        } catch (Exception e) {
            e.printStackTrace();
            customDialog.stopLoading();
            showSnackbar("Something Went Wrong");

            // Setup failures are logged at "Log" level after the user has been told.
            debugMode.ourInstance.printInLog(getContext(), "SMS API Exception ", String.valueOf(e), "Log");

        }
    }


    /**
     * Any of the three keys being absent throws JSONException, which counts as a failure even if
     * status was "success". An answer that comes after the fragment has left its activity is
     * dropped; every other path clears the form, including the failure paths.
     */
    private void SmsApiTask(String res) {
        try {

            // Stopped before the isAdded check, so the dialog closes even if the reply is dropped.
            customDialog.stopLoading();
            if (!isAdded()) return;
            JSONObject jsonObject = new JSONObject(res);
            String status = jsonObject.getString("status");
            String msg = jsonObject.getString("msg");
            String cmp_id = jsonObject.getString("Campaign_id");

            if (status.equals("success")) {
                showSnackbar("Message: " + msg + "\nCampaign Id : " + cmp_id);

            } else if (status.equals("Unauthorized") || status.equals(" Unauthorized ")) {
                // Handing off to DashboardActivity's UnauthorizeTask with this fragment's context;
                // no snackbar is shown on this path.
                new DashboardActivity().UnauthorizeTask(getContext());


            } else {
                showSnackbar("Failed");

            }

            // Reached after any status branch, so a failed send also clears the form; the spinners
            // and campaign type keep their values.
            sms_campaign_message.setText("");
            sms_campaign_name.setText("");
            sms_campaign_numbers.setText("");
            sms_scheduled_time.setText("");


        } catch (JSONException e) {
            showSnackbar("Something bad happened!");
            debugMode.ourInstance.printInLog(getContext(), "SmsCampaignTask Exception ", String.valueOf(e), "Error");
            sms_campaign_message.setText("");
            sms_campaign_name.setText("");
            sms_campaign_numbers.setText("");
            sms_scheduled_time.setText("");
        }
    }

    /**
     * Anchored to the fragment's root view; 5000 ms replaces the LENGTH_LONG duration, and "" +
     * msg turns a null message into the text "null".
     */
    public void showSnackbar(String msg) {
        Snackbar snackbar = Snackbar
                .make(view, "" + msg, Snackbar.LENGTH_LONG)
                .setDuration(5000);
        snackbar.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        snackbar.setBackgroundTint(ContextCompat.getColor(getContext(), R.color.colorBlue));
        snackbar.show();
    }

}
