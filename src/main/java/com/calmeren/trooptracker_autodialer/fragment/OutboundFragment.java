/*
 * Records itself in the CurrentFragment preferences, then wires two buttons. Call checks the
 * trimmed number and passes it to call(), which builds a tel: ACTION_CALL intent. VoIP swaps
 * VoipFragment into the host's framelayout and keeps this screen on the back stack.
 */
package com.calmeren.trooptracker_autodialer.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.model.debugMode;

/**
 * Manual outbound call: dials the typed number through the phone, or opens the VoIP screen.
 */
public class OutboundFragment extends Fragment {
    View view;
    EditText et_outbound_number;
    Button btn_outbound_call, btn_outbound_voip;

    public OutboundFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_outbound, container, false);
        getActivity().setTitle("Outbound Call");
        SharedPreferences.Editor editor = getContext().getSharedPreferences("CurrentFragment", Context.MODE_PRIVATE).edit();
        editor.putString("currentFragmentName", "OutboundFragment");
        editor.commit();

        et_outbound_number = view.findViewById(R.id.et_outbound_number);
        btn_outbound_call = view.findViewById(R.id.btn_outbound_call);
        btn_outbound_voip = view.findViewById(R.id.btn_outbound_voip);

        btn_outbound_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is trimmed; an empty number sets the error and stops without
                // dialling.
                String number = et_outbound_number.getText().toString().trim();
                if (number.isEmpty()) {
                    et_outbound_number.setError("Enter a number");
                    return;
                }
                call(number);
            }
        });
        btn_outbound_voip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFragment(new VoipFragment());
            }
        });
        return view;
    }

    void call(String dial_number) {
        try {
            Intent intent = new Intent(Intent.ACTION_CALL);
            // For the number 12345 the data URI is "tel:12345".
            intent.setData(Uri.parse("tel:" + dial_number));
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // Casts the context to Activity to show the permission prompt; request code 101
                // comes back with the result to that activity. The prompt returns at once, without
                // waiting for the user.
                ActivityCompat.requestPermissions((Activity) getContext(),
                        new String[]{
                                Manifest.permission.CALL_PHONE,
                        },
                        101);
            }
            // ACTION_CALL without CALL_PHONE granted throws SecurityException, which the catch
            // block logs. After granting, the user taps Call again.
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            debugMode.ourInstance.printInLog(getContext(), "Outbound call Exception ", String.valueOf(e), "Error");
        }
    }

    public void loadFragment(Fragment fragment) {
        // Uses the fragment's own manager, so replace targets the host activity's framelayout
        // container. addToBackStack lets Back return to this fragment.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.framelayout, fragment);
        transaction.addToBackStack("DashboardActivity");
        transaction.commit();
        // commit() is asynchronous, so this log line runs before the new fragment is shown.
        debugMode.ourInstance.printInLog(getContext(), "Fragment", "Inside " + fragment, "Message");
    }
}
