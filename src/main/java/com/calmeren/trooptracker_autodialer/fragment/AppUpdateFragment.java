package com.calmeren.trooptracker_autodialer.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.model.debugMode;

/**
 * Shows the installed version and opens the app's store page to update it.
 */
public class AppUpdateFragment extends Fragment {
    View view;
    TextView txt_installed_version;
    Button btn_app_update;

    public AppUpdateFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_app_update, container, false);
        getActivity().setTitle("App Update");
        SharedPreferences.Editor editor = getContext().getSharedPreferences("CurrentFragment", Context.MODE_PRIVATE).edit();
        editor.putString("currentFragmentName", "AppUpdateFragment");
        // commit() writes synchronously, so the name is stored before the view is returned.
        editor.commit();

        txt_installed_version = view.findViewById(R.id.txt_installed_version);
        btn_app_update = view.findViewById(R.id.btn_app_update);

        try {
            // On failure the label keeps its layout text and the error is only logged.
            String versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            txt_installed_version.setText("Installed version: " + versionName);
        } catch (Exception e) {
            debugMode.ourInstance.printInLog(getContext(), "AppUpdate version Exception ", String.valueOf(e), "Error");
        }

        btn_app_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName())));
                } catch (Exception e) {
                    debugMode.ourInstance.printInLog(getContext(), "AppUpdate store Exception ", String.valueOf(e), "Error");
                }
            }
        });
        return view;
    }
}
