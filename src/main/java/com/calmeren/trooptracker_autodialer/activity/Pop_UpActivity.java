package com.calmeren.trooptracker_autodialer.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.database.CloudDatabase;
import com.calmeren.trooptracker_autodialer.model.CustomDialog;
import com.calmeren.trooptracker_autodialer.model.debugMode;
import com.google.android.material.snackbar.Snackbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click, spinner-selection and touch listener: onClick branches on the clicked
 * view's id and onItemSelected branches on the spinner's id, so any new button or spinner wired to
 * this must be given a case there.
 */
public class Pop_UpActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, View.OnTouchListener {

    /**
     * The four fixed pickers; the position picked in each is turned into an id by onItemSelected
     * through the matching id array from start.
     */
    Spinner spinner_status, spinner_priority, spinner_category, spinner_assign_to;
    Button btn_save, btn_update, btn_cancel;
    LinearLayout linearLayout, lead_details_layout, comment_section_layout, custom_attribute_layout,pop_up_activity_layout;
    TextView txt_follow_up, popup_count, txt_lead_details, txt_comment_section, txt_custom_attribute, txt_next, txt_back, txt_close_all_popup;
    /**
     * Filled by start from the local database; each "_id" array is index-aligned with its "_name"
     * array, so position i in a spinner showing names maps to id i.
     */
    HashMap<String, String[]> pickerLists;
    // Empty until createCustomUi builds the account's custom attributes, so an account with none
    // posts none.
    ArrayList<EditText> arrayListEditTexts = new ArrayList<>();
    /**
     * Date-type custom attribute fields; each view's id is the attribute id, which onClick uses as
     * the key when it posts the value.
     */
    ArrayList<TextView> arrayListTextViews = new ArrayList<>();
    /**
     * Select-type custom attribute spinners; their posted value is looked up by display name in
     * custom_attr_value_hash_map.
     */
    ArrayList<Spinner> arrayListSpinner = new ArrayList<>();
    /**
     * Checkbox-type custom attribute inputs, posted as "1" when checked and "" otherwise.
     */
    ArrayList<CheckBox> arrayListCheckBox = new ArrayList<>();
    EditText editText_name, editText_email, editText_mobile, editText_amount, editText_comment, editText_addComment, editText_user_comment;
    /**
     * status_value, category_value, priority_value and users_value hold ids, not display names,
     * and stay "" until onItemSelected sets them; crm_lead_id stays "" until a CRM lead is shown,
     * which steers updateBasicLeadTask toward adding a lead.
     */
    String name, date, time_format, time, follow_up, email = "", mobile_no, crm_lead_id = "", basic_lead_id, status_value = "", category_value = "",
            priority_value = "", amount, comment, users_value = "", api_token, user_id, agent_assigned, api_url_prefix, number = "",
            fetch_data_from,masked_number;
    /**
     * The crm_* arrays are rebuilt for each looked-up contact, all with crmLeadCount slots and
     * index-aligned, so slot i of every array belongs to the same CRM lead; SetCrmLeadUiData reads
     * one slot from each.
     */
    String[] status_name, status_id, status_array, follow_up_array, crm_status_array, crm_agent_assigned_array, crm_lead_id_array, crm_amount_array,
            crm_follow_up_array, priority_name, priority_id, priority_array, crm_priority_array, amount_array, agent_assigned_array,
            category_name, category_id, category_array, crm_comments_array, crm_category_array, users_id, users_name;
    /**
     * crmLeadCount is the number of CRM leads loaded for the current contact; together with count
     * it bounds the Next and Back navigation.
     */
    int crmLeadCount, x;
    /**
     * queueId is the id of the row on screen and is the row that deleteFromCallQueue and
     * saveDataInDB act on; count is the index of the CRM lead shown, from 0 to crmLeadCount - 1.
     */
    int temp = 0, queueId = 0, queueCount = 0, count = 0;
    /**
     * Copied from the current queue or report row; customer_email and customer_name are used to
     * prefill the form when no lookup runs or the lookup finds nothing.
     */
    String update_if_exists, pre_id, customer_email, customer_name;
    CloudDatabase cloudDatabase;
    CustomDialog customDialog;
    ConstraintLayout pre_next_layout;

    // Custom Attributes
    JSONArray jsonArrayCustomAttribute, postDataArray;
    /**
     * Rebuilt on every click from the custom attribute inputs, keyed by attribute id, and placed
     * as the only element of postDataArray, whose string form is sent as crm_attribute.
     */
    JSONObject postDataParams;
    String custom_attr_name, custom_attr_type, custom_attr_value, custom_attr_id, crm_attributes, custom_attr_value_name, custom_attr_value_data;
    /**
     * Maps each option's display name to its value for every select attribute together, so when
     * two selects share an option name the later attribute's value wins for both.
     */
    HashMap<String, String> custom_attr_value_hash_map;

    /**
     * Each flag is true while its section is shown; a click on the section header flips the flag,
     * the section's visibility and the arrow icon together.
     */
    boolean lead_details = false, comment_section = false, custom_attr_section = false;
    ScrollView scroll_pop_up;
    /**
     * Format for the opening timestamp in time, which date() parses back with the same pattern; a
     * change here must match the pattern used there.
     */
    SimpleDateFormat dateFormat;
    /**
     * sharedPreference is pointed at different preference files in closePopUp;
     * popupStatusPreference holds popup_status, set to Open in onCreate and to Close in onDestroy.
     */
    SharedPreferences sharedPreference, popupStatusPreference;

    //Auto Dialer
    boolean isAutodialer;
    /**
     * intent_number is "" when the screen is driven by call_queue and holds the number when opened
     * for one number, which makes the popup count 0 and sends Cancel back to the dashboard; masked
     * is "1" for a masked row.
     */
    String intent_number = "", masked = "";
    /**
     * When this is "1" an empty email is accepted on Save and Update; for any other value an email
     * is required.
     */
    String crm_type;

    /**
     * Sets up the screen in an order that matters: popup_status is marked Open, views are bound,
     * start loads the name and id arrays before the adapters that show them, and createCustomUi
     * runs only after crm_attributes is read. The lead source is chosen last. Any exception is
     * logged as a warning and leaves the screen partly set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop__up);
        linearLayout = findViewById(R.id.pop_up);
        pop_up_activity_layout = findViewById(R.id.pop_up_activity_layout);
        customDialog = new CustomDialog(Pop_UpActivity.this);
        try {
            // Without the extra the screen runs in call queue or intent number mode.
            isAutodialer = getIntent().getBooleanExtra("isAutodialer", false);
            popupStatusPreference = getApplicationContext().getSharedPreferences("CallAndPopupStatus", MODE_PRIVATE);
            SharedPreferences.Editor editor = popupStatusPreference.edit();
            // commit writes synchronously, so any reader of popup_status sees Open as soon as
            // onCreate gets past this point.
            editor.putString("popup_status", "Open");
            editor.commit();
            linearLayout.setVisibility(View.VISIBLE);
            scroll_pop_up = findViewById(R.id.scroll_pop_up);
            editText_name = findViewById(R.id.editText_name);
            editText_email = findViewById(R.id.editText_email);
            editText_mobile = findViewById(R.id.editText_mobile);
            editText_amount = findViewById(R.id.editText_amount);
            editText_comment = findViewById(R.id.editText_comment);
            editText_addComment = findViewById(R.id.editText_add_comment);
            editText_user_comment = findViewById(R.id.editText_user_comment);
            txt_lead_details = findViewById(R.id.txt_lead_details);
            lead_details_layout = findViewById(R.id.lead_details_layout);
            comment_section_layout = findViewById(R.id.comment_section_layout);
            txt_comment_section = findViewById(R.id.txt_comment_section);
            txt_custom_attribute = findViewById(R.id.txt_custom_attribute);
            txt_follow_up = findViewById(R.id.txt_follow_up);
            // Tapping the follow-up field opens the date picker and then the time picker, which
            // writes the chosen moment back into this field.
            txt_follow_up.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    date(txt_follow_up);
                }
            });
            txt_next = findViewById(R.id.txt_next);
            txt_back = findViewById(R.id.txt_back);
            popup_count = findViewById(R.id.popup_count);
            txt_close_all_popup = findViewById(R.id.txt_close_all_popup);
            pre_next_layout = findViewById(R.id.queue_layout);
            custom_attribute_layout = findViewById(R.id.custom_attribute_layout);

            txt_close_all_popup.setOnClickListener(this);

            editText_comment.setMovementMethod(new ScrollingMovementMethod());
            // The touch listener hides the soft keyboard when the follow-up field is touched,
            // because that field is filled only by the pickers.
            txt_follow_up.setOnTouchListener(this);
            spinner_status = findViewById(R.id.spinner_status);
            spinner_priority = findViewById(R.id.spinner_priority);
            spinner_category = findViewById(R.id.spinner_category);
            spinner_assign_to = findViewById(R.id.spinner_assign_to);
            spinner_status.setOnItemSelectedListener(this);
            spinner_priority.setOnItemSelectedListener(this);
            spinner_category.setOnItemSelectedListener(this);
            spinner_assign_to.setOnItemSelectedListener(this);
            btn_save = findViewById(R.id.btn_save);
            btn_update = findViewById(R.id.btn_update);
            btn_cancel = findViewById(R.id.btn_cancle);
            btn_save.setOnClickListener(this);
            btn_update.setOnClickListener(this);
            btn_cancel.setOnClickListener(this);
            txt_next.setOnClickListener(this);
            txt_back.setOnClickListener(this);

            // Three headers collapse or expand their sections in the same way; the flags start
            // false, so the first tap on each shows its section.
            txt_lead_details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (lead_details) {
                        lead_details_layout.setVisibility(View.GONE);
                        lead_details = false;
                        txt_lead_details.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand, 0);

                    } else {
                        lead_details_layout.setVisibility(View.VISIBLE);
                        lead_details = true;
                        txt_lead_details.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_contract, 0);

                    }
                }
            });

            // Comment section toggle
            txt_comment_section.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (comment_section) {
                        comment_section_layout.setVisibility(View.GONE);
                        comment_section = false;
                        txt_comment_section.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand, 0);

                    } else {
                        comment_section_layout.setVisibility(View.VISIBLE);
                        comment_section = true;
                        txt_comment_section.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_contract, 0);

                    }
                }
            });

            // Custom attribute show toggle
            txt_custom_attribute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (custom_attr_section) {
                        custom_attribute_layout.setVisibility(View.GONE);
                        custom_attr_section = false;
                        txt_custom_attribute.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand, 0);
                    } else {
                        custom_attribute_layout.setVisibility(View.VISIBLE);
                        custom_attr_section = true;
                        txt_custom_attribute.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_contract, 0);
                    }
                }
            });

            cloudDatabase = new CloudDatabase(getApplicationContext());
            // Must run before the adapters below, which display status_name, category_name,
            // priority_name and users_name from it.
            start();
            final Calendar c = Calendar.getInstance();
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Opening time of the screen; date() rejects any picked moment earlier than this, and
            // it is not reset when the next row is loaded.
            time = dateFormat.format(c.getTime());

            // Get Data from Shared Preference
            SharedPreferences sharedPreference = getApplicationContext().getSharedPreferences("UserData", MODE_PRIVATE);
            api_token = sharedPreference.getString("api_token", "");
            api_url_prefix = sharedPreference.getString("api_url_prefix", "");
            user_id = sharedPreference.getString("user_id", "");
            // For Agent accounts user_id is replaced below by parent_id, while agent_assigned
            // keeps the agent's own id.
            agent_assigned = sharedPreference.getString("user_id", "");
            crm_type = sharedPreference.getString("crm_type", "");
            crm_attributes = sharedPreference.getString("crm_attribute", "");

            // Create Custom UI
            createCustomUi();

            if (sharedPreference.getString("user_type", "").equals("Agent")) {
                user_id = sharedPreference.getString("parent_id", "");
                agent_assigned = sharedPreference.getString("user_id", "");
            }

            // The adapters show names only; onItemSelected turns the picked position back into the
            // id at the same index.
            ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(Pop_UpActivity.this,
                    android.R.layout.simple_spinner_item, status_name);
            statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_status.setAdapter(statusAdapter);

            ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(Pop_UpActivity.this,
                    android.R.layout.simple_spinner_item, category_name);
            categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_category.setAdapter(categoryAdapter);

            ArrayAdapter<String> priorityAdapter = new ArrayAdapter<>(Pop_UpActivity.this,
                    android.R.layout.simple_spinner_item, priority_name);
            priorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_priority.setAdapter(priorityAdapter);

            ArrayAdapter<String> usersAdapter = new ArrayAdapter<>(Pop_UpActivity.this,
                    android.R.layout.simple_spinner_item, users_name);
            usersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_assign_to.setAdapter(usersAdapter);

            // Search in database
            if(isAutodialer){
                // Autodialer mode reads its lead from the report row itself and makes no lookup
                // request.
                searchInAutodialerReports();
            }else {
                // A number passed in the intent is looked up on the server directly; without one
                // the newest call_queue row is used.
                intent_number = getIntent().getStringExtra("number");
                if (intent_number != null) {
                    number = intent_number;
                    editText_mobile.setText(number);
                    // Blank because no queue row supplies the flag; AddBasicLead sends it
                    // unchanged.
                    update_if_exists = "";
                    GetUserDetail();
                } else {
                    intent_number = "";
                    // Search in database
                    searchInCallQueue();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            debugMode.ourInstance.printInLog(getApplicationContext(), "Popup oncreate Exception ", "" + e, "Warning");
        }
    }

    // Create Custom UI
    public void createCustomUi() {
        // Parses crm_attributes as a JSON array of objects with name, type, value and id, and for
        // each one adds a horizontal row holding a bold label with weight 1 and an input with
        // weight 2, so the input takes two thirds of the width. Every input is also kept in the
        // list for its type so onClick can read it. A type other than text, date, checkbox or
        // select adds no row. A parse failure ends the loop; rows built before it stay on screen.
        try {
            if (!crm_attributes.equals("")) {
                // Fresh lists on every call, so after clearForm removes the old rows none of the
                // removed views are read or posted again.
                arrayListTextViews = new ArrayList<TextView>();   // Date inputs
                arrayListEditTexts = new ArrayList<EditText>();   // Text inputs
                arrayListCheckBox = new ArrayList<CheckBox>();    // Checkbox inputs
                arrayListSpinner = new ArrayList<Spinner>();      // Select inputs
                custom_attr_value_hash_map = new HashMap<>();
                // creating UI Dynamically
                jsonArrayCustomAttribute = new JSONArray(crm_attributes);
                // Attributes are shown in array order, each row appended below the previous one.
                for (int i = 0; i < jsonArrayCustomAttribute.length(); i++) {
                    JSONObject jsonObject;
                    jsonObject = jsonArrayCustomAttribute.getJSONObject(i);
                    custom_attr_name = jsonObject.optString("name");
                    custom_attr_type = jsonObject.optString("type");
                    custom_attr_value = jsonObject.optString("value");
                    custom_attr_id = jsonObject.optString("id");

                    // Build the input matching the attribute type
                    switch (custom_attr_type) {
                        // Text attributes become a single-line text input with the attribute name
                        // as its hint.
                        case "text":
                            // General layout
                            LinearLayout textLayout = new LinearLayout(this);
                            // Each row fills the width with a 4 px margin all round; the input
                            // below is a fixed 80 px high.
                            LinearLayout.LayoutParams textLayoutScroll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            textLayoutScroll.setMargins(4, 4, 4, 4);
                            textLayout.setGravity(Gravity.CENTER);
                            textLayout.setOrientation(LinearLayout.HORIZONTAL);
                            textLayout.setLayoutParams(textLayoutScroll);

                            // Text View
                            LinearLayout.LayoutParams textViewLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                            TextView tvTextView = new TextView(this);
                            tvTextView.setText(custom_attr_name);
                            tvTextView.setTextSize(14);
                            tvTextView.setTextColor(Color.parseColor("#0E0E0E"));
                            tvTextView.setLayoutParams(textViewLayout);
                            tvTextView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                            textLayout.addView(tvTextView);

                            // EditText
                            LinearLayout.LayoutParams editTextLayout = new LinearLayout.LayoutParams(0, 80, 2);
                            EditText editText = new EditText(this);
                            editText.setBackgroundResource(R.drawable.edittext_effect);
                            // The attribute id becomes the view id, so it must be numeric: a value
                            // such as "12" gives view id 12 and later the posted key "12", while a
                            // non-numeric id throws and stops the loop here.
                            editText.setId(Integer.parseInt(custom_attr_id));
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            editTextLayout.setMargins(0, 0, 0, 0);
                            editText.setLayoutParams(editTextLayout);
                            editText.setHint(custom_attr_name);
                            editText.setPadding(20, 0, 20, 0);
                            editText.setTypeface(Typeface.SERIF);
                            editText.setTextColor(Color.parseColor("#0E0E0E"));
                            editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_custom, 0);
                            editText.setCompoundDrawablePadding(5);
                            textLayout.addView(editText);
                            editText.setTextSize(14);


                            custom_attribute_layout.addView(textLayout);

                            // Recorded for onClick, which posts its current text under the
                            // attribute id.
                            arrayListEditTexts.add(editText);
                            break;

                        // Date attributes use a TextView, so no keyboard opens; the value comes
                        // only from the date and time pickers.
                        case "date":
                            // General layout
                            LinearLayout dateLayout = new LinearLayout(this);
                            LinearLayout.LayoutParams dateLayoutScroll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            dateLayoutScroll.setMargins(4, 4, 4, 4);
                            dateLayout.setGravity(Gravity.CENTER);
                            dateLayout.setOrientation(LinearLayout.HORIZONTAL);
                            dateLayout.setLayoutParams(dateLayoutScroll);

                            // Text View
                            LinearLayout.LayoutParams dateTextViewLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                            TextView tvDateTextView = new TextView(this);
                            tvDateTextView.setText(custom_attr_name);
                            tvDateTextView.setTextSize(14);
                            tvDateTextView.setTextColor(Color.parseColor("#0E0E0E"));
                            tvDateTextView.setLayoutParams(dateTextViewLayout);
                            tvDateTextView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                            dateLayout.addView(tvDateTextView);

                            // Date field, opens the date picker on click
                            LinearLayout.LayoutParams dateEditTextLayout = new LinearLayout.LayoutParams(0, 80, 2);
                            // Declared in the switch case and captured by the click listener
                            // below, which passes this same view to date() so the picked moment
                            // lands here.
                            TextView dateTextView = new TextView(this);
                            dateTextView.setId(Integer.parseInt(custom_attr_id));
                            dateEditTextLayout.setMargins(0, 0, 0, 0);
                            dateTextView.setHint(custom_attr_name);
                            dateTextView.setTextSize(14);
                            dateTextView.setGravity(Gravity.CENTER_VERTICAL);
                            dateTextView.setBackgroundResource(R.drawable.edittext_effect);
                            dateTextView.setTextColor(Color.parseColor("#0E0E0E"));
                            dateTextView.setLayoutParams(dateEditTextLayout);
                            dateTextView.setTypeface(Typeface.SERIF);
                            dateTextView.setPadding(20, 0, 20, 0);
                            dateTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_calender, 0);
                            dateTextView.setCompoundDrawablePadding(5);
                            // Uses the same picker flow as the follow-up field, including its rule
                            // against past dates.
                            dateTextView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    date(dateTextView);
                                }
                            });
                            dateLayout.addView(dateTextView);

                            custom_attribute_layout.addView(dateLayout);

                            // Posted as whatever text the pickers wrote, or "" if nothing was
                            // picked.
                            arrayListTextViews.add(dateTextView);
                            break;

                        // Checkbox attributes show the name both as the row label and as the
                        // checkbox text.
                        case "checkbox":
                            // General layout
                            LinearLayout checkBoxLayout = new LinearLayout(this);
                            LinearLayout.LayoutParams checkBoxLayoutScroll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            checkBoxLayoutScroll.setMargins(4, 4, 4, 4);
                            checkBoxLayout.setGravity(Gravity.CENTER);
                            checkBoxLayout.setOrientation(LinearLayout.HORIZONTAL);
                            checkBoxLayout.setLayoutParams(checkBoxLayoutScroll);

                            // Text View
                            LinearLayout.LayoutParams checkBoxtTextViewLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                            TextView tvCheckBoxTextView = new TextView(this);
                            tvCheckBoxTextView.setText(custom_attr_name);
                            tvCheckBoxTextView.setTextSize(14);
                            tvCheckBoxTextView.setTextColor(Color.parseColor("#0E0E0E"));
                            tvCheckBoxTextView.setLayoutParams(checkBoxtTextViewLayout);
                            tvCheckBoxTextView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                            checkBoxLayout.addView(tvCheckBoxTextView);

                            // CheckBox
                            LinearLayout.LayoutParams checkBoxEditTextLayout = new LinearLayout.LayoutParams(0, 80, 2);
                            CheckBox checkBox = new CheckBox(this);
                            // Same numeric id rule as the text input; the id is the posted key.
                            checkBox.setId(Integer.parseInt(custom_attr_id));
                            checkBoxEditTextLayout.setMargins(0, 0, 0, 0);
                            checkBox.setText(custom_attr_name);
                            checkBox.setLayoutParams(checkBoxEditTextLayout);
                            checkBoxLayout.addView(checkBox);

                            custom_attribute_layout.addView(checkBoxLayout);

                            arrayListCheckBox.add(checkBox);
                            break;

                        // For select attributes the value field holds a JSON array string of
                        // options, each with a name shown in the spinner and a value that is
                        // posted.
                        case "select":
                            // A value that is not a JSON array throws here and stops the loop, so
                            // neither this row nor any later attribute is built.
                            JSONArray jsonArrayValue = new JSONArray(custom_attr_value);
                            ArrayList<String> spinnerArrayList = new ArrayList<String>();

                            // General layout
                            LinearLayout spinnerLayout = new LinearLayout(this);
                            LinearLayout.LayoutParams spinnerLayoutScroll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            spinnerLayoutScroll.setMargins(4, 4, 4, 4);
                            spinnerLayout.setGravity(Gravity.CENTER);
                            spinnerLayout.setOrientation(LinearLayout.HORIZONTAL);
                            spinnerLayout.setLayoutParams(spinnerLayoutScroll);

                            // Text View
                            LinearLayout.LayoutParams spinnerTextViewLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                            TextView tvSpinnerTextView = new TextView(this);
                            tvSpinnerTextView.setText(custom_attr_name);
                            tvSpinnerTextView.setTextSize(14);
                            tvSpinnerTextView.setTextColor(Color.parseColor("#0E0E0E"));
                            tvSpinnerTextView.setLayoutParams(spinnerTextViewLayout);
                            tvSpinnerTextView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                            spinnerLayout.addView(tvSpinnerTextView);

                            // The wrapper takes weight 2 and carries the edit-text background, so
                            // the spinner sits inside the same framed look as the other inputs.
                            LinearLayout subSpinnerLayout = new LinearLayout(this);
                            subSpinnerLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
                            subSpinnerLayout.setBackgroundResource(R.drawable.edittext_effect);

                            // Spinner
                            LinearLayout.LayoutParams spinnerEditTextLayout = new LinearLayout.LayoutParams(0, 80, 2);
                            Spinner spinner = new Spinner(this);

                            // Get data from Json
                            for (int j = 0; j < jsonArrayValue.length(); j++) {
                                JSONObject jsonObjectValue;
                                jsonObjectValue = jsonArrayValue.getJSONObject(j);
                                custom_attr_value_name = jsonObjectValue.optString("name");
                                custom_attr_value_data = jsonObjectValue.optString("value");
                                // Filled across all selects, so option names should be unique
                                // across attributes for the right value to be posted.
                                custom_attr_value_hash_map.put(custom_attr_value_name, custom_attr_value_data);
                                spinnerArrayList.add(custom_attr_value_name);

                            }
                            ArrayAdapter<String> optionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, spinnerArrayList);
                            spinner.setAdapter(optionAdapter);
                            // Numeric attribute id as the view id, the key onClick posts under.
                            spinner.setId(Integer.parseInt(custom_attr_id));
                            spinner.setLayoutParams(spinnerEditTextLayout);
                            subSpinnerLayout.addView(spinner);
                            spinnerLayout.addView(subSpinnerLayout);

                            custom_attribute_layout.addView(spinnerLayout);

                            arrayListSpinner.add(spinner);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //query from call queue
    public void searchInCallQueue() {
        // Loads the newest call_queue row, resets the form and decides how to fill it: with no
        // pre_entry_id the number is looked up on the server; masked rows and csv rows are filled
        // from the row and offered for Save; crm and crm1 rows are looked up; other rows are
        // looked up only when their name or email is empty. An empty table closes the popup. Any
        // exception, such as a missing column, only shows "Popup Stuck".
        try {
            SQLiteDatabase db = cloudDatabase.getReadableDatabase();
            Cursor cursor = null;
            // ORDER BY ID DESC with LIMIT 1 gives at most one row, so the while loop below runs
            // once at most and queueCount is 0 or 1.
            cursor = db.rawQuery(" Select * from call_queue ORDER BY ID DESC LIMIT 1", null);
            queueCount = cursor.getCount();
            // Zero rows means the queue is finished.
            if (queueCount > 0) {
                // Each row starts from a clean form: nothing of the previous row's lead is kept.
                clearForm();
                masked = "";
                fetch_data_from = "";
                while (cursor.moveToNext()) {
                    // Kept so the row can be deleted after Save, Update or Cancel.
                    queueId = Integer.parseInt(cursor.getString(cursor.getColumnIndex("id")));
                    number = cursor.getString(cursor.getColumnIndex("number"));
                    customer_email = cursor.getString(cursor.getColumnIndex("email"));
                    customer_name = cursor.getString(cursor.getColumnIndex("name"));
                    pre_id = cursor.getString(cursor.getColumnIndex("pre_entry_id"));
                    update_if_exists = cursor.getString(cursor.getColumnIndex("update_if_exist"));

                    // A row without pre_entry_id carries no masked or fetch_data_from values, and
                    // those fields stay "" from the reset above.
                    if (pre_id == null || pre_id.equals("")) {
                        editText_mobile.setText(number);
                        GetUserDetail();

                    } else {
                        masked = cursor.getString(cursor.getColumnIndex("masked"));
                        fetch_data_from = cursor.getString(cursor.getColumnIndex("fetch_data_from"));
                        // For a masked row the real number stays in the number field. Only masked_number is
                        // displayed, and Save is offered without a server lookup.
                        if (masked.equals("1")) {
                            masked_number = cursor.getString(cursor.getColumnIndex("masked_number"));
                            editText_mobile.setText(masked_number);
                            editText_email.setText(customer_email);
                            editText_name.setText(customer_name);
                            btn_save.setVisibility(View.VISIBLE);
                            btn_update.setVisibility(View.GONE);
                            // No lookup runs in this branch, so the popup count is set here; in
                            // the lookup branches userDetailTask sets it.
                            popup_count.setText("" + getPopUpCount());
                        } else {
                            // crm and crm1 rows always get a server lookup; if it finds nothing,
                            // userDetailTask blanks the name and email for crm and keeps the row's
                            // values for crm1.
                            if (fetch_data_from.equals("crm") || fetch_data_from.equals("crm1")) {
                                editText_mobile.setText(number);
                                GetUserDetail();
                            } else if (fetch_data_from.equals("csv")) {
                                editText_mobile.setText(number);
                                editText_email.setText(customer_email);
                                editText_name.setText(customer_name);
                                btn_save.setVisibility(View.VISIBLE);
                                btn_update.setVisibility(View.GONE);
                                popup_count.setText("" + getPopUpCount());
                            } else if (customer_name.equals("") || customer_email.equals("")) {
                                // Reached by a row that has a pre_entry_id, is not masked and has
                                // some other fetch_data_from; the lookup runs here only because
                                // the row's name or email is empty.
                                editText_mobile.setText(number);
                                GetUserDetail();
                            } else {
                                // Both name and email are present, so the form is filled from the
                                // row with no lookup and set for Save.
                                editText_mobile.setText(number);
                                editText_email.setText(customer_email);
                                editText_name.setText(customer_name);
                                btn_save.setVisibility(View.VISIBLE);
                                btn_update.setVisibility(View.GONE);
                                popup_count.setText("" + getPopUpCount());
                            }
                        }
                    }
                }
            } else {
                // closePopUp may finish the activity; the cursor is still closed below.
                closePopUp();
            }
            cursor.close();
        } catch (Exception e) {
            // The form may be left half filled; the user can still use Cancel or close all.
            showSnackbar("Popup Stuck");
        }
    }

    // query from auto dialer reports
    public void searchInAutodialerReports() {
        // Same decision as searchInCallQueue, but the source row is the newest autodialer_reports
        // row in ShowPopup state, and lead details come from its lead_details JSON through
        // GetUserDetailFromDB instead of a server request. With no such row the activity finishes
        // and the dashboard opens.
        try {
            SQLiteDatabase db = cloudDatabase.getReadableDatabase();
            Cursor cursor = null;
            // Completed rows are skipped, so marking the current row Completed on Save, Update or
            // Cancel moves the next query on to another row.
            cursor = db.rawQuery(" Select * from autodialer_reports Where sync_status = 'ShowPopup' ORDER BY ID DESC LIMIT 1", null);
            if (cursor.getCount() > 0) {
                clearForm();
                while (cursor.moveToNext()) {
                    queueId = Integer.parseInt(cursor.getString(cursor.getColumnIndex("id")));
                    number = cursor.getString(cursor.getColumnIndex("number"));
                    customer_email = cursor.getString(cursor.getColumnIndex("customer_email"));
                    customer_name = cursor.getString(cursor.getColumnIndex("customer_name"));
                    pre_id = cursor.getString(cursor.getColumnIndex("crm_pre_id"));
                    update_if_exists = cursor.getString(cursor.getColumnIndex("update_if_exists"));
                    // This local string shadows the lead_details boolean field used by the section
                    // toggle.
                    String lead_details = cursor.getString(cursor.getColumnIndex("lead_details"));
                    // Column names differ from call_queue: is_masked, mask_number, crm_pre_id,
                    // customer_name and customer_email.
                    masked = cursor.getString(cursor.getColumnIndex("is_masked"));
                    fetch_data_from = cursor.getString(cursor.getColumnIndex("fetch_data_from"));

                    // The masked number is kept in masked_number but the field shows ten zeros
                    // instead of it.
                    if (masked.equals("1")) {
                        masked_number = cursor.getString(cursor.getColumnIndex("mask_number"));
                        // The placeholder has ten digits, so it passes the length check in
                        // onClick, and saveDataInDB stores it as the mobile.
                        editText_mobile.setText("0000000000");
                        editText_email.setText(customer_email);
                        editText_name.setText(customer_name);
                        btn_save.setVisibility(View.VISIBLE);
                        btn_update.setVisibility(View.GONE);
                        // Stored lead details may still switch the form to Update and fill it from
                        // the saved lead, with the mobile kept as the placeholder.
                        GetUserDetailFromDB(lead_details);
                    } else {
                        // crm and crm1 rows always load the stored lead details, which may leave
                        // Save shown if the details are empty.
                        if (fetch_data_from.equals("crm") || fetch_data_from.equals("crm1")) {
                            editText_mobile.setText(number);
                            GetUserDetailFromDB(lead_details);
                        } else if (fetch_data_from.equals("csv")) {
                            editText_mobile.setText(number);
                            editText_email.setText(customer_email);
                            editText_name.setText(customer_name);
                            btn_save.setVisibility(View.VISIBLE);
                            btn_update.setVisibility(View.GONE);
                            popup_count.setText("" + getPopUpCount());
                        } else if (customer_name.equals("") || customer_email.equals("")) {
                            editText_mobile.setText(number);
                            GetUserDetailFromDB(lead_details);
                        } else {
                            editText_mobile.setText(number);
                            editText_email.setText(customer_email);
                            editText_name.setText(customer_name);
                            btn_save.setVisibility(View.VISIBLE);
                            btn_update.setVisibility(View.GONE);
                            popup_count.setText("" + getPopUpCount());
                        }
                    }

                }
            } else {
                // finish then start the dashboard, sliding in from the left.
                finish();
                Intent intent = new Intent(Pop_UpActivity.this, DashboardActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            debugMode.ourInstance.printInLog(getApplicationContext(), "searchInAutodialerReports Exception ", "" + e, "Error");
        }
    }

    // Returns Count
    public int getPopUpCount() {
        // Shows how many entries are left, including the one on screen, because rows are removed
        // only after Save, Update or Cancel: three queued rows show 3 while the first is open.
        // With an intent number there is no queue and the count is 0.
        SQLiteDatabase db = cloudDatabase.getReadableDatabase();
        Cursor cursor;
        int count = 0;
        // Counts only rows still waiting in ShowPopup state.
        if (isAutodialer) {
            cursor = db.rawQuery(" Select * from autodialer_reports Where sync_status = 'ShowPopup' ", null);
            count = cursor.getCount();
            cursor.close();

        } else {
            // Opened for a single number, so the queue size is not counted.
            if (intent_number.equals("")) {
                cursor = db.rawQuery(" Select * from call_queue", null);
                count = cursor.getCount();
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Back is disabled, so the screen can only be left through Save, Update, Cancel or close all,
     * each of which moves on or returns to the dashboard.
     */
    @Override
    public void onBackPressed() {
        showSnackbar("Back Press Disabled!");
    }

    // Get data from db
    void start() {
        // Copies the picker arrays out of the map from the local database; a missing key leaves
        // that array null, and the adapters and onItemSelected both expect it to be set.
        pickerLists = new HashMap<String, String[]>();
        pickerLists = cloudDatabase.get_data(getApplicationContext());
        status_id = pickerLists.get("status_id");
        status_name = pickerLists.get("status_name");
        priority_id = pickerLists.get("priority_id");
        priority_name = pickerLists.get("priority_name");
        category_id = pickerLists.get("category_id");
        category_name = pickerLists.get("category_name");
        users_id = pickerLists.get("users_id");
        users_name = pickerLists.get("users_name");
    }

    /**
     * Turns a spinner position into the id at the same index, for example picking status_name[2]
     * sets status_value to status_id[2]. The custom attribute spinners do not register this
     * listener, so their values are read directly in onClick.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.spinner_status:
                status_value = status_id[position];
                break;
            case R.id.spinner_priority:
                priority_value = priority_id[position];
                break;
            case R.id.spinner_category:
                category_value = category_id[position];
                break;
            case R.id.spinner_assign_to:
                users_value = users_id[position];
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    //touch event
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Passing the event to the view first keeps its normal handling, so the click listener
        // still opens the picker.
        v.onTouchEvent(event);
        InputMethodManager imm = (InputMethodManager) v.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // Returning true marks the touch as handled once the keyboard is hidden.
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return true;
        }
        return false;
    }

    /**
     * Opens a date picker set to today. The picked day is joined with the clock time taken when
     * the dialog opened and compared to time, the screen's opening time; only a moment at or after
     * it goes on to the time picker. Example: screen opened at 10:00:00 and dialog at 10:05:00;
     * picking today gives a 10:05:00 timestamp, which passes, while yesterday shows the snackbar.
     */
    public void date(TextView textView) {
        final Calendar c = Calendar.getInstance();
        final int year = c.get(Calendar.YEAR);
        final int month = c.get(Calendar.MONTH);
        final int day = c.get(Calendar.DAY_OF_MONTH);
        final Calendar current = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        // Taken at dialog opening, never earlier than time, so today always passes the check.
        time_format = dateFormat.format(current.getTime());
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.MyDatePickerDialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                String paddedMonth;
                // DatePicker months run from 0 to 11, so 1 is added before padding: month 2
                // becomes "03".
                monthOfYear = monthOfYear + 1;
                if (monthOfYear < 10) {
                    paddedMonth = "0" + monthOfYear;
                } else {
                    paddedMonth = String.valueOf(monthOfYear);
                }
                String paddedDay;
                if (dayOfMonth < 10) {
                    paddedDay = "0" + dayOfMonth;
                } else {
                    paddedDay = String.valueOf(dayOfMonth);
                }
                // Rebuilt in the "yyyy-MM-dd HH:mm:ss" form so it parses with the same pattern as
                // time.
                String date_after = year + "-" + paddedMonth + "-" + paddedDay + " " + time_format;
                SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date pickedDate = null;
                Date openingDate = null;
                try {
                    pickedDate = dates.parse(date_after);
                    openingDate = dates.parse(time);
                    // Equal counts as valid, so a moment identical to the opening time is
                    // accepted.
                    if (pickedDate.compareTo(openingDate) > 0 || pickedDate.compareTo(openingDate) == 0) {
                        timepicker(year, paddedMonth, paddedDay, textView);
                    } else {
                        showSnackbar("Please Select Current or Upcoming Date");
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    debugMode.ourInstance.printInLog(getApplicationContext(), "DatePicker Exception ", "" + e, "Warning");
                }
            }
        }, year, month, day);
        datePickerDialog.show();

    }

    /**
     * Shows a time picker at the current hour and minute in 12-hour display; onTimeSet still gives
     * the hour from 0 to 23. The result is written as "yyyy-MM-dd H:m" with the hour and minute
     * not zero-padded, so 9 hours and 5 minutes appear as "9:5".
     */
    public void timepicker(final int year, final String paddedMonth, final String paddedDay, final TextView textView) {
        final Calendar c = Calendar.getInstance();
        final int hours = c.get(Calendar.HOUR_OF_DAY);
        final int minutes = c.get(Calendar.MINUTE);
        TimePickerDialog popTimePicker = new TimePickerDialog(this, R.style.MyDatePickerDialogTheme, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Overwrites the field's text; date rows and the follow-up field are only ever set
                // here or by the CRM lead loaders.
                textView.setText(year + "-" + paddedMonth + "-" + paddedDay + " " + hourOfDay + ":" + minute);
            }
        }, hours, minutes, false);
        popTimePicker.show();
    }

    //check validation on submit click
    public void onClick(View v) {
        // Every click, including Next and Back, first reads the form and rebuilds the custom
        // attribute payload, then branches on the clicked view's id. Any exception in these
        // branches is only logged.
        try {

            comment = editText_addComment.getText().toString();
            name = editText_name.getText().toString();
            email = editText_email.getText().toString();
            amount = editText_amount.getText().toString();
            mobile_no = editText_mobile.getText().toString();
            follow_up = txt_follow_up.getText().toString();

            // Custom attributes
            postDataParams = new JSONObject();
            // Resulting shape, for example [{"12":"text","15":"1","20":"optionValue"}], a
            // one-element array.
            postDataArray = new JSONArray();

            //Custom attributes TextView
            for (int i = 0; i < arrayListTextViews.size(); i++) {
                // Date values are posted exactly as displayed, "" when no date was picked.
                postDataParams.put(String.valueOf(arrayListTextViews.get(i).getId()), arrayListTextViews.get(i).getText().toString());
            }

            //Custom attributes Edit text
            for (int i = 0; i < arrayListEditTexts.size(); i++) {
                postDataParams.put(String.valueOf(arrayListEditTexts.get(i).getId()), arrayListEditTexts.get(i).getText().toString());
            }

            //Custom attributes CheckBox
            for (int i = 0; i < arrayListCheckBox.size(); i++) {
                // A checked box posts "1"; an unchecked one still posts its key with "".
                if (arrayListCheckBox.get(i).isChecked()) {
                    postDataParams.put(String.valueOf(arrayListCheckBox.get(i).getId()), "1");
                } else {
                    postDataParams.put(String.valueOf(arrayListCheckBox.get(i).getId()), "");
                }
            }


            //Custom attributes Spinner
            for (int i = 0; i < arrayListSpinner.size(); i++) {
                // The spinner shows the option name; the value posted is looked up by that name in
                // the shared map.
                postDataParams.put(String.valueOf(arrayListSpinner.get(i).getId()), custom_attr_value_hash_map.get(arrayListSpinner.get(i).getSelectedItem().toString()));

            }
            // The one object is wrapped so crm_attribute is always sent as a JSON array string.
            postDataArray.put(postDataParams);


            // Save creates a new lead; Update edits the lead loaded into the form.
            if (v.getId() == R.id.btn_save) {
                // An empty follow-up defaults to now in "yyyy-MM-dd HH:mm".
                if (follow_up.equals("") || follow_up == null) {
                    Date currentTime = Calendar.getInstance().getTime();
                    SimpleDateFormat followUpFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    follow_up = followUpFormat.format(currentTime);
                }

                // Name and mobile are required and the mobile must be 10, 11 or 12 characters
                // long; a 9-digit number fails. When this fails, one error is shown below and
                // nothing is sent.
                if (name.equals("") || mobile_no.equals("") || (mobile_no.length() != 10 && mobile_no.length() != 11 && mobile_no.length() != 12)) {

                    // Only one error is raised per click, the name checked first, then the mobile.
                    if (name.equals("")) {
                        editText_name.requestFocus();
                        editText_name.setError("Enter Name");
                    } else if (mobile_no.equals("")) {
                        editText_mobile.requestFocus();
                        editText_mobile.setError("Enter Mobile Number");
                    } else if (email.equals("")) {
                        if (!crm_type.equals("1")) {
                            editText_email.requestFocus();
                            editText_email.setError("Enter Email");
                        }
                    } else if (mobile_no.length() != 10 || mobile_no.length() != 11 || mobile_no.length() != 12) {
                        editText_mobile.requestFocus();
                        editText_mobile.setError("Enter A Valid Mobile Number");
                    }
                } else {
                    // Email may be empty only when crm_type is "1". Autodialer mode saves locally;
                    // otherwise masked rows post pre_id to addCustomerMasked and others post the
                    // mobile to addCustomer.
                    if (crm_type.equals("1") || !email.equals("")) {
                        if (isAutodialer) {
                            saveDataInDB(true);
                        } else {
                            // Both add paths go on to AddCrmLead once the customer add succeeds.
                            if (masked.equals("1"))
                                AddBasicLeadMasked();
                            else
                                AddBasicLead();
                        }
                    } else {
                        editText_email.requestFocus();
                        editText_email.setError("Enter Email");
                    }

                }
            }
            // Update keeps the Save rules, with saveDataInDB(false) in autodialer mode and
            // UpdateBasicLead otherwise.
            if (v.getId() == R.id.btn_update) {
                if (follow_up.equals("") || follow_up == null) {
                    Date currentTime = Calendar.getInstance().getTime();
                    SimpleDateFormat followUpFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    follow_up = followUpFormat.format(currentTime);
                }

                // Same validation as Save, with the same errors.
                if (name.equals("") || mobile_no.equals("") || (mobile_no.length() != 10 && mobile_no.length() != 11 && mobile_no.length() != 12)) {

                    if (name.equals("")) {
                        editText_name.requestFocus();
                        editText_name.setError("Enter Name");
                    } else if (mobile_no.equals("")) {
                        editText_mobile.requestFocus();
                        editText_mobile.setError("Enter Mobile Number");
                    } else if (email.equals("")) {
                        if (!crm_type.equals("1")) {
                            editText_email.requestFocus();
                            editText_email.setError("Enter Email");
                        }
                    } else if (mobile_no.length() != 10 || mobile_no.length() != 11 || mobile_no.length() != 12) {
                        editText_mobile.requestFocus();
                        editText_mobile.setError("Enter A Valid Mobile Number");
                    }
                } else {
                    // Same email rule as Save.
                    if (crm_type.equals("1") || !email.equals("")) {
                        if (isAutodialer) {
                            saveDataInDB(false);
                        } else {
                            UpdateBasicLead();
                        }
                    } else {
                        editText_email.requestFocus();
                        editText_email.setError("Enter Email");
                    }
                }
            }
            // Cancel drops the current row without saving and loads the next one; in intent number
            // mode it returns to the dashboard instead.
            if (v.getId() == R.id.btn_cancle) {
                date = "";
                final Calendar c = Calendar.getInstance();
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                date = dateFormat.format(c.getTime());
                // Clearing first leaves no values from this row if the next load finds nothing.
                clearForm();
                // Deletes the call_queue row, or marks the report row Completed, using queueId.
                deleteFromCallQueue();
                if(isAutodialer){
                    searchInAutodialerReports();
                }else {
                    // A queue-driven screen moves on to the next row; a single-number screen has
                    // nothing more to show.
                    if (intent_number.equals(""))
                        searchInCallQueue();
                    else {
                        finish();
                        Intent intent = new Intent(Pop_UpActivity.this, DashboardActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    }
                }
            }

            // Increment counter
            if (v.getId() == R.id.txt_next) {
                // Steps forward one CRM lead and hides Next at the last one; with three leads
                // count goes 0, 1, 2 and Next hides at 2.
                if (count < crmLeadCount - 1) {
                    count += 1;
                    txt_back.setVisibility(View.VISIBLE);
                    SetCrmLeadUiData(count);
                }
                // Checked again after the step so Next disappears as soon as the last lead is
                // reached.
                if (count >= crmLeadCount - 1) {
                    txt_next.setVisibility(View.GONE);
                }
            }

            // Decrement counter
            if (v.getId() == R.id.txt_back) {
                // Steps back one CRM lead and hides Back at index 0, showing Next again.
                if (count > 0) {
                    count -= 1;
                    txt_next.setVisibility(View.VISIBLE);
                    SetCrmLeadUiData(count);
                }
                if (count == 0) {
                    txt_back.setVisibility(View.GONE);
                }
            }

            // Close all drops every waiting entry at once: report rows in ShowPopup state are
            // marked Completed, or call_queue is emptied, and the following search finds nothing
            // and leaves the screen.
            if (v.getId() == R.id.txt_close_all_popup) {
                try {
                    SQLiteDatabase db = cloudDatabase.getWritableDatabase();
                    // Report rows are kept with a Completed status, while call_queue rows are
                    // deleted.
                    if (isAutodialer) {
                        db.execSQL("UPDATE autodialer_reports SET sync_status='Completed' WHERE sync_status = 'ShowPopup'");
                        searchInAutodialerReports();
                    } else {
                        // With an intent number the queue is left untouched and the dashboard
                        // opens.
                        if (intent_number.equals("")) {
                            db.execSQL("DELETE FROM call_queue");
                            searchInCallQueue();
                        } else {
                            finish();
                            Intent intent = new Intent(Pop_UpActivity.this, DashboardActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        }
                    }
                    db.close();
                } catch (Exception e) {
                    debugMode.ourInstance.printInLog(getApplicationContext(), "deleteAll Exception ", "" + e, "Error");
                }
            }
        } catch (Exception e) {
            debugMode.ourInstance.printInLog(getApplicationContext(), "onClickView PopUp Exception ", "" + e, "Error");
        }
    }

    /**
     * Stores the form as JSON in the current report row instead of posting it, and marks the row
     * Completed so the next search moves on. The stored shape is {"action":"New" or
     * "Update","basicLead":{mobile,name,email},"crmLead":{...}}. For Update the loaded
     * basic_lead_id and crm_lead_id are added; crm_lead_id is "" when the contact had no CRM lead.
     * Failures are logged and the row stays in ShowPopup state.
     */
    public void saveDataInDB(boolean isNewLead) {
        try {

            // Built in one pass; the action field records whether Save or Update was pressed.
            JSONObject mainLead = new JSONObject();
            JSONObject basicLead = new JSONObject();
            basicLead.put("mobile", mobile_no);
            basicLead.put("name", name);
            basicLead.put("email", email);
            JSONObject crmLead = new JSONObject();
            crmLead.put("comment", comment);
            crmLead.put("source", "2");
            crmLead.put("follow_up", follow_up);
            crmLead.put("category", category_value);
            crmLead.put("priority", priority_value);
            crmLead.put("status", status_value);
            crmLead.put("auto_assign_number", users_value);
            crmLead.put("pipeline_amount", amount);
            crmLead.put("crm_attribute", String.valueOf(postDataArray));

            // basic_lead_id and crm_lead_id come from GetUserDetailFromDB and SetCrmLeadUiData.
            if (isNewLead) { // If new lead data
                mainLead.put("action", "New");
            } else {  // Update lead data
                basicLead.put("basic_lead_id", basic_lead_id);
                crmLead.put("basic_lead_id", basic_lead_id);
                crmLead.put("crm_lead_id", crm_lead_id);
                mainLead.put("action", "Update");
            }
            mainLead.put("basicLead", basicLead);
            mainLead.put("crmLead", crmLead);
            SQLiteDatabase db = cloudDatabase.getWritableDatabase();
            // The JSON goes in as a bound parameter, while queueId is an int joined into the SQL
            // text.
            String updateQuery = "UPDATE autodialer_reports SET sync_status='Completed', update_lead_data=? WHERE id=" + queueId;
            db.execSQL(updateQuery, new Object[]{String.valueOf(mainLead)});
            db.close();
            debugMode.ourInstance.printInLog(getApplicationContext(), "saveDataInDB UPDATE autodialer_reports ", "" + updateQuery, "Message");
            searchInAutodialerReports();
        } catch (Exception e) {
            e.printStackTrace();
            debugMode.ourInstance.printInLog(getApplicationContext(), "saveDataInDB Exception ", "" + e, "Error");
        }
    }

    /**
     * Blanks the lead form's fields, puts its spinners back on their first item, rebuilds the
     * custom attribute fields empty and forgets the previous contact's CRM leads.
     */
    private void clearForm() {
        editText_name.setText("");
        editText_email.setText("");
        editText_mobile.setText("");
        editText_amount.setText("");
        spinner_status.setSelection(0);
        spinner_category.setSelection(0);
        spinner_priority.setSelection(0);
        txt_follow_up.setText("");
        spinner_assign_to.setSelection(0);
        editText_comment.setText("");
        editText_user_comment.setText("");
        editText_addComment.setText("");
        // Old rows are removed before createCustomUi adds new ones; without this each clear would
        // append another copy of every attribute row.
        custom_attribute_layout.removeAllViews();
        createCustomUi();
        // With crm_lead_id blank, a later Update adds a new CRM lead instead of updating one,
        // unless a loaded lead sets it again.
        crm_lead_id = "";
        count = 0;
        crmLeadCount = 0;
        txt_next.setVisibility(View.GONE);
        txt_back.setVisibility(View.GONE);
    }

    public void deleteFromCallQueue() {
        // Ends the current entry by queueId: the call_queue row is deleted, or the report row is
        // marked Completed so later ShowPopup queries skip it. Errors are only logged.
        try {
            SQLiteDatabase db = cloudDatabase.getWritableDatabase();
            // Report rows stay for later use, while call_queue rows are removed.
            if (isAutodialer) {
                db.execSQL("UPDATE autodialer_reports SET sync_status='Completed' WHERE id = " + queueId);

            } else {
                db.execSQL("DELETE FROM call_queue WHERE id = " + queueId);
            }
            db.close();
        } catch (Exception e) {
            debugMode.ourInstance.printInLog(getApplicationContext(), "deleteFromCallQueue Exception ", "" + e, "Error");
        }
    }

    //close popup
    public void closePopUp() {
        // Leaves the screen when the queue is empty. During a call, recorded as call_status
        // "onCall", it only finishes; otherwise it goes through the pre_entry_id check to finish
        // and open the dashboard.
        try {
            sharedPreference = getApplicationContext().getSharedPreferences("CallAndPopupStatus", MODE_PRIVATE);
            String call_status = sharedPreference.getString("call_status", "");
            // The call status is read from the same preference file that onCreate and onDestroy
            // use for popup_status.
            if (call_status.equals("onCall")) {
                finish();
            } else {
                // The same field is now pointed at a different preference file.
                sharedPreference = getApplicationContext().getSharedPreferences("ConfirmationDetails", MODE_PRIVATE);
                String preEntryId = sharedPreference.getString("pre_entry_id", "");
                if (!preEntryId.equals("") || preEntryId != null) {
                    finish();
                    Intent intent = new Intent(Pop_UpActivity.this, DashboardActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            }
        } catch (Exception e) {
            debugMode.ourInstance.printInLog(getApplicationContext(), "closePopUp Exception ", "" + e, "Warning");
        }
    }

    /**
     * Marks the popup Closed with a synchronous commit, pairing with the Open written in onCreate.
     */
    @Override
    public void onDestroy() {
        popupStatusPreference = getApplicationContext().getSharedPreferences("CallAndPopupStatus", MODE_PRIVATE);
        SharedPreferences.Editor editor = popupStatusPreference.edit();
        editor.putString("popup_status", "Close");
        editor.commit();
        super.onDestroy();
    }

    private void GetUserDetailFromDB(String strLead) {
        // Fills the form from lead JSON stored in a report row. It expects a basicLead string
        // holding an object with id, name, email and mobile, a basic_lead_comments string holding
        // an array or "{}", and a crmLead string holding an array. The basic and CRM parts each
        // have their own try, so a failure in one still lets the other load. Empty or "{}" input
        // leaves the form on Save.
        try {
            StringBuilder sb = new StringBuilder();
            // "" and "{}" both mean no stored lead.
            if (!strLead.equals("") && !strLead.equals("{}")) {
                JSONObject jsonObject, leadDetails;
                // The nested values are strings containing JSON, so each one is parsed again from
                // its string.
                jsonObject = new JSONObject(strLead.trim());

                try {
                    leadDetails = new JSONObject(jsonObject.getString("basicLead").trim());
                    basic_lead_id = leadDetails.getString("id");
                    String name = leadDetails.getString("name");
                    String email = leadDetails.getString("email");
                    String mobile = leadDetails.getString("mobile");
                    editText_name.setText(name);
                    editText_email.setText(email);
                    // A masked row keeps the ten-zero placeholder and never shows the stored
                    // mobile.
                    if (masked.equals("1"))
                        editText_mobile.setText("0000000000");
                    else
                        editText_mobile.setText(mobile);
                    btn_update.setVisibility(View.VISIBLE);
                    btn_save.setVisibility(View.GONE);

                    // A missing comments key throws here after the name, email and Update button
                    // are already set, and skips only the comment text.
                    String comments = jsonObject.getString("basic_lead_comments");

                    // "{}" stands for no comments; otherwise each array entry's comment becomes
                    // its own line.
                    if (!comments.equals("{}")) {
                        JSONArray array = new JSONArray(comments);
                        for (int i = 0; i < array.length(); i++) {
                            sb.append(array.getJSONObject(i).optString("comment") + "\n");
                        }
                    } else {
                        sb.append("*No comments");
                    }
                    editText_user_comment.setText(sb);


                } catch (Exception e) {
                    e.printStackTrace();
                }

                // CRM Leads Details
                try {
                    // CRM leads are counted from the stored array's own length.
                    String leadData = jsonObject.getString("crmLead");
                    JSONArray crmLeadArray = new JSONArray(leadData);
                    crmLeadCount = crmLeadArray.length();
                    if (crmLeadCount != 0) {
                        // Next appears only when there is more than one lead to page through.
                        if (crmLeadCount > 1) {
                            txt_next.setVisibility(View.VISIBLE);
                        }
                        crm_lead_id_array = new String[crmLeadCount];
                        crm_amount_array = new String[crmLeadCount];
                        crm_status_array = new String[crmLeadCount];
                        crm_priority_array = new String[crmLeadCount];
                        crm_follow_up_array = new String[crmLeadCount];
                        crm_agent_assigned_array = new String[crmLeadCount];
                        crm_category_array = new String[crmLeadCount];
                        crm_comments_array = new String[crmLeadCount];
                        JSONObject jsonObjectCrm;
                        for (int i = 0; i < crmLeadArray.length(); i++) {
                            jsonObjectCrm = crmLeadArray.getJSONObject(i);
                            crm_lead_id_array[i] = jsonObjectCrm.optString("id");
                            crm_amount_array[i] = jsonObjectCrm.optString("pipeline_amount");
                            crm_status_array[i] = jsonObjectCrm.optString("status");
                            crm_priority_array[i] = jsonObjectCrm.optString("priority");
                            crm_follow_up_array[i] = jsonObjectCrm.optString("follow_up");
                            crm_agent_assigned_array[i] = jsonObjectCrm.optString("agent_assigned");
                            crm_category_array[i] = jsonObjectCrm.optString("category");


                            try {
                                JSONObject jsonObjectComments;
                                // The comment is one object; if it is missing or invalid that slot
                                // stays null and SetCrmLeadUiData shows "* No Comments".
                                jsonObjectComments = new JSONObject(jsonObjectCrm.getString("crm_lead_comments"));
                                crm_comments_array[i] = jsonObjectComments.getString("comment");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The first CRM lead is shown; Next and Back move through the rest.
                        SetCrmLeadUiData(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // No stored lead means a new one, so only Save is offered.
                btn_save.setVisibility(View.VISIBLE);
                btn_update.setVisibility(View.GONE);
            }
            // Refreshed on every path that does not throw, since the rows on the screen may have
            // changed.
            popup_count.setText(""+getPopUpCount());
        } catch (Exception e) {
            e.printStackTrace();
            showSnackbar("Something Went Wrong.");
            debugMode.ourInstance.printInLog(getApplicationContext(), "GetUserDetailFromDB onPost Exception ", "" + e, "Error" + strLead);
        }
    }

    // get lead details
    private void GetUserDetail() {
        // POSTs the field number as a form parameter to getLeadDetails with the bearer token. A
        // response goes to userDetailTask; a network or HTTP error shows the retry dialog. The
        // loading dialog started here is stopped by whichever of these runs.
        try {
            // Stays up until userDetailTask or the error listener stops it.
            customDialog.startLoading();
            // A new queue is made per request and stopped once its request finishes, so no queue
            // outlives its call.
            RequestQueue rQueue = Volley.newRequestQueue(this);
            String url = "" + api_url_prefix + "api/getLeadDetails";
            StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    userDetailTask(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    customDialog.stopLoading();
                    showSnackbar("Some Error Occurred");
                    showRetryDialog();
                }
            }) {
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // Read when Volley builds the body, so it sends the field's value at that
                    // time, not the text field.
                    params.put("mobile", number);
                    return params;
                }

                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("Authorization", "Bearer " + api_token);
                    return headers;
                }
            };
            // 90000 ms for the first try and one retry whose timeout grows by 90000 times 1.0 to
            // 180000 ms, so an error can take up to about 270 seconds.
            sr.setRetryPolicy(new DefaultRetryPolicy(90000, 1, 1.0f));
            rQueue.add(sr);
            rQueue.addRequestFinishedListener(finished -> rQueue.stop());
        } catch (Exception e) {
            showSnackbar("Something went wrong.");
            e.printStackTrace();
            customDialog.stopLoading();
            debugMode.ourInstance.printInLog(getApplicationContext(), "GetUserDetail API Exception ", "" + e, "Log");
        }
    }

    /**
     * Handles the getLeadDetails reply, {"status":...,"data":"<json string>"}. When the inner
     * status is success the contact's basic lead fills the form, switches it to Update and loads
     * its CRM leads. Otherwise the form is set for Save, with name and email blanked or prefilled
     * according to fetch_data_from. Unauthorized is handed to DashboardActivity. In every case the
     * popup count is refreshed and the loading dialog is stopped; a reply that is not JSON shows
     * the retry dialog.
     */
    private void userDetailTask(String result) {
        JSONObject jo;
        try {
            debugMode.ourInstance.printInLog(getApplicationContext(), "UserDetail API onSuccess1", "result " + result, "Log");
            String status = "";
            // A body that is not JSON throws to the outer catch, which offers a retry.
            jo = new JSONObject(result);
            status = jo.getString("status");
            switch (status) {
                // Only an outer success is examined further; the inner data carries its own
                // status.
                case "success":
                    String strData = jo.getString("data");
                    // An empty data means no lead, like a data status other than success.
                    JSONObject joData = strData.equals("") ? new JSONObject() : new JSONObject(strData.trim());
                    String dataStatus = joData.optString("status");
                    // A found contact needs both a non-empty data string and an inner status of
                    // success.
                    if (!strData.equals("") && dataStatus.equals("success")) {
                        try {
                            // basicLead is a JSON string whose leads value is another JSON string,
                            // so each level is parsed separately.
                            String strBasic = joData.getString("basicLead");
                            JSONObject joBasic = new JSONObject(strBasic.trim());
                            String strLeads = joBasic.getString("leads");
                            JSONObject joLeads = new JSONObject(strLeads.trim());
                            // Kept for UpdateBasicLead and UpdateCrmLead on this contact.
                            basic_lead_id = joLeads.getString("id");
                            String name = joLeads.getString("name");
                            String email = joLeads.getString("email");
                            String mobile = joLeads.getString("mobile");
                            editText_name.setText(name);
                            editText_email.setText(email);
                            editText_mobile.setText(mobile);
                            // A found contact can only be updated, so Save is hidden.
                            btn_update.setVisibility(View.VISIBLE);
                            btn_save.setVisibility(View.GONE);

                            String strComments = joBasic.getString("basic_lead_comments");
                            JSONObject joComments = new JSONObject(strComments.trim());
                            String comment = joComments.getString("comment");

                            // A JSON null read with getString arrives as the literal text "null",
                            // so it is treated as no comment.
                            if (comment.equals("null") || comment == null || comment.equals("")) {
                                editText_user_comment.setText("* No Comments");
                            } else
                                editText_user_comment.setText(comment);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // CRM Leads Details
                        try {
                            // The server's count sizes the arrays, while the loop runs over the
                            // actual array length.
                            crmLeadCount = Integer.parseInt(joData.getString("crm_lead_count"));
                            if (crmLeadCount != 0) {
                                if (crmLeadCount > 1)
                                    txt_next.setVisibility(View.VISIBLE);
                                // crmLead is a JSON string holding the array of leads.
                                String leadData = joData.getString("crmLead");
                                JSONArray crmLeadArray = new JSONArray(leadData);
                                crm_lead_id_array = new String[crmLeadCount];
                                crm_amount_array = new String[crmLeadCount];
                                crm_status_array = new String[crmLeadCount];
                                crm_priority_array = new String[crmLeadCount];
                                crm_follow_up_array = new String[crmLeadCount];
                                crm_agent_assigned_array = new String[crmLeadCount];
                                crm_category_array = new String[crmLeadCount];
                                crm_comments_array = new String[crmLeadCount];
                                JSONObject jsonObjectCrm;
                                // Each slot is filled from the lead at the same index.
                                for (int i = 0; i < crmLeadArray.length(); i++) {
                                    jsonObjectCrm = crmLeadArray.getJSONObject(i);
                                    crm_lead_id_array[i] = jsonObjectCrm.optString("id");
                                    crm_amount_array[i] = jsonObjectCrm.optString("pipeline_amount");
                                    crm_status_array[i] = jsonObjectCrm.optString("status");
                                    crm_priority_array[i] = jsonObjectCrm.optString("priority");
                                    crm_follow_up_array[i] = jsonObjectCrm.optString("follow_up");
                                    crm_agent_assigned_array[i] = jsonObjectCrm.optString("agent_assigned");
                                    crm_category_array[i] = jsonObjectCrm.optString("category");


                                    try {
                                        // Here the comment key is leadComments, not the
                                        // crm_lead_comments used for stored report JSON.
                                        JSONObject jsonObjectComments = new JSONObject(jsonObjectCrm.getString("leadComments"));
                                        crm_comments_array[i] = jsonObjectComments.getString("comment");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                SetCrmLeadUiData(0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // No lead was found. crm rows blank the name and email; crm1 and csv1 rows
                        // show the row's own values; other sources, including "" for intent and
                        // no-pre-id rows, leave the fields untouched.
                        try {
                            if (fetch_data_from.equals("crm")) {
                                editText_name.setText("");
                                editText_email.setText("");
                            } else if (fetch_data_from.equals("crm1") || fetch_data_from.equals("csv1")) {
                                editText_email.setText(customer_email);
                                editText_name.setText(customer_name);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        btn_save.setVisibility(View.VISIBLE);
                        btn_update.setVisibility(View.GONE);
                    }
                    break;

                // Both spellings, with and without spaces, are handed to the dashboard's handler,
                // called on a new instance with the application context.
                case "Unauthorized":
                case " Unauthorized ":

                    new DashboardActivity().UnauthorizeTask(getApplicationContext());
                    break;

                // Any other outer status is treated like a lead that was not found.
                default:
                    try {
                        if (fetch_data_from.equals("crm")) {
                            editText_name.setText("");
                            editText_email.setText("");
                        } else if (fetch_data_from.equals("crm1") || fetch_data_from.equals("csv1")) {
                            editText_email.setText(customer_email);
                            editText_name.setText(customer_name);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    btn_save.setVisibility(View.VISIBLE);
                    btn_update.setVisibility(View.GONE);
                    break;
            }
            // Update popup count
            try {
                // Has its own try so a count failure still reaches stopLoading below.
                popup_count.setText(""+getPopUpCount());
            } catch (Exception e) {
                e.printStackTrace();
                showSnackbar("Some Error Occurred!");
                debugMode.ourInstance.printInLog(getApplicationContext(), "UserDetail API onPost Exception1 ", "" + e, "Error" + result);
            }
            // Runs after every branch above, including Unauthorized, so the dialog never stays up
            // after a parsed reply.
            customDialog.stopLoading();

        } catch (Exception e) {
            e.printStackTrace();
            // Offered when the reply cannot be parsed.
            showRetryDialog();
            showSnackbar("Something Went Wrong.");
            customDialog.stopLoading();
            debugMode.ourInstance.printInLog(getApplicationContext(), "UserDetail API onPost Exception ", "" + e, "Error" + result);
        }
    }

    /**
     * Shown when a lookup fails. The dialog cannot be dismissed by tapping outside or pressing
     * back, so the user must pick Retry or Cancel.
     */
    void showRetryDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.lead_title_layout, null);
            builder.setCustomTitle(dialogView);
            builder.setMessage("The Lead details could not be fetched due to either network error or due to any other unknown error.");
            // Retry reloads the newest call_queue row and repeats its lookup from the start.
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    searchInCallQueue();
                }
            });

            // Cancel starts the dashboard; this activity is not finished here.
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(Pop_UpActivity.this, DashboardActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            });
            // Blocks back and outside taps so the user has to choose one of the buttons.
            builder.setCancelable(false);
            final AlertDialog alertDialog = builder.create();
            // The buttons exist only once the dialog is shown, so their colors are set in the show
            // listener.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#0037FF"));
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#D81B60"));
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            debugMode.ourInstance.printInLog(getApplicationContext(), "showSimWarning Exception ", "" + e, "Warning");
        }

    }

    /**
     * Shows CRM lead number count in the lead fields. Each spinner position is found by looking up
     * the lead's id in the id array from start: with status_id {"4","7","9"} and a lead status of
     * "7" the status spinner goes to position 1. It also sets crm_lead_id, which UpdateCrmLead
     * sends.
     */
    private void SetCrmLeadUiData(int count) {
        // The lead on screen is the one an Update will change.
        crm_lead_id = crm_lead_id_array[count];
        editText_amount.setText(crm_amount_array[count]);
        txt_follow_up.setText(crm_follow_up_array[count]);

        // The id arrays keep the spinner order, so the index found is the spinner position.
        int index = Arrays.asList(status_id).indexOf(crm_status_array[count]);
        spinner_status.setSelection(index);

        index = Arrays.asList(priority_id).indexOf(crm_priority_array[count]);
        spinner_priority.setSelection(index);

        index = Arrays.asList(category_id).indexOf(crm_category_array[count]);
        spinner_category.setSelection(index);

        index = Arrays.asList(users_id).indexOf(crm_agent_assigned_array[count]);
        spinner_assign_to.setSelection(index);
        // Null, "", and the literal "null" all show the placeholder text.
        if (crm_comments_array[count] == null || crm_comments_array[count].equals("null") || crm_comments_array[count].equals(""))
            editText_comment.setText("* No Comments");
        else
            editText_comment.setText(crm_comments_array[count]);
    }

    //add basic lead
    private void AddBasicLead() {
        // First step of Save in server mode: adds the customer, and on success addBasicLeadTask
        // stores basic_lead_id and calls AddCrmLead. The loading dialog started here stays up
        // through that chain and is stopped by the last response or any error.
        try {
            // Not stopped on success here; addCrmLeadTask stops it.
            customDialog.startLoading();
            RequestQueue rQueue = Volley.newRequestQueue(Pop_UpActivity.this);
            String url = api_url_prefix + "api/addCustomer";
            StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    addBasicLeadTask(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    customDialog.stopLoading();
                    showSnackbar("Some Error Occurred");
                }
            }) {
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("mobile", mobile_no);
                    params.put("name", name);
                    params.put("email", email);
                    // update_if_exists is taken as-is from the queue row. It is "" when the popup
                    // was opened with an intent number.
                    params.put("update_if_exists", update_if_exists);
                    return params;
                }

                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("Authorization", "Bearer " + api_token);
                    return headers;
                }
            };
            // Same timeouts as the lookup: 90 seconds, then one retry of 180 seconds.
            sr.setRetryPolicy(new DefaultRetryPolicy(90000, 1, 1.0f));
            rQueue.add(sr);
            // The per-call queue is stopped once this request finishes.
            rQueue.addRequestFinishedListener(finished -> rQueue.stop());
        } catch (Exception e) {
            e.printStackTrace();
            showSnackbar("BL Something went wrong.");
            customDialog.stopLoading();
            debugMode.ourInstance.printInLog(getApplicationContext(), "AddBasicLead API Exception ", "" + e, "Log");
        }
    }

    /**
     * A success carries the new basic_lead_id and goes on to the CRM lead; failed or Failed shows
     * "Failed"; any other status is shown as an existing lead.
     */
    private void addBasicLeadTask(String result) {
        JSONObject jo;
        try {
            debugMode.ourInstance.printInLog(getApplicationContext(), "AddCustomer API onPost", "result " + result, "Log");
            String status = "";
            jo = new JSONObject(result);
            status = jo.getString("status");
            // Only success keeps the loading dialog up, since AddCrmLead continues the chain.
            switch (status) {
                case "success":
                    basic_lead_id = jo.getString("basic_lead_id");
                    AddCrmLead();
                    break;

                case "Unauthorized":
                case " Unauthorized ":
                    new DashboardActivity().UnauthorizeTask(getApplicationContext());
                    break;

                // Both capitalizations are treated the same.
                case "failed":
                case "Failed":
                    customDialog.stopLoading();
                    showSnackbar("Failed");
                    break;
                // Any status not matched above is reported as an already existing lead.
                default:
                    customDialog.stopLoading();
                    showSnackbar("Lead Already Exists");
                    break;
            }
        } catch (Exception e) {
            customDialog.stopLoading();
            e.printStackTrace();
            showSnackbar("BL Some Error Occurred");
            debugMode.ourInstance.printInLog(getApplicationContext(), "AddCustomer API onPost Exception ", "" + e, "Error" + result);
        }
    }

    //add basic lead for a masked number
    private void AddBasicLeadMasked() {
        // Save for a masked row: sends pre_id in place of a mobile, so the masked number shown on
        // screen is never posted. The rest of the chain matches AddBasicLead.
        try {
            customDialog.startLoading();
            RequestQueue rQueue = Volley.newRequestQueue(Pop_UpActivity.this);
            String url = api_url_prefix + "api/addCustomerMasked";
            StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    addBasicLeadTaskMasked(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    customDialog.stopLoading();
                    showSnackbar("Some Error Occurred");
                }
            }) {
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // pre_id comes from the call_queue row's pre_entry_id.
                    params.put("pre_id", pre_id);
                    params.put("name", name);
                    params.put("email", email);
                    params.put("update_if_exists", update_if_exists);
                    return params;
                }

                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("Authorization", "Bearer " + api_token);
                    return headers;
                }
            };
            sr.setRetryPolicy(new DefaultRetryPolicy(90000, 1, 1.0f));
            rQueue.add(sr);
            rQueue.addRequestFinishedListener(finished -> rQueue.stop());
        } catch (Exception e) {
            e.printStackTrace();
            showSnackbar("BL Something went wrong.");
            customDialog.stopLoading();
            debugMode.ourInstance.printInLog(getApplicationContext(), "AddBasicLead API Exception ", "" + e, "Log");
        }
    }

    /**
     * Same flow as addBasicLeadTask, but here "failed" is reported as an existing lead, and any
     * other status, including "Failed", as a general error.
     */
    private void addBasicLeadTaskMasked(String result) {
        JSONObject jo;
        try {
            debugMode.ourInstance.printInLog(getApplicationContext(), "AddCustomer API onPost", "result " + result, "Log");
            String status = "";
            jo = new JSONObject(result);
            status = jo.getString("status");
            switch (status) {
                case "success":
                    basic_lead_id = jo.getString("basic_lead_id");
                    AddCrmLead();
                    break;

                case "Unauthorized":
                case " Unauthorized ":
                    new DashboardActivity().UnauthorizeTask(getApplicationContext());
                    break;

                // Only the lowercase spelling is matched here.
                case "failed":
                    customDialog.stopLoading();
                    showSnackbar("Lead Already Exists");
                    break;
                // Any status not matched above shows a general error.
                default:
                    customDialog.stopLoading();
                    showSnackbar("Some Error Occurred");
                    break;
            }
        } catch (Exception e) {
            customDialog.stopLoading();
            e.printStackTrace();
            showSnackbar("BL Some Error Occurred");
            debugMode.ourInstance.printInLog(getApplicationContext(), "AddCustomer API onPost Exception ", "" + e, "Error" + result);
        }
    }


    //add crm lead
    private void AddCrmLead() {
        // Adds a CRM lead under basic_lead_id using the form values and the attribute payload. It
        // starts no loading dialog of its own, relying on the one from AddBasicLead or
        // UpdateBasicLead.
        try {
            RequestQueue rQueue = Volley.newRequestQueue(Pop_UpActivity.this);
            String url = api_url_prefix + "api/addLead";
            StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    addCrmLeadTask(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    customDialog.stopLoading();
                    showSnackbar("Some Error Occurred");
                }
            }) {
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("comment", comment);
                    // The same source value "2" that saveDataInDB stores as source.
                    params.put("orignRefer", "2");
                    params.put("follow_up", follow_up);
                    params.put("basic_lead_id", basic_lead_id);
                    params.put("category", category_value);
                    params.put("priority", priority_value);
                    params.put("status", status_value);
                    params.put("auto_assign_number", users_value);
                    params.put("pipeline_amount", amount);
                    // The one-element array string built in onClick.
                    params.put("crm_attribute", String.valueOf(postDataArray));
                    return params;
                }

                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("Authorization", "Bearer " + api_token);
                    return headers;
                }
            };
            sr.setRetryPolicy(new DefaultRetryPolicy(90000, 1, 1.0f));
            rQueue.add(sr);
            rQueue.addRequestFinishedListener(finished -> rQueue.stop());
        } catch (Exception e) {
            showSnackbar("CL Something went wrong.");
            e.printStackTrace();
            customDialog.stopLoading();
            debugMode.ourInstance.printInLog(getApplicationContext(), "AddCrmLead API Exception ", "" + e, "Log");
        }
    }

    /**
     * Stops the loading dialog for every parsed reply. On success the current row is removed and
     * the next queued row is loaded; any unmatched status reports that the lead detail already
     * exists.
     */
    private void addCrmLeadTask(String result) {
        JSONObject jo;
        try {
            debugMode.ourInstance.printInLog(getApplicationContext(), "AddLead API onPost", "result " + result, "Log");
            String status = "";
            jo = new JSONObject(result);
            status = jo.getString("status");
            // Ends the dialog started by AddBasicLead or UpdateBasicLead, since this is the end of
            // both chains.
            customDialog.stopLoading();
            switch (status) {
                case "success":
                    // Holds the new lead's id until the next row's clearForm resets it.
                    crm_lead_id = jo.getString("id");
                    // Removed before the search so the search does not load the same row again.
                    deleteFromCallQueue();
                    searchInCallQueue();

                    break;

                case "Unauthorized":
                case " Unauthorized ":
                    new DashboardActivity().UnauthorizeTask(getApplicationContext());
                    break;

                // The row stays, so the user can change the form and save again.
                default:
                    showSnackbar("Lead Detail Already Exists.");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            customDialog.stopLoading();
            showSnackbar("Some Error Occurred");
            debugMode.ourInstance.printInLog(getApplicationContext(), "AddLead API onPost Exception ", "" + e, "Error" + result);
        }
    }

    //update basic lead
    private void UpdateBasicLead() {
        // First step of Update in server mode: posts the edited name, email and mobile for
        // basic_lead_id. updateBasicLeadTask then updates the CRM lead shown or adds a new one.
        try {
            customDialog.startLoading();
            RequestQueue rQueue = Volley.newRequestQueue(Pop_UpActivity.this);
            String url = api_url_prefix + "api/updateCustomer";
            StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    updateBasicLeadTask(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    customDialog.stopLoading();
                    showSnackbar("Some Error Occurred");
                }
            }) {
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // The text field's value, which for masked autodialer rows is the placeholder;
                    // this method runs only when not in autodialer mode.
                    params.put("mobile", mobile_no);
                    params.put("name", name);
                    params.put("email", email);
                    // Set by the lookup that switched the form to Update.
                    params.put("basic_lead_id", basic_lead_id);
                    return params;
                }

                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("Authorization", "Bearer " + api_token);
                    return headers;
                }
            };
            sr.setRetryPolicy(new DefaultRetryPolicy(90000, 1, 1.0f));
            rQueue.add(sr);
            rQueue.addRequestFinishedListener(finished -> rQueue.stop());
        } catch (Exception e) {
            e.printStackTrace();
            customDialog.stopLoading();
            debugMode.ourInstance.printInLog(getApplicationContext(), "UpdateBasicLead API Exception ", "" + e, "Log");
        }
    }

    /**
     * With a success and a CRM lead on screen the lead is updated. Any other non-failure status,
     * including a success for a contact with no CRM lead and so a blank crm_lead_id, adds a new
     * CRM lead instead. Example: a contact found with zero CRM leads, once updated, gets its first
     * lead through AddCrmLead.
     */
    private void updateBasicLeadTask(String result) {
        JSONObject jo;
        try {
            debugMode.ourInstance.printInLog(getApplicationContext(), "UpdateCustomer API onPost", "result " + result, "Log");
            String status = "";
            jo = new JSONObject(result);
            status = jo.getString("status");
            // crm_lead_id is blank when no CRM lead was loaded for this contact.
            if (status.equals("success") && !crm_lead_id.equals("")) {
                // Update Crm Lead
                UpdateCrmLead();
            } else if (status.equals("Unauthorized") || status.equals(" Unauthorized ")) {
                new DashboardActivity().UnauthorizeTask(getApplicationContext());
            } else if (status.equals("failed") || status.equals("Failed")) {
                customDialog.stopLoading();
                showSnackbar("Failed");
            } else {
                // The dialog stays up, since AddCrmLead's reply ends the chain.
                AddCrmLead();  // Add crm lead
            }
        } catch (Exception e) {
            customDialog.stopLoading();
            e.printStackTrace();
            showSnackbar("Some Error Occurred");
            debugMode.ourInstance.printInLog(getApplicationContext(), "UpdateCustomer API onPost Exception ", "" + e, "Error" + result);
        }
    }

    //update crm lead
    private void UpdateCrmLead() {
        // Updates the CRM lead picked with Next and Back, using the same fields as AddCrmLead plus
        // crm_lead_id.
        try {
            RequestQueue rQueue = Volley.newRequestQueue(Pop_UpActivity.this);
            String url = api_url_prefix + "api/updateLead";
            StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    updateCrmLeadTask(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    customDialog.stopLoading();
                    showSnackbar("Some Error Occurred");
                }
            }) {
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("comment", comment);
                    params.put("follow_up", follow_up);
                    params.put("basic_lead_id", basic_lead_id);
                    // The id of the lead on screen, set by SetCrmLeadUiData.
                    params.put("crm_lead_id", crm_lead_id);
                    params.put("category", category_value);
                    params.put("priority", priority_value);
                    params.put("status", status_value);
                    params.put("auto_assign_number", users_value);
                    params.put("pipeline_amount", amount);
                    params.put("crm_attribute", String.valueOf(postDataArray));
                    return params;
                }

                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("Authorization", "Bearer " + api_token);
                    return headers;
                }
            };
            sr.setRetryPolicy(new DefaultRetryPolicy(90000, 1, 1.0f));
            rQueue.add(sr);
            rQueue.addRequestFinishedListener(finished -> rQueue.stop());
        } catch (Exception e) {
            e.printStackTrace();
            customDialog.stopLoading();
            debugMode.ourInstance.printInLog(getApplicationContext(), "UpdateCrmLead API Exception ", "" + e, "Log");
        }
    }

    /**
     * On success the current row is removed and the next one loaded; Unauthorized goes to the
     * dashboard handler. Any other status only stops the dialog and leaves the row for another
     * try.
     */
    private void updateCrmLeadTask(String result) {
        JSONObject jo;
        try {
            debugMode.ourInstance.printInLog(getApplicationContext(), "UpdateLead API onPost", "result " + result, "Log");
            String status = "";
            jo = new JSONObject(result);
            status = jo.getString("status");
            customDialog.stopLoading();
            // The same order as addCrmLeadTask: delete the row, then search.
            if (status.equals("success")) {
                deleteFromCallQueue();
                searchInCallQueue();

            } else if (status.equals("Unauthorized") || status.equals(" Unauthorized ")) {
                // Both spellings are handled the same way.
                new DashboardActivity().UnauthorizeTask(getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            customDialog.stopLoading();
            showSnackbar("Some Error Occurred");
            debugMode.ourInstance.printInLog(getApplicationContext(), "UpdateLead API onPost Exception ", "" + e, "Error" + result);
        }
    }

    /**
     * Shows a message at the bottom of the activity's root layout in the app's primary colors.
     */
    public void showSnackbar(String error_message) {
        Snackbar snackbar = Snackbar.make(pop_up_activity_layout, "" + error_message, Snackbar.LENGTH_LONG);
        // 5000 ms replaces the length given to make.
        snackbar.setDuration(5000);

        snackbar.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
        snackbar.setBackgroundTint(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));

        snackbar.show();
    }
}
