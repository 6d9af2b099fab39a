/*
 * Inflates the about layout, sets the activity title and the app name, then reads versionName for
 * this package from PackageManager.
 */
package com.calmeren.trooptracker_autodialer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.model.debugMode;

/**
 * Shows the app name and the installed version. Not restored on the next launch, so it writes no
 * CurrentFragment.
 */
public class AboutFragment extends Fragment {
    View view;
    TextView txt_about_app_name, txt_about_version;

    public AboutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_about, container, false);
        getActivity().setTitle("About");
        txt_about_app_name = view.findViewById(R.id.txt_about_app_name);
        txt_about_version = view.findViewById(R.id.txt_about_version);

        txt_about_app_name.setText(R.string.app_name);
        try {
            // getPackageInfo with flags 0 can throw NameNotFoundException; the version text then
            // keeps its layout default and the error is only logged.
            String versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            txt_about_version.setText("Version " + versionName);
        } catch (Exception e) {
            debugMode.ourInstance.printInLog(getContext(), "About version Exception ", String.valueOf(e), "Error");
        }
        return view;
    }
}
