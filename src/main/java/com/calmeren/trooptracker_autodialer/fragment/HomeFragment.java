/*
 * Shows the dashboard screen, where a user looks up a lead by mobile number, edits it or creates a
 * new one, and opens other tools. A search posts the number to the getLeadDetails endpoint.
 * userDetailTask then rebuilds the custom-attribute fields, fills in the basic lead and lets the
 * Next and Back links page through its CRM leads. Save and Update check the form and gather the
 * custom-attribute values into postDataArray. Each then chains two requests: one for the basic
 * lead, then one for the CRM lead, which needs the basic lead id. Fragment fields carry state
 * across these steps, so start must run before the spinners get adapters, and createCustomUi must
 * run before a click reads the dynamic fields.
 */
package com.calmeren.trooptracker_autodialer.fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.Reports.AppRecordingFragment;
import com.calmeren.trooptracker_autodialer.Services.BulkSmsServiceFragment;
import com.calmeren.trooptracker_autodialer.Services.BulkVoiceServiceFragment;
import com.calmeren.trooptracker_autodialer.activity.DashboardActivity;
import com.calmeren.trooptracker_autodialer.activity.Pop_UpActivity;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the touch listener for the follow-up text, the item listener for all four
 * spinners, and the click listener for the buttons, pager links and tool icons. onClick and
 * onItemSelected therefore branch on the view id rather than on the listener object.
 */
public class HomeFragment extends Fragment implements View.OnTouchListener, AdapterView.OnItemSelectedListener, View.OnClickListener{
    View view;
    /**
     * The *_value strings hold the ids picked in the four spinners and stay "" until
     * onItemSelected sets them. name, email, mobile_no, amount, comment and follow_up are copies
     * of the form taken at the start of onClick. The request getParams methods read these fields
     * when Volley builds the body, so they must be set before a request is queued.
     */
    String email = "",status_value="",category_value = "",priority_value="",users_value="",amount,api_token,api_url_prefix,crm_attributes,custom_attr_name,custom_attr_type,custom_attr_value,custom_attr_id,custom_attr_value_name,custom_attr_value_data,btn_value,follow_up,basic_lead_id,agent_assigned,user_id,pop_up_status = "",cmd,search_number,comment,name,mobile_no,date,time,time_format,crm_type;
    EditText editText_name, editText_email,editText_mobile,editText_amount,editText_comment,editText_addComment,editText_user_comment;
    Button btn_save,btn_update,btn_cancel;
    Spinner spinner_status, spinner_priority, spinner_category,spinner_assign_to;
    /**
     * Each *_name array and its *_id array are parallel: a spinner position picks the name for
     * display and the id at the same index for sending. The crm_*_array arrays hold one slot per
     * CRM lead returned by a lookup, indexed by count.
     */
    String[] status_name,status_id,priority_name,priority_id,category_name,category_id, users_name,users_id,crm_amount_array,crm_status_array,crm_priority_array,crm_follow_up_array,crm_agent_assigned_array,crm_category_array,crm_comments_array,agent_assigned_array,category_array,status_array,priority_array;
    /**
     * Null means the last lookup returned no CRM leads (or none has run yet). updateBasicLeadTask
     * uses this to choose between updating the shown CRM lead and adding a new one.
     */
    String crm_lead_id_array[],crm_lead_id = "";
    ImageView voice_img,sms_img,outbound_call_img,app_rec_img,add_new_lead_img;
    /**
     * These four lists hold the views createCustomUi builds for the custom attributes, one list
     * per field kind. onClick walks them and keys each value by the view's numeric id, which is
     * the attribute id from crm_attributes.
     */
    ArrayList<TextView> arrayListTextViews;
    ArrayList<CheckBox> arrayListCheckBox;
    ArrayList<Spinner> arrayListSpinner;
    ArrayList<EditText> arrayListEditTexts;
    SharedPreferences sharedPreference;
    CustomDialog customDialog;
    TextView txt_back,txt_next,txt_view, txt_follow_up, txt_pop_up_count,txt_lead_details,txt_comment_section,txt_custom_attribute;
    /**
     * Map filled by CloudDatabase.get_data, keyed by strings such as "status_id" and
     * "status_name". start unpacks it into the parallel arrays.
     */
    HashMap<String,String[]> pickerLists;
    LinearLayout layout_popup,custom_attribute_layout,linearLayout,optionsLayout,lead_details_layout,comment_section_layout;
    CloudDatabase cloudDatabase;
    JSONArray jsonArrayCustomAttribute,postDataArray;
    /**
     * Maps each select option's display name to the value sent to the server. One map serves every
     * select attribute, so an option name that appears in two attributes maps to whichever value
     * was put last.
     */
    HashMap<String, String> custom_attr_value_hash_map;
    /**
     * crmLeadCount is the number of CRM leads the server reported for the searched number. count
     * is the index of the CRM lead on screen; UpdateCrmLead also reads it to pick which CRM lead
     * id to send.
     */
    int crmLeadCount,count=0;
    SimpleDateFormat dateFormat;
    JSONObject postDataParams;
    SearchView searchView;
    ImageView autodialer_img,whatsapp_img;
    /**
     * Each flag records whether its collapsible section is expanded. All three start false, so the
     * first tap on a header makes its layout visible and swaps in the contract icon.
     */
    boolean lead_details = false, comment_section = false, custom_attr_section = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the screen and wires every listener. Order matters here: cloudDatabase must exist
     * before start and PopupCount query it, and start must fill the name arrays before the spinner
     * adapters near the end are built from them.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, container, false);
        getActivity().setTitle("Dashboard");
        // Saves "HomeFragment" as the current fragment name in the CurrentFragment preferences,
        // keeping a reference to that file in sharedPreference. commit writes synchronously before
        // the rest of the setup continues.
        SharedPreferences.Editor editor = (sharedPreference = getContext().getSharedPreferences("CurrentFragment", Context.MODE_PRIVATE)).edit();
        editor.putString("currentFragmentName", "HomeFragment");
        editor.commit();

        // The same CloudDatabase instance supplies the picker lists in start and the pending-popup
        // count in PopupCount.
        cloudDatabase = new CloudDatabase(getContext());
        customDialog = new CustomDialog(getActivity());

        editText_name = view.findViewById(R.id.editText_name);
        linearLayout = view.findViewById(R.id.pop_up_main);
        layout_popup = view.findViewById(R.id.layout_pop_up);
        optionsLayout = view.findViewById(R.id.options);
        editText_email = view.findViewById(R.id.editText_email);
        editText_mobile = view.findViewById(R.id.editText_mobile);
        editText_amount = view.findViewById(R.id.editText_amount);
        editText_comment = view.findViewById(R.id.editText_comment);
        editText_user_comment = view.findViewById(R.id.editText_user_comment);
        editText_addComment = view.findViewById(R.id.editText_add_comment);
        add_new_lead_img = view.findViewById(R.id.add_new_lead_img);
        txt_follow_up = view.findViewById(R.id.txt_follow_up);
        txt_pop_up_count = view.findViewById(R.id.home_pop_up_count);
        txt_view = view.findViewById(R.id.txt_view);
        txt_back = view.findViewById(R.id.txt_back);
        txt_next = view.findViewById(R.id.txt_next);
        txt_view.setOnClickListener(this);
        txt_next.setOnClickListener(this);
        txt_back.setOnClickListener(this);

        // Tapping the follow-up text opens the date picker and then the time picker. Together they
        // write the chosen moment back into this same TextView.
        txt_follow_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                date(txt_follow_up);
            }
        });

        // The touch listener hands the event back to the view itself, so the click listener above
        // still fires; it then hides the soft keyboard.
        txt_follow_up.setOnTouchListener(this);

        voice_img = view.findViewById(R.id.voice_img);
        sms_img = view.findViewById(R.id.sms_img);
        outbound_call_img = view.findViewById(R.id.outbound_call_img);
        app_rec_img = view.findViewById(R.id.app_rec_img);
        whatsapp_img= view.findViewById(R.id.whatsapp_img);
        autodialer_img = view.findViewById(R.id.autodialer_img);

        // A scrolling movement method lets long stored comments scroll inside these fixed-size
        // boxes instead of being cut off.
        editText_comment.setMovementMethod(new ScrollingMovementMethod());
        editText_user_comment.setMovementMethod(new ScrollingMovementMethod());

        spinner_status = view.findViewById(R.id.spinner_status);
        spinner_priority = view.findViewById(R.id.spinner_priority);
        spinner_category = view.findViewById(R.id.spinner_category);
        spinner_assign_to = view.findViewById(R.id.spinner_assign_to);
        custom_attribute_layout = view.findViewById(R.id.custom_attribute_layout);

        txt_lead_details = view.findViewById(R.id.txt_lead_details);
        lead_details_layout = view.findViewById(R.id.lead_details_layout);

        comment_section_layout = view.findViewById(R.id.comment_section_layout);
        txt_comment_section = view.findViewById(R.id.txt_comment_section);

        txt_custom_attribute = view.findViewById(R.id.txt_custom_attribute);

        spinner_status.setOnItemSelectedListener(this);
        spinner_priority.setOnItemSelectedListener(this);
        spinner_category.setOnItemSelectedListener(this);
        spinner_assign_to.setOnItemSelectedListener(this);
        // btn_value is set to "save" or "update" by the matching button click and is reset to ""
        // whenever the view is rebuilt.
        btn_value = "";

        btn_save = view.findViewById(R.id.bt_save);
        btn_update = view.findViewById(R.id.bt_update);
        btn_cancel = view.findViewById(R.id.bt_cancle);
        btn_save.setOnClickListener(this);
        btn_update.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

        // Must run before the ArrayAdapters below, which are built from the name arrays this call
        // fills.
        start();

        // Each of the three section headers flips its flag, shows or hides its layout, and swaps
        // the trailing arrow icon to match.
        txt_lead_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(lead_details){
                    lead_details_layout.setVisibility(View.GONE);
                    lead_details = false;
                    txt_lead_details.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand, 0);
                }else{
                    lead_details_layout.setVisibility(View.VISIBLE);
                    lead_details = true;
                    txt_lead_details.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_contract, 0);
                }
            }
        });

        txt_comment_section.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(comment_section){
                    comment_section_layout.setVisibility(View.GONE);
                    comment_section = false;
                    txt_comment_section.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand, 0);
                }else{
                    comment_section_layout.setVisibility(View.VISIBLE);
                    comment_section = true;
                    txt_comment_section.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_contract, 0);
                }
            }
        });

        txt_custom_attribute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(custom_attr_section){
                    custom_attribute_layout.setVisibility(View.GONE);
                    custom_attr_section = false;
                    txt_custom_attribute.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand, 0);
                }else{
                    custom_attribute_layout.setVisibility(View.VISIBLE);
                    custom_attr_section = true;
                    txt_custom_attribute.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_contract, 0);
                }
            }
        });

        // Shows the pending-feedback banner only when the local call_queue table has rows.
        PopupCount();

        SharedPreferences userData = getContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
        // Reads the API token, base URL prefix, CRM type and the custom-attribute JSON. All
        // requests and createCustomUi depend on these values. Each one falls back to "" when its
        // key is missing.
        user_id = userData.getString("user_id","");
        agent_assigned = userData.getString("user_id","");
        api_token = userData.getString("api_token","");
        api_url_prefix = userData.getString("api_url_prefix","");
        crm_type = userData.getString("crm_type","");
        crm_attributes = userData.getString("crm_attribute","");

        String user_type = userData.getString("user_type","");
        // For an Agent, user_id becomes the parent account id, agent_assigned keeps the agent's
        // own id, and the bulk voice and SMS icons are hidden. A "User" instead loses the
        // autodialer icon. Any other type keeps all icons.
        if(user_type.equals("Agent")){
            user_id = userData.getString("parent_id","");
            agent_assigned = userData.getString("user_id","");
            voice_img.setVisibility(View.GONE);
            sms_img.setVisibility(View.GONE);
        }

        if(user_type.equals("User")){
            autodialer_img.setVisibility(View.GONE);
        }

        searchView = view.findViewById(R.id.searchBar);
        // The search bar is not focusable up front, so the keyboard does not open when the screen
        // appears.
        searchView.setFocusable(false);
        searchView.setQueryHint("Search By Contact Number");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // This method is called when the search is submitted
                if(query == null || query.length() == 0){
                    Toast.makeText(view.getContext(),"Please Enter Your Query !!",Toast.LENGTH_LONG).show();
                }else {
                    search_number = query;
                    GetUserDetail();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Any edit to the query hides the lead form, so details from an earlier lookup are
                // not shown beside a changed number.
                linearLayout.setVisibility(View.GONE);
                return false;
            }
        });

        // This timestamp from when the view was built is the earliest moment date() accepts. A
        // follow-up picked for today passes, because its time part is taken later than this value.
        Calendar calendar = Calendar.getInstance();
        dateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        time= dateFormat.format(calendar.getTime());

        // Each spinner shows the names from start. onItemSelected turns the chosen position back
        // into an id from the parallel id array.
        ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, status_name);
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_status.setAdapter(statusAdapter);

        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, category_name);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_category.setAdapter(categoryAdapter);

        ArrayAdapter<String> priorityAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, priority_name);
        priorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_priority.setAdapter(priorityAdapter);

        ArrayAdapter<String> usersAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, users_name);
        usersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_assign_to.setAdapter(usersAdapter);

        // Opens a blank form for a new lead. It rebuilds the custom fields, hides the tool icons,
        // shows Save instead of Update, and clears every text field and the follow-up text.
        // Spinner selections and any lead ids from an earlier lookup are not touched here.
        add_new_lead_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createCustomUi();
                optionsLayout.setVisibility(View.GONE);
                linearLayout.setVisibility(View.VISIBLE);
                btn_save.setVisibility(View.VISIBLE);
                btn_update.setVisibility(View.GONE);
                editText_name.setText("");
                editText_email.setText("");
                editText_mobile.setText("");
                editText_amount.setText("");
                editText_comment.setText("");
                editText_addComment.setText("");
                editText_user_comment.setText("");
                txt_follow_up.setText("");
            }
        });

        // All tool icons share the fragment's onClick, which picks the destination by view id.
        autodialer_img.setOnClickListener(this);
        sms_img.setOnClickListener(this);
        voice_img.setOnClickListener(this);
        outbound_call_img.setOnClickListener(this);
        app_rec_img.setOnClickListener(this);
        whatsapp_img.setOnClickListener(this);

        return view;
    }

    /**
     * Copies the eight picker arrays out of the map from CloudDatabase.get_data. The map is
     * assigned twice; only the result of get_data is kept.
     */
    void start()
    {
        pickerLists = new HashMap<>();
        pickerLists = cloudDatabase.get_data(getContext());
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
     * Counts every row of call_queue and, when the count is non-zero, shows the banner with that
     * number. With zero rows the banner keeps whatever visibility the layout gives it.
     */
    private void PopupCount()
    {
        SQLiteDatabase sqLiteDatabase = cloudDatabase.getReadableDatabase();
        Cursor cursor= sqLiteDatabase.rawQuery(" Select * from call_queue", null);
        int count = cursor.getCount();
        cursor.close();

        if(count != 0){
            layout_popup.setVisibility(View.VISIBLE);
            txt_pop_up_count.setText("Popups Pending for Feedback: "+count);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        view.onTouchEvent(event);
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return true;
        }
        return false;
    }

    /**
     * Opens a date picker preset to today for the given TextView, which is either the follow-up
     * field or a custom date field. A valid date leads to timepicker, which writes the final text.
     * time_format captures the current time of day, used only to build the comparison value below.
     */
    public void date(final TextView textView) {
        Calendar cal = Calendar.getInstance();
        final int year = cal.get(cal.YEAR);
        final int month = cal.get(cal.MONTH);
        final int day = cal.get(cal.DAY_OF_MONTH);
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        time_format= dateFormat.format(Calendar.getInstance().getTime());

        DatePickerDialog dpd = new DatePickerDialog(getContext(), R.style.MyDatePickerDialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int mYear, int mMonth, int mDay) {
                // DatePicker months are zero-based, so one is added before padding. Example: month
                // index 2 becomes 3 and is padded to "03", and day 7 becomes "07".
                mMonth++;
                String paddedMonth,paddedDay,follow_up_date;
                if (mMonth < 10){
                    paddedMonth = '0'+String.valueOf(mMonth);}
                else
                    paddedMonth = String.valueOf(mMonth);
                if (mDay < 10)
                    paddedDay = '0'+String.valueOf(mDay);
                else
                    paddedDay = String.valueOf(mDay);

                // The picked date is paired with the current time of day so that choosing today
                // compares as equal to or later than the opening time in time, not earlier.
                follow_up_date = mYear+"-"+paddedMonth+"-"+paddedDay+" "+time_format;

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date pickedDate = null;
                Date openingDate = null;
                try {
                    pickedDate = sdf.parse(follow_up_date);
                    openingDate = sdf.parse(time);
                    // The toast shows only when the picked moment is strictly before the time
                    // captured in onCreateView. An equal or later moment moves on to the time
                    // picker.
                    if(!(pickedDate.compareTo(openingDate)>0) && !(pickedDate.compareTo(openingDate)==0)){
                        Toast.makeText(getContext(),"Please Select Current or Upcoming Date", Toast.LENGTH_LONG).show();
                    }else
                        timepicker(mYear,paddedMonth,paddedDay,textView);
                } catch (ParseException e) {
                    // A parse failure is printed and logged as a warning. No picker or message
                    // follows, so the TextView keeps its old text.
                    e.printStackTrace();
                    //Custom Error Report
                    debugMode.ourInstance.printInLog(getContext(), "DatePicker Exception ",String.valueOf(e),"Warning");
                }
            }
        }, year, month, day);
        dpd.show();
    }

    /**
     * Opens a time picker preset to the current hour and minute. On confirm it writes the date
     * parts it was given plus the chosen time into the TextView.
     */
    public void timepicker(final int year,final String month,final String day,final TextView textView) {

        Calendar cal = Calendar.getInstance();
        int hour = cal.get(cal.HOUR_OF_DAY);
        int minute = cal.get(cal.MINUTE);

        TimePickerDialog tpd = new TimePickerDialog(getContext(), R.style.MyDatePickerDialogTheme, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Hour and minute are not zero-padded. Example: 9 hours and 5 minutes give a time
                // part of "9:5" after the padded date. The false passed below asks for a 12-hour
                // clock display, while onTimeSet still gets a 0 to 23 hour.
                textView.setText(year + "-" + month + "-" + day + " " + hourOfDay + ":" + minute);
            }
        }, hour, minute, false);
        tpd.show();
    }

    @Override
    public void onClick(View v) {
        try{
            comment = editText_addComment.getText().toString();
            name = editText_name.getText().toString();
            email = editText_email.getText().toString();
            amount = editText_amount.getText().toString();
            mobile_no = editText_mobile.getText().toString();
            follow_up = txt_follow_up.getText().toString();

            try {
                // postDataArray is made empty before the loops, so if the dynamic lists are null
                // (createCustomUi has not built them) or a put fails, the exception is caught here
                // and an empty array is sent as crm_attribute.
                postDataParams = new JSONObject();
                postDataArray = new JSONArray();

                for(int i=0; i< arrayListTextViews.size(); i++){
                    // Date fields send their displayed text, keyed by the attribute id used as the
                    // view id.
                    postDataParams.put(String.valueOf(arrayListTextViews.get(i).getId()),arrayListTextViews.get(i).getText().toString());
                }

                for(int i=0; i< arrayListEditTexts.size(); i++){
                    postDataParams.put(String.valueOf(arrayListEditTexts.get(i).getId()),arrayListEditTexts.get(i).getText().toString());
                }

                for(int i=0; i< arrayListCheckBox.size(); i++){
                    // A checked box sends "1" and an unchecked one sends "".
                    if(arrayListCheckBox.get(i).isChecked())
                        postDataParams.put(String.valueOf(arrayListCheckBox.get(i).getId()),"1");
                    else
                        postDataParams.put(String.valueOf(arrayListCheckBox.get(i).getId()),"");
                }

                for(int i=0; i< arrayListSpinner.size(); i++){
                    // A select sends the value mapped to its shown option name, not the name
                    // itself.
                    postDataParams.put(String.valueOf(arrayListSpinner.get(i).getId()),custom_attr_value_hash_map.get(arrayListSpinner.get(i).getSelectedItem().toString()));
                }

                // The array always holds at most one object, which carries all the
                // custom-attribute values together.
                postDataArray.put(postDataParams);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Save requires a non-empty name and a mobile number of 10, 11 or 12 characters. Email
            // is also required unless crm_type is "1". Only then is AddBasicLead called.
            if(v.getId() == R.id.bt_save)
            {
                btn_value = "save";
                // An empty follow-up becomes the current moment in "yyyy-MM-dd HH:mm" form before
                // any request reads follow_up.
                if(follow_up.equals("") || follow_up == ""){
                    Date date = Calendar.getInstance().getTime();
                    follow_up = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
                }

                if(!name.equals("") && !mobile_no.equals("") && (mobile_no.length()==10 || mobile_no.length()==11 || mobile_no.length()==12)) {

                    if (crm_type.equals("1") || !email.equals("")) {
                        AddBasicLead();
                    } else {
                        editText_email.requestFocus();
                        editText_email.setError("Enter Email");
                    }
                } else if(name.equals("")){
                    editText_name.requestFocus();
                    editText_name.setError("Enter Name");
                }
                else if(mobile_no.equals("")){
                    editText_mobile.requestFocus();
                    editText_mobile.setError("Enter Mobile Number");
                }
                else if(email.equals("")){
                    if (crm_type.equals("1")){
                    }else{
                        editText_email.requestFocus();
                        editText_email.setError("Enter Email"); }
                }
                else if(mobile_no.length()==10 || mobile_no.length()==11 || mobile_no.length()==12){}
                else{
                    editText_mobile.requestFocus();
                    editText_mobile.setError("Enter A Valid Mobile Number");
                }
            }
            // Update runs the same defaults and checks as Save but calls UpdateBasicLead, which
            // needs basic_lead_id from an earlier lookup.
            if(v.getId() == R.id.bt_update)
            {

                btn_value = "update";
                if(follow_up.equals("") || follow_up == ""){
                    Date date = Calendar.getInstance().getTime();
                    follow_up = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
                }

                if(!name.equals("") && !mobile_no.equals("") && (mobile_no.length()==10 || mobile_no.length()==11 || mobile_no.length()==12)) {

                    if (crm_type.equals("1") || !email.equals("")) {
                        UpdateBasicLead();
                    } else {
                        editText_email.requestFocus();
                        editText_email.setError("Enter Email");
                    }
                }else if(name.equals("")){
                    editText_name.requestFocus();
                    editText_name.setError("Enter Name");
                }
                else if(mobile_no.equals("")){
                    editText_mobile.requestFocus();
                    editText_mobile.setError("Enter Mobile Number");
                }
                else if(email.equals("")){
                    if (crm_type.equals("1")){
                    }else{
                        editText_email.requestFocus();
                        editText_email.setError("Enter Email"); }
                }
                else if(mobile_no.length()==10 || mobile_no.length()==11 || mobile_no.length()==12){}
                else{
                    editText_mobile.requestFocus();
                    editText_mobile.setError("Enter A Valid Mobile Number");
                }
            }
            // Cancel resets the form and spinners to their first item, stamps date with the
            // current time, marks the status "Cancel", clears the HomeFragment preferences and
            // opens DashboardActivity again.
            if(v.getId() == R.id.bt_cancle)
            {
                date = "";
                Calendar calendar = Calendar.getInstance();
                dateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                date= dateFormat.format(calendar.getTime());
                pop_up_status = "Cancel";

                cmd = "";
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

                // The whole HomeFragment preferences file is cleared, not single keys.
                // sharedPreference now points at this file instead of CurrentFragment.
                SharedPreferences.Editor editor = (sharedPreference = getContext().getSharedPreferences("HomeFragment", Context.MODE_PRIVATE)).edit();
                editor.clear();
                editor.commit();

                cmd = pop_up_status;
                startActivity(new Intent(getContext(), DashboardActivity.class));
            }
            if(v.getId() == R.id.txt_view)
            {
                startActivity(new Intent(getContext(), Pop_UpActivity.class));
            }

            // Next moves to the next CRM lead and hides itself on the last one. Example: with
            // three leads, count goes 0 to 1, then 1 to 2, and at 2, which equals 3 minus 1, Next
            // is hidden. The Back link is shown after any move forward.
            if(v.getId() == R.id.txt_next)
            {
                if(count < crmLeadCount){
                    count++;
                    txt_back.setVisibility(View.VISIBLE);
                    SetCrmLeadUiData(count);
                }
                if(count == (crmLeadCount-1)){
                    txt_next.setVisibility(View.GONE);
                }
            }
            // Back mirrors Next: it moves one lead earlier, shows Next again and hides itself on
            // reaching index 0.
            if(v.getId() == R.id.txt_back)
            {
                if(count > 0){
                    count--;
                    txt_next.setVisibility(View.VISIBLE);
                    SetCrmLeadUiData(count);
                }
                if(count == 0){
                    txt_back.setVisibility(View.GONE);
                }
            }
            // Each tool icon replaces the fragment in the activity's frame through loadFragment,
            // so Back returns here.
            if(v.getId() == R.id.voice_img){
                loadFragment(new BulkVoiceServiceFragment());
            }
            if(v.getId() == R.id.sms_img){
                loadFragment(new BulkSmsServiceFragment());
            }
            if(v.getId()== R.id.autodialer_img){
                loadFragment(new AutoDialerFragment());
            }
            if(v.getId()== R.id.app_rec_img){
                loadFragment(new AppRecordingFragment());
            }
            if(v.getId() == R.id.outbound_call_img){
                loadFragment(new OutboundFragment());
            }
            if(v.getId()== R.id.whatsapp_img){
                // getPackageInfo throws NameNotFoundException when the messaging app is not
                // installed. The catch turns that into a snackbar. Otherwise a VIEW intent opens
                // the send link with a fixed number and text.
                try {
                    getContext().getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://api.whatsapp.com/send?phone="+ "+910000000000" +"&text=" + "TroopTracker App Issue"));
                    startActivity(i);

                } catch (PackageManager.NameNotFoundException e) {
                    showSnackbar("Whatsapp not installed in your phone") ;
                    e.printStackTrace();
                }
            }


        }catch (Exception e){
            // Any exception from the handler above is printed and logged as a warning. Only its
            // cause is logged, which reads "null" when the exception has none.
            e.printStackTrace();
            //Custom Error Report
            debugMode.ourInstance.printInLog(getContext(), "Home onClick Exception ",String.valueOf(e.getCause()),"Warning");
        }
    }

    /**
     * Swaps the given fragment into R.id.framelayout and records the move on the back stack under
     * the name "DashboardActivity", so the system Back button pops back to this screen.
     */
    public void loadFragment(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.framelayout, fragment);
        transaction.addToBackStack("DashboardActivity");
        transaction.commit();
        //Custom Error Report
        debugMode.ourInstance.printInLog(getContext(), "Fragment","Inside "+fragment,"Message");
    }

    /**
     * Turns the selected position into the id at the same index of the matching id array. The
     * request bodies send that id, not the name shown.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId())
        {
            case R.id.spinner_assign_to:
                users_value = users_id[position];
                break;
            case R.id.spinner_category:
                category_value=category_id[position];
                break;
            case R.id.spinner_priority:
                priority_value = priority_id[position];
                break;
            case R.id.spinner_status:
                status_value=status_id[position];
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

    /**
     * Shows a long snackbar anchored to this fragment's root view, using the app's primary colours
     * for background and text.
     */
    public void showSnackbar(String Message)
    {
        Snackbar snackbar;
        snackbar = Snackbar.make(view,  "" + Message, Snackbar.LENGTH_LONG);
        snackbar.setTextColor(ContextCompat.getColor(getContext(),R.color.colorPrimaryDark));
        snackbar.setBackgroundTint(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        snackbar.show();
    }

    /**
     * Builds one labelled row per entry in the crm_attributes JSON array and records each input
     * view in its kind's list. Entries have name, type, value and id. The id, parsed as an int,
     * becomes the view id, and onClick later uses it as the key in postDataParams.
     */
    public void createCustomUi(){
        try {
            // With no attribute JSON nothing is rebuilt, so the lists and the layout keep whatever
            // an earlier call left, or stay null if none ran.
            if(!crm_attributes.equals("")){

                // The lists, the value map and the fields are recreated on every call, so each
                // lookup or new lead shows one fresh set of fields.
                custom_attribute_layout.removeAllViews();
                arrayListTextViews = new ArrayList<>();
                arrayListEditTexts = new ArrayList<>();
                arrayListCheckBox = new ArrayList<>();
                arrayListSpinner = new ArrayList<>();

                custom_attr_value_hash_map = new HashMap<>();

                // Parsed again on every call from the string read in onCreateView, so the fields
                // always follow the stored attribute definitions.
                jsonArrayCustomAttribute = new JSONArray(crm_attributes);
                for(int i=0;i<jsonArrayCustomAttribute.length();i++){
                    JSONObject jsonObject = jsonArrayCustomAttribute.getJSONObject(i);
                    custom_attr_name = jsonObject.optString("name");
                    custom_attr_type = jsonObject.optString("type");
                    custom_attr_value = jsonObject.optString("value");
                    custom_attr_id = jsonObject.optString("id");

                    // unknown types create no field
                    int case_value = -1;

                    switch (custom_attr_type)
                    {
                        case "text":
                            case_value = 0;
                            break;
                        case "select":
                            case_value = 1;
                            break;
                        case "date":
                            case_value = 2;
                            break;
                        case "checkbox":
                            case_value = 3;
                            break;
                    }

                    // Each case builds a horizontal row: a bold label with weight 1 and an input
                    // with weight 2, so the label takes one third of the row's width and the input
                    // two thirds.
                    switch (case_value){
                        case 0:

                            LinearLayout linearLayout_text = new LinearLayout(getContext());
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(4, 4, 4, 4);
                            linearLayout_text.setGravity(Gravity.CENTER);
                            linearLayout_text.setOrientation(LinearLayout.HORIZONTAL);
                            linearLayout_text.setLayoutParams(layoutParams);

                            LinearLayout.LayoutParams layoutParamsLabel_text = new LinearLayout.LayoutParams(0 , LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                            TextView textView = new TextView(getContext());
                            textView.setText(custom_attr_name);
                            textView.setTextSize(14);
                            textView.setTextColor(Color.parseColor("#0E0E0E"));
                            textView.setLayoutParams(layoutParamsLabel_text);
                            textView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                            linearLayout_text.addView(textView);

                            // The input row is a fixed 80 pixels high; the weight sets only its
                            // width.
                            LinearLayout.LayoutParams layoutParamsInput_text = new LinearLayout.LayoutParams(0 , 80, 2.00f);
                            EditText editText = new EditText(getContext());
                            editText.setBackgroundResource(R.drawable.edittext_effect);
                            // A non-numeric attribute id throws NumberFormatException. The outer
                            // catch prints it and stops the loop, so later attributes get no
                            // field.
                            editText.setId(Integer.parseInt(custom_attr_id));
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            editText.setLayoutParams(layoutParamsInput_text);
                            editText.setHint(custom_attr_name);
                            editText.setPadding(20,0,20,0);
                            editText.setTypeface(Typeface.SERIF);
                            editText.setTextColor(Color.parseColor("#0E0E0E"));
                            editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_custom, 0);
                            editText.setCompoundDrawablePadding(5);
                            linearLayout_text.addView(editText);
                            editText.setTextSize(14);

                            custom_attribute_layout.addView(linearLayout_text);
                            arrayListEditTexts.add(editText);
                            break;

                        case 1:

                            // For select types, "value" is itself a JSON array of option objects,
                            // each with a display name and a value.
                            JSONArray jsonArray = new JSONArray(custom_attr_value);
                            ArrayList<String> list = new ArrayList<String>() ;
                            LinearLayout linearLayout_select = new LinearLayout(getContext());
                            LinearLayout.LayoutParams layoutParams_select = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams_select.setMargins(4, 4, 4, 4);
                            linearLayout_select.setGravity(Gravity.CENTER);
                            linearLayout_select.setOrientation(LinearLayout.HORIZONTAL);
                            linearLayout_select.setLayoutParams(layoutParams_select);

                            LinearLayout.LayoutParams layoutParamsLabel_select = new LinearLayout.LayoutParams(0 , LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                            TextView textView_select = new TextView(getContext());
                            textView_select.setText(custom_attr_name);
                            textView_select.setTextSize(14);
                            textView_select.setTextColor(Color.parseColor("#0E0E0E"));
                            textView_select.setLayoutParams(layoutParamsLabel_select);
                            textView_select.setTypeface(Typeface.SERIF, Typeface.BOLD);
                            linearLayout_select.addView(textView_select);


                            for( int j=0; j<jsonArray.length(); j++ ) {
                                JSONObject optionObject = jsonArray.getJSONObject(j);
                                custom_attr_value_name = optionObject.optString("name");
                                custom_attr_value_data = optionObject.optString("value");

                                // The map entry lets onClick turn the shown option name back into
                                // its value; the list gives the spinner its display order.
                                custom_attr_value_hash_map.put(custom_attr_value_name, custom_attr_value_data);
                                list.add(custom_attr_value_name);
                            }


                            LinearLayout linearLayout_spinner = new LinearLayout(getContext());
                            LinearLayout.LayoutParams layoutParams_spinner = new LinearLayout.LayoutParams(0 , LinearLayout.LayoutParams.WRAP_CONTENT,2.00f);
                            linearLayout_spinner.setLayoutParams(layoutParams_spinner);
                            linearLayout_spinner.setBackgroundResource(R.drawable.edittext_effect);

                            LinearLayout.LayoutParams layoutParamsInput_spinner = new LinearLayout.LayoutParams(0 , 80, 2.00f);
                            Spinner spinner = new Spinner(getContext());
                            // The first option is preselected by the spinner, so a select field
                            // always sends some value unless it has no options.
                            ArrayAdapter<String> optionAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, list);
                            spinner.setAdapter(optionAdapter);
                            spinner.setId(Integer.parseInt(custom_attr_id));
                            spinner.setLayoutParams(layoutParamsInput_spinner);
                            linearLayout_spinner.addView(spinner);
                            linearLayout_select.addView(linearLayout_spinner);
                            custom_attribute_layout.addView(linearLayout_select);
                            arrayListSpinner.add(spinner);
                            break;

                        case 2:

                            LinearLayout linearLayout_date = new LinearLayout(getContext());
                            LinearLayout.LayoutParams layoutParams_date = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams_date.setMargins(4, 4, 4, 4);
                            linearLayout_date.setGravity(Gravity.CENTER);
                            linearLayout_date.setOrientation(LinearLayout.HORIZONTAL);
                            linearLayout_date.setLayoutParams(layoutParams_date);

                            LinearLayout.LayoutParams layoutParamsLabel_date = new LinearLayout.LayoutParams(0 , LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                            TextView textView_date = new TextView(getContext());
                            textView_date.setText(custom_attr_name);
                            textView_date.setTextSize(14);
                            textView_date.setTextColor(Color.parseColor("#0E0E0E"));
                            textView_date.setLayoutParams(layoutParamsLabel_date);
                            textView_date.setTypeface(Typeface.SERIF, Typeface.BOLD);
                            linearLayout_date.addView(textView_date);

                            LinearLayout.LayoutParams layoutParamsInput_date = new LinearLayout.LayoutParams(0 , 80, 2.00f);
                            // Date attributes reuse date(), so they get the same rule of no date
                            // earlier than the screen's opening time and the same "yyyy-MM-dd H:m"
                            // text.
                            final TextView datetextView = new TextView(getContext());
                            datetextView.setId(Integer.parseInt(custom_attr_id));
                            datetextView.setHint(custom_attr_name);
                            datetextView.setTextSize(14);
                            datetextView.setGravity(Gravity.CENTER_VERTICAL);
                            datetextView.setBackgroundResource(R.drawable.edittext_effect);
                            datetextView.setTextColor(Color.parseColor("#0E0E0E"));
                            datetextView.setLayoutParams(layoutParamsInput_date);
                            datetextView.setTypeface(Typeface.SERIF);
                            datetextView.setPadding(20,0,20,0);
                            datetextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_calender, 0);
                            datetextView.setCompoundDrawablePadding(5);
                            datetextView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    date(datetextView);
                                }
                            });
                            linearLayout_date.addView(datetextView);

                            custom_attribute_layout.addView(linearLayout_date);
                            arrayListTextViews.add(datetextView);
                            break;

                        case 3:

                            LinearLayout linearLayout_checkbox = new LinearLayout(getContext());
                            LinearLayout.LayoutParams layoutParams_checkbox = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams_checkbox.setMargins(4, 4, 4, 4);
                            linearLayout_checkbox.setGravity(Gravity.CENTER);
                            linearLayout_checkbox.setOrientation(LinearLayout.HORIZONTAL);
                            linearLayout_checkbox.setLayoutParams(layoutParams_checkbox);

                            LinearLayout.LayoutParams layoutParamsLabel_checkbox = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                            TextView textView_check = new TextView(getContext());
                            textView_check.setText(custom_attr_name);
                            textView_check.setTextSize(14);
                            textView_check.setTextColor(Color.parseColor("#0E0E0E"));
                            textView_check.setLayoutParams(layoutParamsLabel_checkbox);
                            textView_check.setTypeface(Typeface.SERIF, Typeface.BOLD);
                            linearLayout_checkbox.addView(textView_check);

                            LinearLayout.LayoutParams layoutParamsCheck_checkbox = new LinearLayout.LayoutParams(0 , 80, 2.00f);
                            final CheckBox checkBox = new CheckBox(getContext());
                            // Only the checked state is sent; the label text shown on the box is
                            // not.
                            checkBox.setId(Integer.parseInt(custom_attr_id));
                            checkBox.setText(custom_attr_name);
                            checkBox.setLayoutParams(layoutParamsCheck_checkbox);
                            linearLayout_checkbox.addView(checkBox);

                            custom_attribute_layout.addView(linearLayout_checkbox);
                            arrayListCheckBox.add(checkBox);
                            break;
                    }

                }


            }
        }catch (Exception e){
            // Any parse or build error is only printed, leaving the fields built before it in
            // place.
            e.printStackTrace();
        }
    }

    /**
     * Posts search_number as "mobile" to getLeadDetails with the bearer token and passes the raw
     * reply to userDetailTask. The loading dialog started here is stopped by userDetailTask or by
     * the error listener.
     */
    private void GetUserDetail(){
        try {
            customDialog.startLoading();
            // A new queue is made per call and stopped by the listener added below once its
            // request finishes.
            RequestQueue requestQueue = Volley.newRequestQueue(getContext());
            String URL = api_url_prefix + "api/getLeadDetails";
            StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String result) {
                    userDetailTask(result);
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    customDialog.stopLoading();
                    showSnackbar("Some Error Occurred");
                }
            })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("Authorization", "Bearer " + api_token);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("mobile",search_number);
                    return params;
                }
            };
            // 90000 ms initial timeout with Volley's default retry count and backoff.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    90000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(request);
            requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        } catch (Exception e) {
            e.printStackTrace();
            customDialog.stopLoading();
            debugMode.ourInstance.printInLog(getContext(), "GetUserDetail API Exception ",String.valueOf(e),"Log");
        }
    }

    /**
     * Resets the screen for a new lookup, then fills it from the reply. data holds basicLead,
     * which holds leads with id, name, email and mobile plus basic_lead_comments. data also holds
     * crm_lead_count and a crmLead array. Several levels arrive as JSON strings and are parsed
     * again.
     */
    private void userDetailTask(String result)
    {
        try {
            createCustomUi();
            optionsLayout.setVisibility(View.GONE);
            linearLayout.setVisibility(View.VISIBLE);
            // Nothing of the previous lookup is kept: its lead ids, pager and fields.
            basic_lead_id = "";
            crm_lead_id_array = null;
            crmLeadCount = 0;
            count = 0;
            txt_next.setVisibility(View.GONE);
            txt_back.setVisibility(View.GONE);
            btn_save.setVisibility(View.VISIBLE);
            btn_update.setVisibility(View.GONE);
            editText_name.setText("");
            editText_email.setText("");
            editText_mobile.setText("");
            editText_amount.setText("");
            editText_comment.setText("");
            editText_user_comment.setText("");
            editText_addComment.setText("");
            txt_follow_up.setText("");
            debugMode.ourInstance.printInLog(getContext(), "userDetailTask API onSuccess","result "+result,"Log");
            // The reply is logged in full before parsing. A JSONException anywhere outside the
            // inner try stops the loading dialog and logs the raw reply.
            JSONObject jsonObject = new JSONObject(result);
            String status = jsonObject.getString("status");
            String data;
            if(status.equals("success")){
                data = jsonObject.getString("data");

                if(!data.equals("")){
                    JSONObject dataObject = new JSONObject(data.trim());

                    // This inner try lets a reply without a basic lead still show its CRM leads.
                    // The form then stays blank with Save shown, and basic_lead_id stays "".
                    try{
                        String basicLead = dataObject.getString("basicLead");
                        JSONObject basicLeadObject = new JSONObject(basicLead.trim());
                        String leadsData = basicLeadObject.getString("leads");
                        JSONObject leads = new JSONObject(leadsData.trim());
                        basic_lead_id = leads.getString("id");
                        String name = leads.getString("name");
                        String email = leads.getString("email");
                        String phone = leads.getString("mobile");
                        editText_name.setText(name);
                        editText_email.setText(email);
                        editText_mobile.setText(phone);

                        // A found basic lead switches the form to Update mode, so Save and Update
                        // lead to different request chains.
                        btn_update.setVisibility(View.VISIBLE);
                        btn_save.setVisibility(View.GONE);

                        //FOR COMMENT
                        String comments = basicLeadObject.getString("basic_lead_comments");
                        JSONObject commentObject = new JSONObject(comments.trim());
                        String comment = commentObject.getString("comment");
                        // A JSON null read with getString comes back as the text "null", so that
                        // text and the empty string both show the no-comments placeholder.
                        if(comment.equals("null") || comment == null || comment.equals("")){
                            editText_user_comment.setText("* No Comments");
                        }else {
                            editText_user_comment.setText(comment);
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // The count comes from the server's crm_lead_count, not from the array length.
                    // Next is shown only when there is more than one lead to page to.
                    crmLeadCount = Integer.parseInt(dataObject.getString("crm_lead_count"));

                    if(crmLeadCount != 0){
                        if(crmLeadCount > 1){
                            txt_next.setVisibility(View.VISIBLE);
                        }
                        String crmLead = dataObject.getString("crmLead");
                        JSONArray jsonArray = new JSONArray(crmLead);

                        // All eight arrays are sized from crmLeadCount and filled in the same
                        // order, so index i refers to the same CRM lead in each.
                        crm_lead_id_array = new String[crmLeadCount];
                        crm_amount_array = new String[crmLeadCount];
                        crm_status_array = new String[crmLeadCount];
                        crm_priority_array = new String[crmLeadCount];
                        crm_follow_up_array = new String[crmLeadCount];
                        crm_agent_assigned_array = new String[crmLeadCount];
                        crm_category_array = new String[crmLeadCount];
                        crm_comments_array = new String[crmLeadCount];

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject crmLeadObject = jsonArray.getJSONObject(i);
                            crm_lead_id_array[i] = crmLeadObject.optString("id");
                            crm_amount_array[i] = crmLeadObject.optString("pipeline_amount");
                            crm_status_array[i] = crmLeadObject.optString("status");
                            crm_priority_array[i] = crmLeadObject.optString("priority");
                            crm_follow_up_array[i] = crmLeadObject.optString("follow_up");
                            crm_agent_assigned_array[i] = crmLeadObject.optString("agent_assigned");
                            crm_category_array[i] = crmLeadObject.optString("category");

                            //FOR COMMENT
                            String leadComments = crmLeadObject.getString("leadComments");
                            // Each CRM lead's leadComments is itself a JSON string with a comment
                            // field.
                            JSONObject leadCommentObject = new JSONObject(leadComments);
                            crm_comments_array[i] = leadCommentObject.getString("comment");
                        }
                        // The first CRM lead is shown after a lookup.
                        SetCrmLeadUiData(0);
                    }

                }

            } else if (status.equals("Unauthorized") || status.equals(" Unauthorized ")) {
                // An Unauthorized status, with or without surrounding spaces, hands off to
                // DashboardActivity's UnauthorizeTask.
                new DashboardActivity().UnauthorizeTask(getContext());
            }
            else{
                // Any status other than success or Unauthorized leaves the form blank in Save
                // mode, ready for a new lead.
                btn_save.setVisibility(View.VISIBLE);
                btn_update.setVisibility(View.GONE);
            }
            customDialog.stopLoading();

        } catch (JSONException e) {
            customDialog.stopLoading();
            e.printStackTrace();
            //Custom Error Report
            debugMode.ourInstance.printInLog(getContext(), "UserDetail onPost Exception ",String.valueOf(e),"Error"+result);
        }
    }

    /**
     * Copies CRM lead i into the amount, follow-up, spinners and comment box. Each spinner's
     * position is found by looking up the stored id in the matching id array. Example: if
     * status_id is {"4","7"} and the lead's status is "7", the status spinner moves to position 1.
     */
    private void SetCrmLeadUiData(int i){
        editText_amount.setText(crm_amount_array[i]);
        txt_follow_up.setText(crm_follow_up_array[i]);
        List<String> list_status = Arrays.asList(status_id);
        // indexOf returns -1 when the lead's id is not in the local picker list.
        int index_status = list_status.indexOf(crm_status_array[i]);
        spinner_status.setSelection(index_status);
        List<String> list_priority = Arrays.asList(priority_id);
        int index_priority = list_priority.indexOf(crm_priority_array[i]);
        spinner_priority.setSelection(index_priority);
        List<String> list_category = Arrays.asList(category_id);
        int index_category = list_category.indexOf(crm_category_array[i]);
        spinner_category.setSelection(index_category);
        List<String> list_users = Arrays.asList(users_id);
        int index_users = list_users.indexOf(crm_agent_assigned_array[i]);
        spinner_assign_to.setSelection(index_users);

        // As with the basic lead's comment, the text "null" and the empty string both show the
        // no-comments placeholder.
        if(crm_comments_array[i].equals("null") || crm_comments_array[i] == null || crm_comments_array[i].equals("")){
            editText_comment.setText("* No Comments");
        }else {
            editText_comment.setText(crm_comments_array[i]);
        }
    }

    /**
     * First step of Save: posts name, mobile and email to addCustomer. The loading dialog started
     * here stays up through AddCrmLead until the chain ends or fails.
     */
    private void AddBasicLead(){
        try {
            customDialog.startLoading();
            RequestQueue requestQueue = Volley.newRequestQueue(getContext());
            String URL = api_url_prefix + "api/addCustomer";
            StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String result) {
                    addBasicLeadTask(result);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    customDialog.stopLoading();
                    showSnackbar("Some Error Occurred");
                }
            })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("Authorization", "Bearer " + api_token);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("mobile",mobile_no);
                    params.put("name",name);
                    params.put("email",email);
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(
                    90000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(request);
            requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        } catch (Exception e) {
            e.printStackTrace();
            customDialog.stopLoading();
            debugMode.ourInstance.printInLog(getContext(), "AddBasicLead API Exception ",String.valueOf(e),"Log");
        }
    }

    /**
     * On success, stores the new basic_lead_id and goes on to AddCrmLead, which needs that id.
     * Unauthorized or any other status stops the loading dialog here and ends the chain.
     */
    private void addBasicLeadTask(String result) {

        try {
            debugMode.ourInstance.printInLog(getContext(), "AddCustomer API onSuccess","result "+result,"Log");

            JSONObject jsonObject = new JSONObject(result);
            String status = jsonObject.getString("status");
            if (status.equals("success")){
                basic_lead_id = jsonObject.getString("basic_lead_id");
                AddCrmLead();

            }
            else if (status.equals("Unauthorized") || status.equals(" Unauthorized ")) {
                customDialog.stopLoading();
                new DashboardActivity().UnauthorizeTask(getContext());
            }
            else {
                customDialog.stopLoading();
                showSnackbar("Failed");
            }
        } catch (JSONException e) {
            customDialog.stopLoading();
            e.printStackTrace(); //Custom Error Report
            debugMode.ourInstance.printInLog(getContext(), "AddCustomer API onPost Exception ",String.valueOf(e),"Error"+result);
        }
    }

    /**
     * Posts the CRM lead for basic_lead_id, using the form snapshot from onClick, the spinner ids
     * and the custom-attribute array. It starts no dialog of its own and relies on the one begun
     * by AddBasicLead or UpdateBasicLead.
     */
    private void AddCrmLead(){
        try {
            RequestQueue requestQueue = Volley.newRequestQueue(getContext());
            String URL = api_url_prefix + "api/addLead";
            StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String result) {
                    addCrmLeadTask(result);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    customDialog.stopLoading();
                    showSnackbar("Some Error Occurred");
                }
            })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("Authorization", "Bearer " + api_token);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // users_value, the id picked in the assign-to spinner, is sent under
                    // auto_assign_number.
                    params.put("comment",comment);
                    params.put("orignRefer","2");
                    params.put("follow_up",follow_up);
                    params.put("basic_lead_id",basic_lead_id);
                    params.put("category",category_value);
                    params.put("priority",priority_value);
                    params.put("status",status_value);
                    params.put("auto_assign_number",users_value);
                    params.put("pipeline_amount",amount);
                    // postDataArray goes as its JSON text, such as [{"12":"1"}] for one checked
                    // box whose attribute id is 12.
                    params.put("crm_attribute",String.valueOf(postDataArray));
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(
                    90000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(request);
            requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        } catch (Exception e) {
            e.printStackTrace();
            customDialog.stopLoading();
            debugMode.ourInstance.printInLog(getContext(), "AddCrmLead API Exception ",String.valueOf(e),"Log");
        }
    }

    /**
     * On success, clears the HomeFragment preferences and opens DashboardActivity again.
     * Unauthorized goes to UnauthorizeTask, and "failed" shows a snackbar. The dialog is stopped
     * after any of these, including other statuses.
     */
    private void addCrmLeadTask(String result) {

        try {
            debugMode.ourInstance.printInLog(getContext(), "AddCrmLead API onSuccess","result "+result,"Log");

            JSONObject jsonObject = new JSONObject(result);
            String status = jsonObject.getString("status");
            if (status.equals("success")){

                SharedPreferences.Editor editor = (sharedPreference = getContext().getSharedPreferences("HomeFragment", Context.MODE_PRIVATE)).edit();
                editor.clear();
                editor.commit();

                startActivity(new Intent(getContext(), DashboardActivity.class));
            }
            else if (status.equals("Unauthorized") || status.equals(" Unauthorized ")) {
                new DashboardActivity().UnauthorizeTask(getContext());

            } else if(status.equals("failed")) {
                showSnackbar("Failed");
            }
            customDialog.stopLoading();

        } catch (JSONException e) {
            customDialog.stopLoading();
            e.printStackTrace(); //Custom Error Report
            debugMode.ourInstance.printInLog(getContext(), "AddCrmLead API onPost Exception ",String.valueOf(e),"Error"+result);
        }
    }

    /**
     * First step of Update: posts the edited name, mobile and email with basic_lead_id from the
     * last lookup to updateCustomer. updateBasicLeadTask picks the next step.
     */
    private void UpdateBasicLead(){
        try {
            customDialog.startLoading();
            RequestQueue requestQueue = Volley.newRequestQueue(getContext());
            String URL = api_url_prefix + "api/updateCustomer";
            StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String result) {
                    updateBasicLeadTask(result);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    customDialog.stopLoading();
                    showSnackbar("Some Error Occurred");
                }
            })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("Authorization", "Bearer " + api_token);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("mobile",mobile_no);
                    params.put("name",name);
                    params.put("email",email);
                    params.put("basic_lead_id",basic_lead_id);
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(
                    90000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(request);
            requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        } catch (Exception e) {
            e.printStackTrace();
            customDialog.stopLoading();
            debugMode.ourInstance.printInLog(getContext(), "UpdateBasicLead API Exception ",String.valueOf(e),"Log");
        }
    }

    /**
     * Picks the CRM step from the reply status and whether the lookup found CRM leads. Example:
     * "success" with crm_lead_id_array null does not match this first branch, is neither
     * Unauthorized nor "failed", and so falls to AddCrmLead, which adds a first CRM lead for this
     * basic lead.
     */
    private void updateBasicLeadTask(String result) {

        try {
            debugMode.ourInstance.printInLog(getContext(), "UpdateBasicLead API onSuccess1","result "+result,"Log");

            JSONObject jsonObject = new JSONObject(result);
            String status = jsonObject.getString("status");
            if (status.equals("success") && crm_lead_id_array != null) {
                UpdateCrmLead();

            }
            else if (status.equals("Unauthorized") || status.equals(" Unauthorized ")) {
                new DashboardActivity().UnauthorizeTask(getContext());

            } else if(status.equals("failed")) {
                customDialog.stopLoading();
                showSnackbar("Failed");

            }else {
                // Reached for "success" with no CRM leads loaded and for any status not matched
                // above. Both cases add a new CRM lead.
                AddCrmLead();
            }


        } catch (JSONException e) {
            customDialog.stopLoading();
            e.printStackTrace(); //Custom Error Report
            debugMode.ourInstance.printInLog(getContext(), "UpdateBasicLead API onPost Exception ",String.valueOf(e),"Error"+result);
        }
    }

    /**
     * Updates the CRM lead now on screen. crm_lead_id_array[count] is the lead the Next and Back
     * links last showed, so paging before Update changes which lead is sent. It posts the same
     * fields as AddCrmLead, except that crm_lead_id is sent and orignRefer is not.
     */
    private void UpdateCrmLead(){
        try {

            RequestQueue requestQueue = Volley.newRequestQueue(getContext());
            String URL = api_url_prefix + "api/updateLead";
            StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String result) {
                    updateCrmLeadTask(result);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    customDialog.stopLoading();
                    showSnackbar("Some Error Occurred");
                }
            })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("Authorization", "Bearer " + api_token);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("comment",comment);
                    params.put("follow_up",follow_up);
                    params.put("basic_lead_id",basic_lead_id);
                    params.put("crm_lead_id",crm_lead_id_array[count]);
                    params.put("category",category_value);
                    params.put("priority",priority_value);
                    params.put("status",status_value);
                    params.put("auto_assign_number",users_value);
                    params.put("pipeline_amount",amount);
                    params.put("crm_attribute",String.valueOf(postDataArray));
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(
                    90000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(request);
            requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        } catch (Exception e) {
            e.printStackTrace();
            customDialog.stopLoading();
            debugMode.ourInstance.printInLog(getContext(), "UpdateCrmLead API Exception ",String.valueOf(e),"Log");
        }
    }

    /**
     * On success, clears the HomeFragment preferences and opens DashboardActivity again, and
     * Unauthorized goes to UnauthorizeTask. Any other status just stops the dialog with no
     * message.
     */
    private void updateCrmLeadTask(String result) {

        try {
            debugMode.ourInstance.printInLog(getContext(), "UpdateCrmLead API onSuccess","result "+result,"Log");

            JSONObject jsonObject = new JSONObject(result);
            String status = jsonObject.getString("status");
            if (status.equals("success")){

                SharedPreferences.Editor editor = (sharedPreference = getContext().getSharedPreferences("HomeFragment", Context.MODE_PRIVATE)).edit();
                editor.clear();
                editor.commit();

                startActivity(new Intent(getContext(), DashboardActivity.class));
            }
            else if (status.equals("Unauthorized") || status.equals(" Unauthorized ")) {
                new DashboardActivity().UnauthorizeTask(getContext());

            }
            customDialog.stopLoading();

        } catch (JSONException e) {
            customDialog.stopLoading();
            e.printStackTrace(); //Custom Error Report
            debugMode.ourInstance.printInLog(getContext(), "UpdateCrmLead API onPost Exception ",String.valueOf(e),"Error"+result);
        }
    }

}
