/*
 * Reads the raw text resource line by line into MobileCompatibilityInfo items and binds them to a
 * vertical RecyclerView through MobileCompatibilityAdapter.
 */
package com.calmeren.trooptracker_autodialer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calmeren.trooptracker_autodialer.Adapter.MobileCompatibilityAdapter;
import com.calmeren.trooptracker_autodialer.Adapter.MobileCompatibilityInfo;
import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.model.debugMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Lists phone brands with their app and call recording compatibility, read from
 * res/raw/mobile_compatibility.txt (one "brand,app,recording" line each). Writes no
 * CurrentFragment.
 */
public class MobileCompatibilityFragment extends Fragment {
    View view;
    RecyclerView rv;
    ArrayList<MobileCompatibilityInfo> arrayList;

    public MobileCompatibilityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_mobile_compatibility, container, false);
        getActivity().setTitle("Mobile Compatibility");
        rv = view.findViewById(R.id.mobile_compatibility_rv);
        // A fresh list is made on each onCreateView, so re-creating the view re-reads the file
        // without duplicating rows.
        arrayList = new ArrayList<MobileCompatibilityInfo>();

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.mobile_compatibility), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // The line "Brand, Yes, No" splits into three parts, trimmed to "Brand", "Yes" and
                // "No". split drops trailing empty strings, so "Brand,Yes," gives two parts and is
                // skipped, as are blank lines and lines with four or more parts.
                String[] parts = line.split(",");
                if (parts.length == 3) {
                    // MobileCompatibilityInfo takes the app value before the recording value.
                    arrayList.add(new MobileCompatibilityInfo(parts[0].trim(), parts[1].trim(), parts[2].trim()));
                }
            }
            // Reached only when reading finishes; after an exception, the rows read so far are
            // still shown.
            reader.close();
        } catch (Exception e) {
            debugMode.ourInstance.printInLog(getContext(), "MobileCompatibility Exception ", String.valueOf(e), "Error");
        }

        // The adapter is set even when reading failed, in which case the list is empty.
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(new MobileCompatibilityAdapter(arrayList, getContext()));
        return view;
    }
}
