/*
 * Runs the main signed-in screen. It has a navigation drawer whose expandable list opens fragments
 * in one frame, and an options menu for profile, logout, manual sync and debug logging. onCreate
 * hands off to UnauthorizeTask when the launching intent flags the session as rejected. Otherwise
 * it builds the menu from parallel arrays (a flat list for Agent users), restores the last
 * fragment named in CurrentFragment, starts a background service if none runs, seeds sync
 * timestamps and starts one-minute location updates. Logout and debug upload are Volley POSTs sent
 * with the stored api_token. A successful logout and an Unauthorized reply both wipe preference
 * files and local tables before leaving the screen.
 */
package com.calmeren.trooptracker_autodialer.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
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
import com.calmeren.trooptracker_autodialer.Reports.AgentIvrReportFragment;
import com.calmeren.trooptracker_autodialer.Reports.AppRecordingFragment;
import com.calmeren.trooptracker_autodialer.Reports.AutodialerReportFragment;
import com.calmeren.trooptracker_autodialer.Reports.BulkSmsReportFragment;
import com.calmeren.trooptracker_autodialer.Reports.BulkVoiceFragment;
import com.calmeren.trooptracker_autodialer.Reports.BulkWhatsappReportFragment;
import com.calmeren.trooptracker_autodialer.Reports.CtcReportFragment;
import com.calmeren.trooptracker_autodialer.Reports.IvrQueueReportFragment;
import com.calmeren.trooptracker_autodialer.Reports.IvrReportFragment;
import com.calmeren.trooptracker_autodialer.Reports.MissedCallReportFragment;
import com.calmeren.trooptracker_autodialer.Reports.ObdIvrReportFragment;
import com.calmeren.trooptracker_autodialer.Reports.OptinReportFragment;
import com.calmeren.trooptracker_autodialer.Services.BulkSmsServiceFragment;
import com.calmeren.trooptracker_autodialer.Services.BulkVoiceServiceFragment;
import com.calmeren.trooptracker_autodialer.api.AutoSync;
import com.calmeren.trooptracker_autodialer.database.CloudDatabase;
import com.calmeren.trooptracker_autodialer.fragment.AboutFragment;
import com.calmeren.trooptracker_autodialer.fragment.AppUpdateFragment;
import com.calmeren.trooptracker_autodialer.fragment.AutoDialerFragment;
import com.calmeren.trooptracker_autodialer.fragment.HomeFragment;
import com.calmeren.trooptracker_autodialer.fragment.MobileCompatibilityFragment;
import com.calmeren.trooptracker_autodialer.fragment.OutboundFragment;
import com.calmeren.trooptracker_autodialer.fragment.ProfileFragment;
import com.calmeren.trooptracker_autodialer.fragment.VoipFragment;
import com.calmeren.trooptracker_autodialer.model.CrmServices;
import com.calmeren.trooptracker_autodialer.model.CustomDialog;
import com.calmeren.trooptracker_autodialer.model.NetworkChecking;
import com.calmeren.trooptracker_autodialer.model.debugMode;
import com.calmeren.trooptracker_autodialer.service.ForegroundService;
import com.calmeren.trooptracker_autodialer.service.MessagingService;
import com.calmeren.trooptracker_autodialer.service.SimpleService;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends AppCompatActivity {

    DrawerLayout drawer;
    /**
     * Set from the launching intent's Unauthorized extra. When true, onCreate returns right after
     * UnauthorizeTask, so fields such as cloudDatabase, frameLayout, drawer and customDialog stay
     * null on that path.
     */
    boolean unauthorized;
    FrameLayout frameLayout;
    /**
     * Read from UserData in onCreate. api_url_prefix is joined directly with paths such as
     * api/logout, so it has to end with a separator. api_token goes into the Bearer header of each
     * request built here.
     */
    String user_type, api_token, api_url_prefix;
    /**
     * Scratch values for the logout and sync handlers. network_status holds the text returned by
     * NetworkChecking, and only the exact value connected lets a request go out. user_id is sent
     * as a logout parameter.
     */
    String network_status, mobile, user_id;
    CustomDialog customDialog;
    /**
     * sharedPreference is reused for the CurrentFragment file and sharedPreferences for UserData
     * during logout. Each is reassigned right before it is used.
     */
    SharedPreferences sharedPreference, sharedPreferences;
    CloudDatabase cloudDatabase;
    /**
     * Assigned at the start of each onCreate, so it refers to the most recently created dashboard,
     * including one that is about to finish on the unauthorized path.
     */
    public static DashboardActivity dashboardActivityInstance;
    /**
     * Maps a group's display text to its child titles, and the same text plus _link to the
     * matching fragment names. It is filled in onCreate before prepareMenuData reads it.
     */
    HashMap<String, String[]> childMenus = new HashMap<>();
    NetworkChecking networkChecking;

    /**
     * Groups in drawer order. The list index is the groupPosition that the group click listener
     * switches on.
     */
    List<MenuModel> headerList = new ArrayList<>();
    /**
     * Child lists keyed by the same MenuModel instances stored in headerList. Leaf groups map to
     * null, and the child click listener relies on that null.
     */
    HashMap<MenuModel, List<MenuModel>> childList = new HashMap<>();
    ExpandableListView expandableListView;

    ExpandableListAdapter expandableListAdapter;

    /**
     * menu, group and hasChildren are parallel arrays read by the same index, so they must keep
     * the same length. onCreate replaces all three for Agent users before the drawer is built.
     */
    String []menu= new String[]{"Home","Outbound Call","Services","Reports","App Call History","Check For Updates","Whatsapp Support","Mobile Compatibility"};
    boolean []group= new boolean[]{true,true,true,true,true,true,true,true};
    boolean []hasChildren= new boolean[]{false,false,true,true,false,false,false,false};
    /**
     * Service titles and their fragment names are paired by index. Moving a title in one array
     * means moving its name in the other, since onChildClick picks the fragment from the name.
     */
    String[] service= new String[]{"Bulk Voice Call Service","Bulk SMS Service"};
    String[] service_link= new String[]{"BulkVoiceServiceFragment","BulkSmsServiceFragment"};
    /**
     * Ten report titles paired by index with the ten names in report_link. Each name must also
     * appear as a case in onChildClick, or clicking that report loads nothing.
     */
    String[] report= new String[]{"Auto Dialer Report","Bulk SMS Report","Bulk Voice Call Report",
            "Bulk Whatsapp Report","Click To Call Report","IVR Report","Missed Call Report",
            "OBD IVR Report","IVR Queue Report","Optin Report"};
    String[] report_link= new String[]{"AutoDialerReportFragment","BulkSmsReportFragment","BulkVoiceFragment","BulkWhatsappReportFragment",
            "CtcReportFragment","IvrReportFragment","MissedCallReportFragment","ObdIvrReportFragment","IvrQueueReportFragment",
            "OptinReportFragment"};

    /**
     * Kept so the debug handlers can change visibility without inflating the menu again. They are
     * set in onCreateOptionsMenu, so they stay null until the menu has been created.
     */
    private MenuItem enableDebug, disableDebug, dumpDebug;
    /**
     * Null until startLocationUpdates passes its permission check.
     */
    private LocationCallback locationCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        dashboardActivityInstance = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The same toolbar is handed to the drawer toggle below, which draws the drawer button on
        // it.
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        // An "Unauthorized" extra means the session was rejected elsewhere; UnauthorizeTask clears
        // stored data, opens CheckingActivity and finishes this activity, and the rest of onCreate
        // (service, sync data, sync) is skipped.
        unauthorized = intent.getBooleanExtra("Unauthorized", false);
        if (unauthorized) {
            UnauthorizeTask(this);
            return;
        }

        debugMode.ourInstance.printInLog(getApplicationContext(), "Activity", "inside Dashboard", "Message");

        // Created after the unauthorized check, so this database is never opened on that path.
        // UnauthorizeTask opens its own from the context it is given.
        cloudDatabase = new CloudDatabase(getApplicationContext());

        // Keys must equal the group texts in menu, here Services and Reports, because
        // prepareMenuData looks children up by that text.
        childMenus.put("Services", service);
        childMenus.put("Services_link", service_link);
        childMenus.put("Reports", report);
        childMenus.put("Reports_link", report_link);

        frameLayout = findViewById(R.id.framelayout);
        customDialog = new CustomDialog(this);

        // A pending sync_request of 1 is consumed here each time the dashboard is created, before
        // the user data below is read.
        checkForSync();

        SharedPreferences preferences = getSharedPreferences("UserData", MODE_PRIVATE);
        user_type = preferences.getString("user_type", "");
        api_token = preferences.getString("api_token", "");
        api_url_prefix = preferences.getString("api_url_prefix", "");

        // Agent users get eight flat entries with no children, so childMenus is never consulted.
        // Positions 2 to 4 then mean Auto Dialer, App Call History and IVR Report, instead of
        // Services, Reports and App Call History.
        if(user_type.equals("Agent")){
            menu= new String[]{"Home","Outbound Call","Auto Dialer","App Call History",
                    "IVR Report","Check For Updates","Whatsapp Support","Mobile Compatibility"};
            group= new boolean[]{true,true,true,true,true,true,true,true};
            hasChildren= new boolean[]{false,false,false,false,false,false,false,false};
        }

        expandableListView = findViewById(R.id.expandableListView);
        // prepareMenuData has to fill headerList and childList before populateExpandableList hands
        // them to the adapter.
        prepareMenuData();
        populateExpandableList();

        drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar button with the drawer. syncState draws the button to match
        // whether the drawer is open or closed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // A stored name goes through loadFragment and so lands on the back stack, while the empty
        // default puts HomeFragment in with no back-stack entry. Only the nine names listed are
        // restored; any other stored value matches no case and leaves the frame empty.
        sharedPreference = getApplicationContext().getSharedPreferences("CurrentFragment", MODE_PRIVATE);
        String currentFragmentName = sharedPreference.getString("currentFragmentName", "");
        if (!currentFragmentName.equals("")) {
            switch (currentFragmentName) {
                case "HomeFragment":
                    loadFragment(new HomeFragment());
                    break;
                case "OutboundFragment":
                    loadFragment(new OutboundFragment());
                    break;
                case "AutoDialerFragment":
                    loadFragment(new AutoDialerFragment());
                    break;
                case "VoipFragment":
                    loadFragment(new VoipFragment());
                    break;
                case "AppRecordingFragment":
                    loadFragment(new AppRecordingFragment());
                    break;
                case "BulkSmsServiceFragment":
                    loadFragment(new BulkSmsServiceFragment());
                    break;
                case "AppUpdateFragment":
                    loadFragment(new AppUpdateFragment());
                    break;
                case "BulkVoiceServiceFragment":
                    loadFragment(new BulkVoiceServiceFragment());
                    break;
                case "ProfileFragment":
                    loadFragment(new ProfileFragment());
                    break;
            }
        } else {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.framelayout, new HomeFragment());
            fragmentTransaction.commit();
        }
        // Nothing is started when either service already runs. Otherwise Android O and later use
        // startForegroundService and earlier versions use a plain startService, the same split the
        // logout code uses to stop it.
        boolean isForegroundServiceRunning = isMyServiceRunning(ForegroundService.class);
        boolean isSimpleServiceRunning = isMyServiceRunning(SimpleService.class);
        if (!isForegroundServiceRunning && !isSimpleServiceRunning) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent serviceIntent = new Intent(this, ForegroundService.class);
                    serviceIntent.putExtra("inputExtra", "Troop Tracker Running");
                    ContextCompat.startForegroundService(this, serviceIntent);
                } else {
                    startService(new Intent(this, SimpleService.class));
                }
            } catch (Exception e) {
                e.printStackTrace();
                debugMode.ourInstance.printInLog(getApplicationContext(), "Exception ", String.valueOf(e), "Error");
            }
        }
        // Sync seeding comes first. Location updates may then register nothing if no location
        // permission is granted.
        insertInSyncData();
        startLocationUpdates();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void startLocationUpdates() {
        // Create the location request to start receiving updates
        LocationRequest mLocationRequest = new LocationRequest();
        // Both intervals are 60000 ms, so fixes arrive about once a minute, and no faster even
        // when other apps request location more often.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(60000);
        mLocationRequest.setFastestInterval(60000);

        // Create LocationSettingsRequest object using location request
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        // checkLocationSettings returns a task whose result is not used here, and updates are
        // requested after it in any case.
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        settingsClient.checkLocationSettings(locationSettingsRequest);

        // Updates register when either fine or coarse permission is granted. With neither, the
        // method returns and locationCallback stays null.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The callback runs on the looper of the calling thread, here the main thread from
        // onCreate, so geocoding in onLocationChanged also runs on the main thread. onDestroy
        // removes it.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Only the newest fix in a delivered batch is handled.
                onLocationChanged(locationResult.getLastLocation());
            }
        };
        LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(mLocationRequest, locationCallback, Looper.myLooper());
    }

    /**
     * Geocodes the fix to one address and stores both in UserData. Example: latitude 12.5 and
     * longitude 77.25 give user_location 12.5,77.25. A found address is stored as locality ,
     * country - postcode, and any part the geocoder lacks appears as the text null. With no match,
     * or when the geocoder throws, user_address is saved as an empty string.
     */
    public void onLocationChanged(Location location) {
        StringBuilder addressText = new StringBuilder();
        try {
            Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
            // getFromLocation blocks until the lookup returns, and asks for at most one result.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if ((addresses != null && addresses.size() > 0)) {
                Address fetchedAddress = addresses.get(0);
                addressText.append(fetchedAddress.getLocality()).append(" , ");
                addressText.append(fetchedAddress.getCountryName()).append(" - ");
                addressText.append(fetchedAddress.getPostalCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The coordinates are saved even when geocoding failed, so user_location always reflects
        // the latest fix.
        SharedPreferences sharedPreferences = getSharedPreferences("UserData", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("user_location", ("" + location.getLatitude() + "," + location.getLongitude()));
        editor.putString("user_address", String.valueOf(addressText));
        // commit writes synchronously, so the values are stored before the next fix is handled.
        editor.commit();
    }

    /**
     * Adds a phone-only contact in one batch through the given service's ContentResolver, so no
     * activity is needed and the app must hold WRITE_CONTACTS. Op 0 creates a raw contact with a
     * null account type and name. Ops 1 and 2 add rows that point back to it. Any failure is only
     * printed.
     */
    public static void save_contact(MessagingService messagingService, String name, String phone) {
        try {
            ArrayList<ContentProviderOperation> op_list = new ArrayList<>();
            op_list.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());

            // withValueBackReference to index 0 fills RAW_CONTACT_ID with the id produced by op 0,
            // which is why the raw contact insert has to stay first in the list.
            op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                    .build());

            // The number is stored as a mobile phone row under the same raw contact as the name.
            op_list.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                            .build());

            try {
                messagingService.getContentResolver().applyBatch(ContactsContract.AUTHORITY, op_list);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkForSync() {
        try {
            String sync_request = getApplicationContext().getSharedPreferences("SyncData", MODE_PRIVATE).getString("sync_request", "");
            // The flag is reset to 0 before syncNow runs, so one request causes at most one sync,
            // even when the sync throws.
            if (sync_request.equals("1")) {
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("SyncData", MODE_PRIVATE).edit();
                editor.putString("sync_request", "0");
                editor.commit();
                AutoSync autoSync = new AutoSync(this);
                autoSync.syncNow(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            debugMode.ourInstance.printInLog(getApplicationContext(), "checkForSync Exception ", String.valueOf(e), "Warning");
        }
    }

    public void headerOnClick(View view) {
        loadFragment(new AboutFragment());
        drawer.closeDrawer(GravityCompat.START);
    }

    /**
     * Runs a full sync only when sync_time or request_time is missing, as on first run or after
     * logout has cleared SyncData. Both keys are set to the current local time in yyyy-MM-dd
     * HH:mm:ss form before checkForSync starts, so later launches skip this step.
     */
    public void insertInSyncData() {
        try {
            Date c = Calendar.getInstance().getTime();
            // No locale is passed, so the digits follow the device's default locale.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = df.format(c);

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("SyncData", MODE_PRIVATE);
            String sync_time = sharedPreferences.getString("sync_time", "");
            String request_time = sharedPreferences.getString("request_time", "");
            if (sync_time.equals("") || request_time.equals("")) {
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("SyncData", MODE_PRIVATE).edit();
                editor.putString("sync_time", date);
                editor.putString("request_time", date);
                editor.commit();
                //sync all tables data
                AutoSync autoSync = new AutoSync(this);
                autoSync.checkForSync("0");
            }
        } catch (Exception e) {
            e.printStackTrace();
            debugMode.ourInstance.printInLog(getApplicationContext(), "Exception ", String.valueOf(e), "Warning");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // locationCallback is null when permissions were missing at start, and removal is skipped
        // then.
        if (locationCallback != null) {
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback);
        }
    }

    /**
     * The back key first closes an open drawer. Otherwise it records HomeFragment as the fragment
     * to restore, then finishes or goes back. The drawer's click listeners call this after each
     * pick; the drawer is open then, so only the close branch runs.
     */
    @Override
    public void onBackPressed() {
        try {
            drawer = findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                sharedPreference = getApplicationContext().getSharedPreferences("CurrentFragment", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreference.edit();
                // Saved before leaving, so the next onCreate restores Home rather than the screen
                // that was showing.
                editor.putString("currentFragmentName", "HomeFragment");
                editor.commit();

                // With exactly one support back-stack entry, the activity finishes rather than
                // popping back to whatever lay under that entry.
                if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                    finish();
                } else if (getFragmentManager().getBackStackEntryCount() > 1) {
                    getFragmentManager().popBackStack();
                } else {
                    super.onBackPressed();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            debugMode.ourInstance.printInLog(getApplicationContext(), "Exception ", String.valueOf(e), "Warning");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows the debug items according to the stored flag. A value of 1 shows Disable and Dump
        // and hides Enable; any other value, including an unset one, shows only Enable.
        getMenuInflater().inflate(R.menu.dashboard, menu);
        enableDebug = menu.findItem(R.id.action_enableDebug);
        disableDebug = menu.findItem(R.id.action_disableDebug);
        dumpDebug = menu.findItem(R.id.action_dumpDebug);

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
        String debugEnable = preferences.getString("debugEnable", "");
        if (debugEnable.equals("1")) {
            disableDebug.setVisible(true);
            dumpDebug.setVisible(true);
            enableDebug.setVisible(false);
        } else {
            enableDebug.setVisible(true);
            disableDebug.setVisible(false);
            dumpDebug.setVisible(false);
        }

        return true;
    }

    /**
     * Each handled item returns true once its work has started. If a step throws, the exception is
     * logged and the id falls through the remaining checks to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_profile) {
            try {
                debugMode.ourInstance.printInLog(getApplicationContext(), "if disconnect", "Profile Fragment", "Message");
                loadFragment(new ProfileFragment());
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                debugMode.ourInstance.printInLog(getApplicationContext(), "Exception ", String.valueOf(e), "Warning");
            }
        }

        // user_id has to be read before LogoutTask, because its getParams sends it. Without a
        // connection, no request is made and nothing is cleared.
        if (id == R.id.action_logout) {
            try {
                network_status = "";
                sharedPreferences = getSharedPreferences("UserData", MODE_PRIVATE);
                user_id = sharedPreferences.getString("user_id", "");
                mobile = sharedPreferences.getString("mobile", "");

                networkChecking = new NetworkChecking();
                network_status = networkChecking.internet_checking(getApplicationContext());
                // Only the exact result connected sends the logout. Any other text shows the
                // no-connection snackbar and keeps the session.
                if (network_status.equals("connected")) {
                    LogoutTask();
                } else {
                    showSnackbar("No Internet Connection!");
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                debugMode.ourInstance.printInLog(getApplicationContext(), "Exception ", String.valueOf(e), "Error");
            }
        }

        // Saves the flag first, then sets the three items to what onCreateOptionsMenu would show
        // for a flag of 1.
        if (id == R.id.action_enableDebug) {
            try {
                enableDebug();
                enableDebug.setVisible(false);
                disableDebug.setVisible(true);
                dumpDebug.setVisible(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                debugMode.ourInstance.printInLog(getApplicationContext(), "Exception ", String.valueOf(e), "Warning");
            }
        }

        // disableDebug also deletes every app_debugs row, so disabling discards any logs that were
        // not dumped.
        if (id == R.id.action_disableDebug) {
            try {
                disableDebug.setVisible(false);
                dumpDebug.setVisible(false);
                enableDebug.setVisible(true);
                disableDebug();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                debugMode.ourInstance.printInLog(getApplicationContext(), "Exception ", String.valueOf(e), "Warning");
            }
        }

        // Called with true, so the upload shows and closes the loading dialog.
        if (id == R.id.action_dumpDebug) {
            dumpDebug(true);
            return true;
        }

        if (id == R.id.action_sync) {
            try {
                network_status = "";
                networkChecking = new NetworkChecking();
                network_status = networkChecking.internet_checking(getApplicationContext());
                if (network_status.equals("connected")) {
                    AutoSync autoSync = new AutoSync(this);
                    // The manual sync passes 1, while the first-run seeding in insertInSyncData
                    // passes 0.
                    autoSync.checkForSync("1");
                    debugMode.ourInstance.printInLog(getApplicationContext(), "Manual Sync ", "hardSync", "Message");
                } else {
                    showSnackbar("No Internet Connection!");
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                debugMode.ourInstance.printInLog(getApplicationContext(), "ManualSync Exception ", String.valueOf(e), "Warning");
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns the parallel menu arrays into MenuModel groups in headerList and records each group's
     * children in childList. An exception is logged and leaves the entries built so far in place.
     * An example is a group marked as having children whose text has no childMenus entry: that
     * group is then in headerList but not in childList.
     */
    private void prepareMenuData() {
        try {
            for (int i = 0; i < menu.length; i++) {
                // Groups get an empty url. Only children carry a fragment name.
                MenuModel menuModel = new MenuModel(menu[i], group[i], hasChildren[i], "");
                headerList.add(menuModel);

                if (!menuModel.hasChildren) {
                    childList.put(menuModel, null);
                } else {
                    List<MenuModel> childModelsList = new ArrayList<>();
                    String groupName = menu[i];
                    MenuModel childModel;

                    // The children for a group are found by its display text, so a menu entry with
                    // hasChildren true must have matching "<text>" and "<text>_link" keys in
                    // childMenus. The two arrays are read by the same index and must be the same
                    // length and in the same order, for example "Services" gives two children
                    // paired with their two fragment names.
                    String[] childNames = childMenus.get(groupName);
                    String[] childLinks = childMenus.get(groupName + "_link");
                    for (int j = 0; j < childNames.length; j++) {
                        childModel = new MenuModel(childNames[j], false, false, childLinks[j]);
                        childModelsList.add(childModel);
                    }

                    // The children are stored under the same instance that was added to
                    // headerList, and both click listeners find them through that instance.
                    if (menuModel.hasChildren) {
                        debugMode.ourInstance.printInLog(getApplicationContext(), "Menu Model ", "Menu Children", "Message");
                        childList.put(menuModel, childModelsList);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            debugMode.ourInstance.printInLog(getApplicationContext(), "Exception ", String.valueOf(e), "Error");
        }
    }

    /**
     * Sets up the adapter and two click listeners. Group clicks open leaf entries by position;
     * child clicks open fragments by their stored name after a network check. Both listeners
     * return false, so ExpandableListView still expands and collapses parent groups itself.
     */
    private void populateExpandableList() {
        expandableListAdapter = new CustomExpandableListAdapter(this, headerList, childList);
        expandableListView.setAdapter(expandableListAdapter);

        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                // Groups with children only expand. The switch below covers leaf groups only.
                if (headerList.get(groupPosition).isGroup) {
                    if (!headerList.get(groupPosition).hasChildren) {
                        // Positions mean different screens in the two menus, so the switch is
                        // chosen by user type. In the non-Agent menu, positions 2 and 3 are the
                        // parent groups and have no case.
                        if (user_type.equals("Agent")) {
                            switch (groupPosition) {
                                case 0:
                                    //Home
                                    loadFragment(new HomeFragment());
                                    break;
                                case 1:
                                    //Outbound Call
                                    loadFragment(new OutboundFragment());
                                    break;
                                case 2:
                                    //Auto Dialer
                                    loadFragment(new AutoDialerFragment());
                                    break;
                                case 3:
                                    //App Call History
                                    loadFragment(new AppRecordingFragment());
                                    break;
                                case 4:
                                    //IVR Report
                                    loadFragment(new AgentIvrReportFragment());
                                    break;
                                case 5:
                                    //Check for update
                                    loadFragment(new AppUpdateFragment());
                                    break;
                                case 6:
                                    //Whatsapp Support
                                    try {
                                        // getPackageInfo throws NameNotFoundException when the
                                        // com.whatsapp package is absent. The intent is then
                                        // skipped and a snackbar is shown instead.
                                        getApplicationContext().getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
                                        String title = "TroopTracker App Issue";
                                        String smsNumber = "+15555550100";
                                        // A VIEW intent for a web link that carries the support
                                        // number and a title as query parameters.
                                        Intent sendIntent = new Intent("android.intent.action.VIEW");
                                        String url = "https://api.whatsapp.com/send?phone="+smsNumber+"&text="+title;
                                        sendIntent.setData(Uri.parse(url));
                                        startActivity(sendIntent);
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        showSnackbar("Whatsapp not installed in your phone");
                                        e.printStackTrace();
                                    }
                                    break;
                                case 7:
                                    //Mobile compatibility
                                    loadFragment(new MobileCompatibilityFragment());
                                    break;
                            }
                            // Closes the drawer: the drawer is open while its list is tapped, so
                            // onBackPressed takes its close branch.
                            onBackPressed();
                        } else {
                            switch (groupPosition) {
                                case 0:
                                    //Home
                                    loadFragment(new HomeFragment());
                                    break;
                                case 1:
                                    //Outbound Call
                                    loadFragment(new OutboundFragment());
                                    break;
                                case 4:
                                    //App Call History
                                    loadFragment(new AppRecordingFragment());
                                    break;
                                case 5:
                                    //Check for update
                                    loadFragment(new AppUpdateFragment());
                                    break;
                                case 6:
                                    //Whatsapp Support
                                    try {
                                        // Same package check and intent as in the Agent branch.
                                        getApplicationContext().getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
                                        String title = "TroopTracker App Issue";
                                        String smsNumber = "+15555550100";
                                        Intent sendIntent = new Intent("android.intent.action.VIEW");
                                        String url = "https://api.whatsapp.com/send?phone="+smsNumber+"&text="+title;
                                        sendIntent.setData(Uri.parse(url));
                                        startActivity(sendIntent);
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        showSnackbar("Whatsapp not installed in your phone");
                                        e.printStackTrace();
                                    }
                                    break;
                                case 7:
                                    //Mobile compatibility
                                    loadFragment(new MobileCompatibilityFragment());
                                    break;
                            }
                            // Closes the drawer in the same way for non-Agent users.
                            onBackPressed();
                        }
                    }
                }

                return false;
            }
        });

        // Only children of parent groups reach this listener, and each child's url names the
        // fragment to open.
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {

                // childList holds null for groups without children, so this check keeps a click on
                // a leaf group from reaching the child lookup; only groups built with children
                // from childMenus have a list here.
                if (childList.get(headerList.get(groupPosition)) != null) {
                    MenuModel model = childList.get(headerList.get(groupPosition)).get(childPosition);
                    // Children with an empty url do nothing. Every child built from childMenus has
                    // a name taken from a _link array.
                    if (model.url.length() > 0) {

                        network_status = "";
                        networkChecking = new NetworkChecking();
                        network_status = networkChecking.internet_checking(getApplicationContext());
                        // Every child screen needs a connection. Without one, the drawer stays
                        // open and a snackbar explains why.
                        if (network_status.equals("connected")) {

                            // Cases must match the strings in service_link and report_link
                            // exactly. A name with no case loads nothing, but the drawer still
                            // closes.
                            switch (model.url) {
                                case "BulkVoiceServiceFragment":
                                    //Bulk Voice Call Service
                                    loadFragment(new BulkVoiceServiceFragment());
                                    break;
                                case "BulkSmsServiceFragment":
                                    //Bulk SMS Service
                                    loadFragment(new BulkSmsServiceFragment());
                                    break;
                                case "AutoDialerReportFragment":
                                    //Auto Dialer Report
                                    loadFragment(new AutodialerReportFragment());
                                    break;
                                case "BulkSmsReportFragment":
                                    //Bulk SMS Report
                                    loadFragment(new BulkSmsReportFragment());
                                    break;
                                case "BulkVoiceFragment":
                                    //Bulk Voice Call Report
                                    loadFragment(new BulkVoiceFragment());
                                    break;
                                case "BulkWhatsappReportFragment":
                                    //Bulk Whatsapp Report
                                    loadFragment(new BulkWhatsappReportFragment());
                                    break;
                                case "CtcReportFragment":
                                    //CTC Report
                                    loadFragment(new CtcReportFragment());
                                    break;
                                case "IvrReportFragment":
                                    //IVR Report
                                    loadFragment(new IvrReportFragment());
                                    break;
                                case "MissedCallReportFragment":
                                    //Missed Call Report
                                    loadFragment(new MissedCallReportFragment());
                                    break;
                                case "ObdIvrReportFragment":
                                    //OBD IVR Report
                                    loadFragment(new ObdIvrReportFragment());
                                    break;
                                case "IvrQueueReportFragment":
                                    //IVR Queue Report
                                    loadFragment(new IvrQueueReportFragment());
                                    break;
                                case "OptinReportFragment":
                                    //Optin Report
                                    loadFragment(new OptinReportFragment());
                                    break;
                            }
                            // Closes the drawer after the fragment has been queued.
                            onBackPressed();
                        } else {
                            showSnackbar("No Internet Connection!");
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * The flag is stored as a string in UserData, and onCreateOptionsMenu treats only 1 as
     * enabled.
     */
    public void enableDebug() {
        debugMode.ourInstance.printInLog(getApplicationContext(), "Enable Debug", "Enable", "Message");
        SharedPreferences.Editor editor = getSharedPreferences("UserData", MODE_PRIVATE).edit();
        editor.putString("debugEnable", "1");
        editor.commit();
    }

    /**
     * Clears the flag and then deletes all app_debugs rows. If the database step throws, it is
     * logged, and the flag stays 0 because commit has already run.
     */
    public void disableDebug() {
        try {
            debugMode.ourInstance.printInLog(getApplicationContext(), "Disable Debug", "Disable", "Message");
            SharedPreferences.Editor editor = getSharedPreferences("UserData", MODE_PRIVATE).edit();
            editor.putString("debugEnable", "0");
            editor.commit();

            // debug log delete
            SQLiteDatabase db = cloudDatabase.getWritableDatabase();
            // Removes every stored debug row, so a later dump finds nothing until new rows are
            // logged.
            db.execSQL("DELETE FROM app_debugs");
            db.close();

        } catch (Exception e) {
            debugMode.ourInstance.printInLog(getApplicationContext(), "deleteFromCallQueue Exception ", String.valueOf(e), "Error");
        }
    }

    /**
     * Writes all app_debugs rows to debug.txt in the "Troop Tracker" folder of the app's private
     * files, uploads the file Base64-encoded, then disables debug mode. With no rows, no file is
     * written and no upload is made, but debug mode is still disabled.
     */
    public void dumpDebug(boolean isActionEnabled) {
        try {
            ArrayList<String> stringList = new ArrayList<>();
            SQLiteDatabase db = cloudDatabase.getReadableDatabase();
            // Columns are read by name, so their order in app_debugs does not matter.
            Cursor debugCursor = db.rawQuery(" Select * from app_debugs", null);
            int count = debugCursor.getCount();
            if (count > 0) {
                debugMode.ourInstance.printInLog(getApplicationContext(), "Getting Debug Data", String.valueOf(count), "Message");

                while (debugCursor.moveToNext()) {
                    String debug_id = debugCursor.getString(debugCursor.getColumnIndex("id"));
                    String debug_user_id = debugCursor.getString(debugCursor.getColumnIndex("user_id"));
                    String debug_agent_id = debugCursor.getString(debugCursor.getColumnIndex("agent_id"));
                    String debug_message = debugCursor.getString(debugCursor.getColumnIndex("message"));
                    String debug_context = debugCursor.getString(debugCursor.getColumnIndex("context"));
                    String debug_type = debugCursor.getString(debugCursor.getColumnIndex("type"));
                    String debug_sp_value = debugCursor.getString(debugCursor.getColumnIndex("sp_value"));
                    String debug_tag = debugCursor.getString(debugCursor.getColumnIndex("tag"));

                    // Each row adds a marker followed by eight column values. String.valueOf
                    // writes the list's toString form, so a row with id 7 and user_id 3 starts as
                    // [\n***\n, 7, 3, and items are separated by a comma and a space. A null
                    // column is written as null.
                    stringList.add("\n***\n");
                    stringList.add(debug_id);
                    stringList.add(debug_user_id);
                    stringList.add(debug_agent_id);
                    stringList.add(debug_message);
                    stringList.add(debug_context);
                    stringList.add(debug_type);
                    stringList.add(debug_sp_value);
                    stringList.add(debug_tag);
                }

                // The folder is under the app's private files directory, so no storage permission
                // is needed.
                String path = getFilesDir().getAbsolutePath() + "/Troop Tracker/";
                debugMode.ourInstance.printInLog(getApplicationContext(), "File Path", path, "Message");
                File folder = new File(path);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                File debugFile = new File(path + "debug.txt");
                // Any earlier dump is removed first, so the file holds only this dump.
                if (debugFile.exists()) {
                    debugFile.delete();
                }
                debugFile.createNewFile();
                FileWriter writer = new FileWriter(debugFile);
                writer.append(String.valueOf(stringList));
                writer.flush();
                writer.close();

                showSnackbar("Debug File debug.txt created at :\n" + path);

                // The file is read back and encoded before the upload is queued, and the request
                // carries this string. That is why disableDebug below can delete the rows while
                // the upload is still in flight.
                String debugFileData = getFileContent();
                debugMode.ourInstance.printInLog(getApplicationContext(), "Uploading File ", "UploadDebugFileApi", "Message");
                UploadDebugFileApi(debugFileData, isActionEnabled);
            }
            debugCursor.close();
            // Runs whether or not there were rows and however the upload later ends. Only an
            // exception earlier in the method skips it.
            disableDebug();

        } catch (Exception e) {
            showSnackbar("Some Error Occurred");
            debugMode.ourInstance.printInLog(getApplicationContext(), "DumpDebug Exception ", String.valueOf(e), "Error");
        }
    }

    /**
     * Posts the logout form-encoded with user_id and type App, using the stored token. The loading
     * dialog opens first. afterLogoutTask closes it when a reply arrives, and the error listener
     * closes it on a network failure.
     */
    private void LogoutTask() {
        String API_LINK = "api/logout";
		StringRequest stringRequest;
        try {
            customDialog.startLoading();
            // A new queue is made for each request and stopped once that request finishes, so its
            // worker threads do not outlive the logout.
            RequestQueue volleyQueue = Volley.newRequestQueue(DashboardActivity.this);
            String url = api_url_prefix + API_LINK;
            stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    afterLogoutTask(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    customDialog.stopLoading();
                    showSnackbar("Some Error Occurred");
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> map = new HashMap<>();
                    map.put("Content-Type", "application/x-www-form-urlencoded");
                    // The same Bearer scheme is used by the debug upload below.
                    map.put("Authorization", "Bearer " + api_token);
                    return map;
                }
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("user_id", user_id);
                    params.put("type", "App");
                    return params;
                }
            };
            // A 90000 ms timeout with Volley's default retry count and backoff multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(90 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            volleyQueue.add(stringRequest);
            volleyQueue.addRequestFinishedListener(finished -> volleyQueue.stop());
        } catch (Exception e) {
            customDialog.stopLoading();
            showSnackbar("Something went wrong.");
            e.printStackTrace();
            debugMode.ourInstance.printInLog(getApplicationContext(), "Logout API Exception ", String.valueOf(e), "Log");
        }
    }

    /**
     * On status success it clears eleven preference files, stops the service for this Android
     * version and empties the synced and fixed tables, then opens WelcomeActivity and finishes.
     * Unauthorized, with or without surrounding spaces, hands off to UnauthorizeTask. Any other
     * status only closes the dialog. A reply with no status string throws JSONException and shows
     * a snackbar.
     */
    private void afterLogoutTask(String responseJson) {
        JSONObject responseObject = null;
        try {
            responseObject = new JSONObject(responseJson);
            String status = responseObject.getString("status");
            if (status.equals("success")) {
                String []pref={"UserData","AlertDialogData","CallAndPopupStatus","CampaignData",
                        "ConfirmationDetails","CustomDialog","Contact",
                        "CurrentFragment","RecordingPath","SyncData","WebSessionData"};
                for(int i=0;i<pref.length;i++){
                    SharedPreferences preferences = getSharedPreferences(pref[i], MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.clear();
                    editor.commit();
                }

                // Matches onCreate's choice of service by SDK level, so the service that was
                // started is the one stopped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent serviceIntent = new Intent(this, ForegroundService.class);
                    stopService(serviceIntent);
                } else {
                    stopService(new Intent(this, SimpleService.class));
                }

                SQLiteDatabase db = cloudDatabase.getReadableDatabase();
                // table_name_list names the synced tables. Each listed table is emptied, while
                // table_name_list keeps its rows and only has its sync_time column rewritten.
                Cursor cursor = db.rawQuery(" Select * from table_name_list ", null);
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String table_name = cursor.getString(cursor.getColumnIndex("table_name"));
                        SQLiteDatabase db_data = cloudDatabase.getWritableDatabase();
                        db_data.execSQL("DELETE FROM " + table_name);
                        db_data.close();
                    }
                    SQLiteDatabase db_data = cloudDatabase.getWritableDatabase();
                    // Runs only when the list had rows, and gives every row the same sync_time.
                    db_data.execSQL("UPDATE table_name_list SET sync_time = '2015-05-10 10:10:10' ");
                    db_data.close();
                }
                cursor.close();

                SQLiteDatabase db_call = cloudDatabase.getWritableDatabase();
                // These five tables are emptied whether or not table_name_list had rows.
                db_call.execSQL("DELETE FROM call_queue");
                db_call.execSQL("DELETE FROM agent_campaign_list");
                db_call.execSQL("DELETE FROM autodialer_reports");
                db_call.execSQL("DELETE FROM lead_source");
                db_call.execSQL("DELETE FROM app_debugs");
                db_call.close();

                // Navigation comes after all wiping, so WelcomeActivity starts with empty
                // preferences and tables.
                Intent intent = new Intent(DashboardActivity.this, WelcomeActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                finish();

            } else if (status.equals("Unauthorized") || status.equals(" Unauthorized ")) {
                UnauthorizeTask(this);
            }
            // Runs in every status branch, including after finish on success.
            customDialog.stopLoading();

        } catch (JSONException e) {
            e.printStackTrace();
            customDialog.stopLoading();
            showSnackbar("Something bad happened");
            debugMode.ourInstance.printInLog(getApplicationContext(), "Logout API Exception ", String.valueOf(e), "Error");
        }
    }

    /**
     * Each screen change replaces the frame's fragment and adds one back-stack entry under the
     * same name. onBackPressed counts these entries.
     */
    public void loadFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.framelayout, fragment);
        fragmentTransaction.addToBackStack("DashboardActivity");
        fragmentTransaction.commit();
        debugMode.ourInstance.printInLog(getApplicationContext(), "Fragment", "Inside " + fragment, "Message");
    }

    /**
     * Wipes the session like a successful logout, but over thirteen preference files, including
     * LoopCounter and SimWarning, and then opens CheckingActivity in a fresh task and finishes. It
     * opens its own CloudDatabase from the given context because onCreate can call it before the
     * cloudDatabase field is set. Any exception is logged and stops the remaining steps.
     */
    public void UnauthorizeTask(Context context) {
        String[] session = {"UserData", "AlertDialogData", "CallAndPopupStatus", "CampaignData",
                "ConfirmationDetails", "CustomDialog", "LoopCounter", "SimWarning", "Contact",
                "CurrentFragment", "RecordingPath", "SyncData","WebSessionData"};
        try {
            CloudDatabase cloudDatabase = new CloudDatabase(context);
            for (int i = 0; i < session.length; i++) {
                SharedPreferences preferences = context.getSharedPreferences(session[i], MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.clear();
                editor.commit();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent serviceIntent = new Intent(context, ForegroundService.class);
                context.stopService(serviceIntent);
            } else {
                context.stopService(new Intent(context, SimpleService.class));
            }

            SQLiteDatabase db = cloudDatabase.getReadableDatabase();
            Cursor cursor = db.rawQuery(" Select * from table_name_list ", null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String table_name = cursor.getString(cursor.getColumnIndex("table_name"));
                    SQLiteDatabase db_data = cloudDatabase.getWritableDatabase();
                    db_data.execSQL("DELETE FROM " + table_name);
                    db_data.close();
                }
                SQLiteDatabase db_data = cloudDatabase.getWritableDatabase();
                db_data.execSQL("UPDATE table_name_list SET sync_time = '2015-05-10 10:10:10' ");
                db_data.close();
            }
            cursor.close();

            SQLiteDatabase db_call = cloudDatabase.getWritableDatabase();
            db_call.execSQL("DELETE FROM call_queue");
            db_call.execSQL("DELETE FROM agent_campaign_list");
            db_call.execSQL("DELETE FROM autodialer_reports");
            db_call.execSQL("DELETE FROM lead_source");
            db_call.execSQL("DELETE FROM app_debugs");
            db_call.close();

            // NEW_TASK together with CLEAR_TASK removes the task's existing activities, so back
            // cannot return to the dashboard.
            context.startActivity(new Intent(context, CheckingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();

        } catch (Exception e) {
            e.printStackTrace();
            debugMode.ourInstance.printInLog(context, "UnauthorizeTask Exception ", String.valueOf(e), "Error");
        }
    }

    /**
     * Compares full class names against each running service the ActivityManager reports.
     * Integer.MAX_VALUE lifts the cap on how many are returned. On Android O and later this call
     * reports only the app's own services, which covers both classes checked here.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Anchored on the fragment frame, so frameLayout must already be set. setDuration of 5000 ms
     * replaces LENGTH_LONG, and the empty-string concatenation turns a null message into the text
     * null.
     */
    public void showSnackbar(String message) {
        Snackbar snackbar = Snackbar
                .make(frameLayout, "" + message, Snackbar.LENGTH_LONG)
                .setDuration(5000);
        snackbar.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
        snackbar.setBackgroundTint(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        snackbar.show();
    }

    /**
     * Reads call or SMS details from the CrmService preferences and passes them to CrmServices.
     * from must be voice_call or sms; any other value does nothing. A missing key is passed on as
     * an empty string.
     */
    public void checkForBitrixService(String from) {
        try {
            SharedPreferences crm_pref = getApplicationContext().getSharedPreferences("CrmService", MODE_PRIVATE);
            String user_no = "";
            String other_number = "";
            String is_masked = "";
            if (from.equals("voice_call")) {
                user_no = crm_pref.getString("voice_agent_number", "");
                other_number = crm_pref.getString("voice_customer_number", "");
                is_masked = crm_pref.getString("is_masked", "");
                CrmServices crmServices = new CrmServices(this);
                crmServices.crmVoiceCall(user_no, other_number, is_masked);
            } else if (from.equals("sms")) {
                String text = crm_pref.getString("message", "");
                String phone = crm_pref.getString("sms_customer_number", "");
                CrmServices crmServices = new CrmServices(this);
                crmServices.SendSms(phone,text);
            }
        } catch (Exception e) {
            e.printStackTrace();
            debugMode.ourInstance.printInLog(getApplicationContext(), "checkForSync Exception ", String.valueOf(e), "Warning");
        }
    }

    /**
     * Posts the Base64 text as encode_data with the same header scheme and timeout as logout.
     * isActionEnabled only decides whether the loading dialog is shown and closed; the snackbars
     * appear either way.
     */
    private void UploadDebugFileApi(String debugFileData, boolean isActionEnabled) {
        String API_LINK = "api/uploadTextFile";
		StringRequest stringRequest;
        try {
            if(isActionEnabled){
                customDialog.startLoading();
            }
            RequestQueue volleyQueue = Volley.newRequestQueue(this);
            String url = api_url_prefix + API_LINK;
            stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Passes the flag on, so the reply handler closes the dialog only if it was
                    // opened.
                    UploadDebugFileTask(response, isActionEnabled);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(isActionEnabled){
                        customDialog.stopLoading();
                    }
                    showSnackbar("Some Error Occurred!! Try again");
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> map = new HashMap<>();
                    map.put("Content-Type", "application/x-www-form-urlencoded");
                    map.put("Authorization", "Bearer " + api_token);
                    return map;
                }
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("encode_data", debugFileData);
                    return params;
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(90 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            volleyQueue.add(stringRequest);
            // Stops this request's own queue once the upload finishes, as in LogoutTask.
            volleyQueue.addRequestFinishedListener(finished -> volleyQueue.stop());
        } catch (Exception e) {
            e.printStackTrace();
            if(isActionEnabled){
                customDialog.stopLoading();
            }
            showSnackbar("Something went wrong!! Try again");
            debugMode.ourInstance.printInLog(getApplicationContext(), "UploadDebugFile API Exception ", String.valueOf(e), "Log");
        }
    }

    private void UploadDebugFileTask(String jsonData, boolean isActionEnabled) {
        try {
            // The dialog is closed before parsing, so it is dismissed even when the reply is not
            // valid JSON.
            if(isActionEnabled){
                customDialog.stopLoading();
            }
            JSONObject jsonObject;
            jsonObject = new JSONObject(jsonData);
            String status = jsonObject.getString("status");
            if (status.equals("success")) {
                showSnackbar("Debug File Successfully Uploaded!");
            } else if (status.equals("Unauthorized") || status.equals(" Unauthorized ")) {
                // An Unauthorized reply wipes the session and leaves the dashboard, as in logout.
                UnauthorizeTask(this);
            } else {
                showSnackbar("Failed To Upload Debug File!");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            debugMode.ourInstance.printInLog(getApplicationContext(), "UploadDebugFileTask Exception ", String.valueOf(e), "Log");
            showSnackbar("Something Bad Happened.");
        }
    }

    /**
     * Reads debug.txt whole and returns it Base64-encoded. Any failure leaves the result as an
     * empty string, which dumpDebug still sends as the upload body.
     */
    private String getFileContent() {
        String encodeString = "";
        try {
            String filePath = getFilesDir().getAbsolutePath() + "/Troop Tracker/";
            File file = new File(filePath + "debug.txt");
            // The file length is cast to int and used to size one array that holds the whole file.
            int size = (int) file.length();
            byte[] bytes = new byte[size];
            try {
                //read file into bytes[]
                FileInputStream fis = new FileInputStream(file);
                fis.read(bytes);

                //getting bytes[] with Base64.encode
                byte[] encoded = Base64.encode(bytes, Base64.DEFAULT);

                //getting encoded String
                encodeString = new String(encoded);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            showSnackbar("Error while reading debug file");
            debugMode.ourInstance.printInLog(getApplicationContext(), "getFileContent Exception ", String.valueOf(e), "Log");
        }
        return encodeString;
    }
}
