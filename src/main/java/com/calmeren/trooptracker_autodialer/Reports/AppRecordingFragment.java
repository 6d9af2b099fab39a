/*
 * Builds the call-history list by reading every row of the local call-detail table, looking up a
 * contact name for each number, and wrapping each row in a callRecordingInfo in query order.
 * onCreateView does all of this synchronously: it records this screen in the "CurrentFragment"
 * preferences, fills arrayList, then shows either the empty-state layout or the RecyclerView.
 * arrayList is shared with the click listener, which maps an adapter position back to its row, so
 * the list must not be reordered after the adapter receives it. Playback hands the URL to
 * WebViewFragment through the "RecordingPath" preferences.
 */
package com.calmeren.trooptracker_autodialer.Reports;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calmeren.trooptracker_autodialer.Adapter.callRecordingAdapter;
import com.calmeren.trooptracker_autodialer.Adapter.callRecordingInfo;
import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.database.CloudDatabase;
import com.calmeren.trooptracker_autodialer.fragment.WebViewFragment;
import com.calmeren.trooptracker_autodialer.model.debugMode;

import java.util.ArrayList;

/**
 * "App Call History": lists the local app_call_details rows, newest first. The play icon of a row
 * with a recording URL opens it in WebViewFragment.
 */
public class AppRecordingFragment extends Fragment {
    View view;
    RecyclerView rv;
    LinearLayout no_record_layout;
    ArrayList<callRecordingInfo> arrayList;

    public AppRecordingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_app_recording, container, false);
        getActivity().setTitle("App Call History");
        // Stored under "currentFragmentName" so that anything reading the "CurrentFragment"
        // preferences can tell which screen is showing. commit writes it synchronously before the
        // view is returned.
        SharedPreferences.Editor editor = getContext().getSharedPreferences("CurrentFragment", Context.MODE_PRIVATE).edit();
        editor.putString("currentFragmentName", "AppRecordingFragment");
        editor.commit();

        rv = view.findViewById(R.id.app_recording_rv);
        no_record_layout = view.findViewById(R.id.app_recording_no_data);
        arrayList = new ArrayList<callRecordingInfo>();

        try {
            SQLiteDatabase db = new CloudDatabase(getContext()).getReadableDatabase();
            // The column indexes used below follow this select list: 0 type, 1 status, 2
            // call_duration, 3 contact_no, 4 created_at, 5 url. Rows that share a created_at come
            // larger id first; for example, ids 7 and 9 at the same time give 9, then 7.
            Cursor cursor = db.rawQuery("SELECT type, status, call_duration, contact_no, created_at, url FROM "
                    + CloudDatabase.Table_App_Call_Detail + " ORDER BY created_at DESC, id DESC", null);
            while (cursor.moveToNext()) {
                String number = cursor.getString(3);
                // The constructor order differs from the select list: the looked-up name goes in
                // sixth and the url from column 5 goes last. callerName runs one contacts query
                // for each row.
                arrayList.add(new callRecordingInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        number, cursor.getString(4), callerName(number), cursor.getString(5)));
            }
            cursor.close();
        } catch (Exception e) {
            debugMode.ourInstance.printInLog(getContext(), "AppRecording Exception ", String.valueOf(e), "Error");
        }

        if (arrayList.isEmpty()) {
            rv.setVisibility(View.GONE);
            no_record_layout.setVisibility(View.VISIBLE);
        } else {
            rv.setHasFixedSize(true);
            rv.setLayoutManager(new LinearLayoutManager(getContext()));
            callRecordingAdapter adapter = new callRecordingAdapter(arrayList, getContext());
            rv.setAdapter(adapter);
            adapter.setOnItemClickListener(new callRecordingAdapter.onRecylerViewItemClickListener() {
                @Override
                public void onItemClickListener(View v, int position) {
                    // The card click shares this listener; only the play icon acts.
                    if (v.getId() != R.id.recording_play || position < 0) {
                        return;
                    }
                    String url = arrayList.get(position).getRecordingUrl();
                    // An empty value or the "Not Available" text counts the same as no URL, so
                    // only a real value is saved and opened.
                    if (url == null || url.equals("") || url.equals("Not Available")) {
                        Toast.makeText(getContext(), "Recording not available", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // commit stores the URL under "recording_url" synchronously, so the value is
                    // in place before WebViewFragment is created.
                    SharedPreferences.Editor editor = getContext().getSharedPreferences("RecordingPath", Context.MODE_PRIVATE).edit();
                    editor.putString("recording_url", url);
                    editor.commit();
                    loadFragment(new WebViewFragment());
                }
            });
        }
        return view;
    }

    /**
     * The contact name saved for the number, or "Unknown" when there is none or contacts may not
     * be read.
     */
    private String callerName(String number) {
        String name = "Unknown";
        if (number == null || number.equals("")
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return name;
        }
        // PhoneLookup matches the number against saved phone numbers. Uri.encode escapes
        // characters such as "+" and spaces so the number stays a single path segment. Only the
        // first match's display name is used.
        Cursor c = getContext().getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                name = c.getString(0);
            }
            c.close();
        }
        return name;
    }

    public void loadFragment(Fragment fragment) {
        // Replaces the content of R.id.framelayout and pushes the change onto the back stack, so
        // Back returns to this list.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.framelayout, fragment);
        transaction.addToBackStack("DashboardActivity");
        transaction.commit();
        debugMode.ourInstance.printInLog(getContext(), "Fragment", "Inside " + fragment, "Message");
    }
}
