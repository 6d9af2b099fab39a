/*
 * Builds a bulk voice-call campaign screen and sends the campaign to a server. onCreateView wires
 * the views, loads the clip id and name arrays through getVoiceClip and fills the spinner from
 * them. Picking a file runs openGalleryAudio, then onActivityResult, then getPath, which fills
 * audioDetails, audioBase64 and audioName; the upload button then runs UploadVoice and
 * UploadVoiceTask. The submit button runs SubmitCampaign and VoiceApiTask. voice_clip_value is
 * shared: the spinner writes it, a successful upload overwrites it, and each submit sends whatever
 * it holds at that moment.
 */
package com.calmeren.trooptracker_autodialer.Services;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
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
import androidx.appcompat.widget.AppCompatCheckBox;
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
import com.calmeren.trooptracker_autodialer.api.AutoSync;
import com.calmeren.trooptracker_autodialer.database.CloudDatabase;
import com.calmeren.trooptracker_autodialer.model.CustomDialog;
import com.calmeren.trooptracker_autodialer.model.debugMode;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BulkVoiceServiceFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    View view;
    EditText voice_campaign_name, voice_campaign_numbers;
    TextView voice_scheduled_time;
    /**
     * scheduled_time holds the picked schedule text at submit time. time is the moment the view
     * was created, used as the earliest date allowed. audioBase64 and audioName belong to the last
     * file getPath read fully.
     */
    String scheduled_time, time, audioBase64, audioName;
    RadioButton radio_select, radiobutton_file_type;
    /**
     * Parallel arrays from getVoiceClip: the spinner shows voice_clip_name, and the same position
     * in voice_clip_id gives the id that is sent.
     */
    String[] voice_clip_id, voice_clip_name;
    Button voice_submit, voice_upload_btn;
    CloudDatabase cloudDatabase;
    CustomDialog customDialog;
    SimpleDateFormat dateFormat;
    Spinner spinner_voice_clip;
    /**
     * Clip id sent as voice_file_id. It is set by a spinner selection or by the id a successful
     * upload returns, whichever happened last.
     */
    String voice_clip_value;
    TextView file_chooser, name, size, duration;
    /**
     * Holds exactly four entries after a full read, in order: path, file name, duration in
     * seconds, size in KB. It is empty after a failed read.
     */
    ArrayList<String> audioDetails = new ArrayList<String>();
    /**
     * Request code passed to startActivityForResult and checked in onActivityResult, so only the
     * audio chooser's result is handled.
     */
    private static final int SELECT_AUDIO = 2;
    RadioGroup radioGroup;
    LinearLayout upload_file_layout, select_file_layout, audio_details_layout;
    /**
     * transactional and answered are "0" or "1" strings kept in step with the two checkboxes.
     * onClick turns them into credit_type_id.
     */
    String campaign_name, campaign_numbers, credit_type_id = "0", transactional = "0", answered = "0", time_format;
    AppCompatCheckBox checkBox_voice_transactional, checkBox_voice_answered;
    /**
     * Length of the numbers text just after the last comma the watcher added. It is 0 while no
     * comma has been added yet.
     */
    int limit = 0;
    /**
     * Map returned by cloudDatabase.get_data, keyed by "voice_clip_id" and "voice_clip_name".
     */
    HashMap<String, String[]> pickerLists;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_bulk_voice_service, container, false);
        getActivity().setTitle("Bulk Voice Service");
        // Records this fragment's name under "currentFragmentName" so that other code reading the
        // "CurrentFragment" preferences can tell which screen is open. commit writes it
        // synchronously.
        SharedPreferences sp = getContext().getSharedPreferences("CurrentFragment", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEdit = sp.edit();
        spEdit.putString("currentFragmentName", "BulkVoiceServiceFragment");
        spEdit.commit();
        cloudDatabase = new CloudDatabase(getContext());
        // Must run before the adapter is built further down, because the adapter takes
        // voice_clip_name, which this call fills.
        getVoiceClip();
        customDialog = new CustomDialog(getActivity());
        Calendar.getInstance();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Snapshot of the moment the view was created, in the same pattern that date() parses. It
        // is the lower bound a picked date is compared against.
        time = dateFormat.format(Calendar.getInstance().getTime());

        voice_campaign_name = view.findViewById(R.id.bulkvoice_campaign_name);
        voice_scheduled_time = view.findViewById(R.id.bulkvoice_scheduledtime);
        voice_campaign_numbers = view.findViewById(R.id.bulkvoice_numbers);
        checkBox_voice_answered = view.findViewById(R.id.campaign_type_answered);
        checkBox_voice_transactional = view.findViewById(R.id.campaign_type_transactional);
        spinner_voice_clip = view.findViewById(R.id.spinner_voice_clip);
        voice_submit = view.findViewById(R.id.bulkvoice_submit);
        voice_upload_btn = view.findViewById(R.id.bulkvoice_upload);
        name = view.findViewById(R.id.title);
        size = view.findViewById(R.id.size);
        duration = view.findViewById(R.id.duration);
        file_chooser = view.findViewById(R.id.file_chooser);
        radioGroup = view.findViewById(R.id.voice_clip_radio_group);
        radio_select = view.findViewById(R.id.radio_select);
        upload_file_layout = view.findViewById(R.id.upload_voice_clip_layout);
        select_file_layout = view.findViewById(R.id.select_voice_clip_layout);
        audio_details_layout = view.findViewById(R.id.audio_details_layout);
        // Called before the checked-change listener is attached, so clearing the group here does
        // not fire that listener.
        radioGroup.clearCheck();

        voice_campaign_numbers.setMovementMethod(new ScrollingMovementMethod());
        voice_campaign_numbers.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Append a comma after every 10 typed digits to separate numbers
                if ((voice_campaign_numbers.getText().length() - limit) == 10) {
                    voice_campaign_numbers.append(",");
                    limit = voice_campaign_numbers.getText().length();
                }
                // Deleting back below ten characters resets the count, so the first number again
                // needs only ten digits before a comma is added.
                if (voice_campaign_numbers.getText().length() < 10) {
                    limit = 0;
                }
            }
        });

        voice_submit.setOnClickListener(this);
        voice_upload_btn.setOnClickListener(this);
        file_chooser.setOnClickListener(this);
        radio_select.setOnClickListener(this);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The radio button's label text, not its id, decides which layout is shown. Any
                // other label shows the select layout and hides both upload views.
                radiobutton_file_type = group.findViewById(checkedId);
                if (checkedId != 0) {
                    String text = (String) radiobutton_file_type.getText();
                    if (text.equals("Upload Clip")) {
                        upload_file_layout.setVisibility(View.VISIBLE);
                        select_file_layout.setVisibility(View.GONE);
                    } else if (text.equals("Select Clip")) {
                        select_file_layout.setVisibility(View.VISIBLE);
                        // The submit button is shown only here and after a successful upload. The
                        // upload path keeps it in its layout's state until UploadVoiceTask
                        // succeeds.
                        voice_submit.setVisibility(View.VISIBLE);
                        upload_file_layout.setVisibility(View.GONE);
                        audio_details_layout.setVisibility(View.GONE);
                    } else {
                        upload_file_layout.setVisibility(View.GONE);
                        select_file_layout.setVisibility(View.VISIBLE);
                        audio_details_layout.setVisibility(View.GONE);
                    }
                }
            }
        });

        spinner_voice_clip.setOnItemSelectedListener(this);
        voice_scheduled_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                date();
            }
        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, voice_clip_name);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_voice_clip.setAdapter(dataAdapter);

        checkBox_voice_transactional.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Kept as "1" or "0" strings so onClick can match them directly when choosing the
                // credit type.
                transactional = isChecked ? "1" : "0";
            }
        });

        checkBox_voice_answered.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                answered = isChecked ? "1" : "0";
            }
        });
        return view;
    }

    void getVoiceClip() {
        pickerLists = new HashMap<String, String[]>();
        pickerLists = cloudDatabase.get_data(getContext());
        voice_clip_id = pickerLists.get("voice_clip_id");
        voice_clip_name = pickerLists.get("voice_clip_name");
    }

    @Override
    public void onClick(View view) {
        try {
            // All three form values are captured on every click, whichever view was clicked. The
            // request's getParams reads these fields later, when the request is sent.
            campaign_name = voice_campaign_name.getText().toString();
            campaign_numbers = voice_campaign_numbers.getText().toString();
            scheduled_time = voice_scheduled_time.getText().toString();

            // Credit type depends on the transactional / answered combination
            if (transactional.equals("0") && answered.equals("0")) {
                // Example: only the answered box ticked gives transactional "0" and answered "1",
                // so credit_type_id is "22". Both boxes ticked give "23".
                credit_type_id = "20";
            } else if (transactional.equals("1") && answered.equals("0")) {
                credit_type_id = "21";
            } else if (transactional.equals("0") && answered.equals("1")) {
                credit_type_id = "22";
            } else if (transactional.equals("1") && answered.equals("1")) {
                credit_type_id = "23";
            }

            if (view.getId() == R.id.bulkvoice_submit) {
                // A submit needs a non-empty name and non-empty numbers. Otherwise the empty
                // fields get inline errors and no request is made. The schedule text is not
                // checked here.
                if (campaign_name.equals("") || campaign_numbers.equals("")) {
                    if (campaign_name.equals("")) {
                        voice_campaign_name.setError("Please Fill Campaign Name");
                    }
                    if (voice_clip_id.length == 0) {
                    }
                    if (campaign_numbers.equals("")) {
                        voice_campaign_numbers.setError("Please Insert Numbers");
                    }
                } else {
                    SubmitCampaign();
                }
            }

            if (view.getId() == R.id.bulkvoice_upload) {
                UploadVoice();
            }
            // The details list is emptied before the chooser opens, so a cancelled pick leaves no
            // stale file details behind.
            if (view.getId() == R.id.file_chooser) {
                audioDetails.clear();
                openGalleryAudio();
            }
        } catch (Exception e) {
            debugMode.ourInstance.printInLog(getContext(), "VoiceSubmit Exception ", String.valueOf(e), "Warning");
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        switch (adapterView.getId()) {
            case R.id.spinner_voice_clip:
                // position is the spinner index, used to read voice_clip_id. This relies on the
                // parallel ordering of the id and name arrays.
                voice_clip_value = voice_clip_id[position];
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    public void date() {
        Calendar newCalendar = Calendar.getInstance();
        int year = newCalendar.get(Calendar.YEAR);
        int month = newCalendar.get(Calendar.MONTH);
        int day = newCalendar.get(Calendar.DAY_OF_MONTH);
        // The current time of day is captured when the dialog opens and attached to whatever date
        // is picked. This makes today's date compare as not earlier than time, which was taken
        // earlier at view creation.
        time_format = new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime());
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), R.style.MyDatePickerDialogTheme, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months start at 0, so 1 is added. Month and day are then zero-padded
                // to two digits, for example month 3 becomes "03", to match the yyyy-MM-dd
                // pattern.
                monthOfYear += 1;
                String get_year = String.valueOf(year);
                String get_month = monthOfYear < 10 ? "0" + monthOfYear : String.valueOf(monthOfYear);
                String get_date = dayOfMonth < 10 ? "0" + dayOfMonth : String.valueOf(dayOfMonth);
                String userdate = get_year + "-" + get_month + "-" + get_date + " " + time_format;

                SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date selected_date = null;
                Date current_date = null;
                try {
                    selected_date = dfDate.parse(userdate);
                    current_date = dfDate.parse(time);
                    // Example: the view was created at 10:00:00 and the dialog opened at 10:05:00.
                    // Picking today gives today at 10:05:00, which is not before today at
                    // 10:00:00, so the time picker opens. Picking yesterday shows the toast
                    // instead.
                    if (selected_date.compareTo(current_date) > 0 || selected_date.compareTo(current_date) == 0) {
                        timepicker(year, get_month, get_date);
                    } else {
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

    public void timepicker(final int year, final String month, final String day) {
        Calendar mCurrentTime = Calendar.getInstance();
        int hour = mCurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mCurrentTime.get(Calendar.MINUTE);
        // The false argument shows a 12-hour clock, but onTimeSet still receives selectedHour as 0
        // to 23. No check against the current time is made here, only the date was checked.
        TimePickerDialog mTimePicker = new TimePickerDialog(getContext(), R.style.MyDatePickerDialogTheme, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // The date part comes already padded from date(). The hour and minute are joined
                // as plain integers, and this text is what onClick sends as the schedule.
                voice_scheduled_time.setText(year + "-" + month + "-" + day + " " + selectedHour + ":" + selectedMinute);

            }
        }, hour, minute, false);
        mTimePicker.show();
    }

    /**
     * Posts the Base64 clip and its file name as a form. audioBase64 and audioName come from the last
     * file read by getPath.
     */
    private void UploadVoice() {
        try {
            // The loading dialog is stopped in UploadVoiceTask on a response, in the error
            // listener, or in the catch below. Every path that started it ends it.
            customDialog.startLoading();
            SharedPreferences sp = getContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
            // The bearer token comes from "UserData" preferences. If no token is stored, the
            // header becomes just "Bearer ".
            String token = sp.getString("api_token", "");
            RequestQueue requestQueue = Volley.newRequestQueue(getContext());
            StringRequest request = new StringRequest(Request.Method.POST, "https://panel.voiceapp.example/api/upload_voice_clip", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    UploadVoiceTask(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    customDialog.stopLoading();
                    if (!isAdded()) return;
                    showSnackbar("Some Error Occurred!! Try again");
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("Authorization", "Bearer " + token);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // getParams runs when Volley builds the request body, so it sends the Base64
                    // text and name that getPath last stored.
                    params.put("voice_clip_path", audioBase64);
                    params.put("file_name", audioName);
                    return params;
                }
            };
            // 9 * 10000 gives a 90000 ms timeout, with one retry and a backoff multiplier of 1.0,
            // so the retry also waits up to 90000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(9 * 10000, 1, 1.0f));
            requestQueue.add(request);
            // Each call creates its own queue, and this listener stops that queue once its single
            // request finishes.
            requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        } catch (Exception e) {
            e.printStackTrace();
            customDialog.stopLoading();
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(), "Voice API Exception ", String.valueOf(e), "Log");
        }
    }

    private void UploadVoiceTask(String data) {
        try {
            // The dialog is stopped before the isAdded check, so it is closed even if the fragment
            // was detached while the request ran.
            customDialog.stopLoading();
            if (!isAdded()) return;
            JSONObject JSON = new JSONObject(data);
            String res = JSON.getString("status");
            // Read before status is checked, so a response without voice_clip_id raises
            // JSONException and shows "Some Error Occurred!" instead of "Failed To Upload!".
            voice_clip_value =  JSON.getString("voice_clip_id");
            if (res.equals("success")) {
                voice_submit.setVisibility(View.VISIBLE);
                upload_file_layout.setVisibility(View.GONE);
                voice_upload_btn.setVisibility(View.GONE);
                AutoSync autoSync = new AutoSync(getContext());
                // After a successful upload, syncNow runs so the stored clip lists can pick up the
                // new clip. The spinner itself is not rebuilt here.
                autoSync.syncNow(false);
                showSnackbar("Successfully Uploaded!");
            } else if (res.equals("Unauthorized") || res.equals(" Unauthorized ")) {
                new DashboardActivity().UnauthorizeTask(getContext());
            } else {
                showSnackbar("Failed To Upload!");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showSnackbar("Some Error Occurred!");
        }
    }

    /**
     * Opens a chooser for any audio content. The result comes back to onActivityResult with
     * SELECT_AUDIO as its request code.
     */
    public void openGalleryAudio() {
        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Audio "), SELECT_AUDIO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity act = getActivity();
        // A cancelled chooser returns a result other than RESULT_OK, so the previous details and
        // Base64 text are left as they were.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_AUDIO) {
                audioDetails.clear();
                System.out.println("SELECT_AUDIO");
                Uri selectedAudioUri = data.getData();
                try {
                    getPath(selectedAudioUri);
                } catch (Exception e) {
                    audioDetails.clear();
                }
                // These indexes rely on getPath having added all four entries. A pick it could not
                // read (no row, no path, no duration, an unreadable file) leaves the list empty.
                if (audioDetails.isEmpty()) {
                    showSnackbar("Some Error Occurred!! Try again");
                    return;
                }
                audio_details_layout.setVisibility(View.VISIBLE);
                // Index 1 is the file name, 2 the duration in seconds and 3 the size in KB. Index
                // 0, the path, is not shown.
                name.setText(audioDetails.get(1));
                duration.setText(audioDetails.get(2) + " sec");
                size.setText(audioDetails.get(3) + " KB");
                showSnackbar("Selected File : "+audioDetails.get(1));
            }
        }
    }

    public void getPath(Uri uri) throws IOException {
        audioDetails.clear();
        String[] projection = {MediaStore.Audio.Media.DATA};
        // Asks the content resolver for the DATA column, a file-system path, and then reads the
        // file from that path rather than through the content Uri.
        Cursor cursor = getContext().getContentResolver().query(uri, projection, null, null, null);
        cursor.moveToFirst();
        // When the query finds no row, the method returns with the list empty, which
        // onActivityResult reports as an error.
        if (cursor.getCount() > 0) {
            audioDetails.clear();
            String audioPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            cursor.close();
            // The path string is wrapped in a Uri for the metadata retriever. audioUri.getPath()
            // then gives the path back for the File.
            Uri audioUri = Uri.parse(audioPath);
            audioDetails.add(String.valueOf(audioUri));
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(getContext(), audioUri);
            // The metadata duration is in milliseconds. Example: 125400 divided by 1000 as a float
            // gives 125.4 seconds.
            float durationSec = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            metaRetriever.release();
            durationSec = durationSec/1000;
            File audioFile = new File(audioUri.getPath());
            float bytes = audioFile.length();
            // The whole file is held in memory at once. Its length is cast to int to size the
            // buffer.
            byte[] audioBytes = new byte[(int) audioFile.length()];

            // Read the whole file and keep it Base64-encoded for upload
            try (FileInputStream fileInputStream = new FileInputStream(audioFile)) {
                fileInputStream.read(audioBytes);
                // With Base64.DEFAULT the encoded text contains line breaks. The result
                // is stored in audioBase64, which UploadVoice sends as a form field.
                byte[] encode = Base64.encode(audioBytes, Base64.DEFAULT);
                audioBase64 = new String((encode));
            } catch (Exception e) {
                e.printStackTrace();
                // An unreadable file is no pick: audioBase64 and audioName stay those of the last read file.
                audioDetails.clear();
                return;
            }

            // Float division by 1000. Example: 2048000 bytes gives 2048.0 KB, shown as "2048.0
            // KB".
            float kilobytes = (bytes / 1000);
            // audioName is set only after the bytes were read and encoded, so it always matches
            // the current audioBase64.
            audioName = audioFile.getName();
            audioDetails.add(audioFile.getName());
            audioDetails.add(String.valueOf(durationSec));
            audioDetails.add(String.valueOf(kilobytes));
        }
    }

    public void showSnackbar(String msg){
        // Concatenating with "" turns a null message into the text "null" instead of failing. The
        // Snackbar attaches to this fragment's root view.
        Snackbar mySnackbar = Snackbar.make(view, ""+msg, Snackbar.LENGTH_LONG);
        // 5000 ms replaces the LENGTH_LONG duration given just above.
        mySnackbar.setDuration(5000);
        mySnackbar.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        mySnackbar.setBackgroundTint(ContextCompat.getColor(getContext(), R.color.colorBlue));
        mySnackbar.show();
    }

    private void SubmitCampaign() {
        try {
            customDialog.startLoading();
            SharedPreferences sp = getContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
            String token = sp.getString("api_token", "");
            RequestQueue requestQueue = Volley.newRequestQueue(getContext());
            StringRequest request = new StringRequest(Request.Method.POST, "https://panel.voiceapp.example/api/voice_call", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    VoiceApiTask(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    customDialog.stopLoading();
                    if (!isAdded()) return;
                    showSnackbar("Some Error Occurred!! Try again");
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("Authorization", "Bearer " + token);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    // All values are read when the request is sent. voice_clip_value comes from
                    // the spinner or the last successful upload, and the other values were
                    // captured by onClick. cli is always sent empty.
                    Map<String, String> params = new HashMap<>();
                    params.put("voice_file_id", voice_clip_value);
                    params.put("cli", "");
                    params.put("campaign_name", campaign_name);
                    params.put("numbers", campaign_numbers);
                    params.put("credit_type_id", credit_type_id);
                    params.put("schedulled_at", scheduled_time);
                    return params;
                }
            };
            // Same timing as the upload: a 90000 ms timeout, one retry, no growth in backoff.
            request.setRetryPolicy(new DefaultRetryPolicy(9 * 10000, 1, 1.0f));
            requestQueue.add(request);
            requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        } catch (Exception e) {
            e.printStackTrace();
            customDialog.stopLoading();
            showSnackbar("Some Error Occurred!! Try again");
            debugMode.ourInstance.printInLog(getContext(), "Voice API Exception ", String.valueOf(e), "Log");
        }
    }

    private void VoiceApiTask(String data) {
        try {
            customDialog.stopLoading();
            if (!isAdded()) return;
            JSONObject JSON = new JSONObject(data);
            String res = JSON.getString("status");
            // msg is required in every response. If it is missing, the JSONException path runs
            // even when the status is success.
            String msg = JSON.getString("msg");
            if (res.equals("success")) {
                // Campaign_id is read only when the status is success.
                String id = JSON.getString("Campaign_id");
                showSnackbar("" + msg + "\n" + "Campaign Id : " + id);
            } else if (res.equals("Unauthorized") || res.equals(" Unauthorized ")) {
                new DashboardActivity().UnauthorizeTask(getContext());
            } else {
                showSnackbar("Campaign Failed.\n" + msg);
            }
            // The form is cleared after any parsed response, including failures and the
            // unauthorized case. A network error, handled in SubmitCampaign's error listener,
            // keeps what was typed.
            voice_scheduled_time.setText("");
            voice_campaign_numbers.setText("");
            voice_campaign_name.setText("");
        } catch (JSONException e) {
            showSnackbar("Something bad happened!");
            debugMode.ourInstance.printInLog(getContext(), "VoiceCampaignTask Exception ", String.valueOf(e), "Error");
            // A response that cannot be parsed also clears the form, the same as a parsed one.
            voice_scheduled_time.setText("");
            voice_campaign_numbers.setText("");
            voice_campaign_name.setText("");
        }
    }

}
