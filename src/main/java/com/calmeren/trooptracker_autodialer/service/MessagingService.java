/*
 * Receives Firebase data messages and dispatches on the "cmd" key, parsing the optional "value"
 * key as JSON for the command's fields. Most commands write their fields into a named
 * SharedPreferences file with a synchronous commit, then start an activity or call into the live
 * DashboardActivity instance. After the dispatch, any message with a data payload also posts a
 * notification built from the "title" and "body" keys. The fields are instance state that each
 * message overwrites, and sendNotification reads title from them. Refreshed push tokens are stored
 * in the "PushToken" preferences.
 */
package com.calmeren.trooptracker_autodialer.service;

import static android.content.ContentValues.TAG;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.calmeren.trooptracker_autodialer.R;
import com.calmeren.trooptracker_autodialer.activity.DashboardActivity;
import com.calmeren.trooptracker_autodialer.activity.FollowUpPopupActivity;
import com.calmeren.trooptracker_autodialer.activity.IncomingCallPopupActivity;
import com.calmeren.trooptracker_autodialer.model.debugMode;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {
    public static final String CHANNEL_ID = "MessagingServiceChannel";

    /**
     * Map.get returns null for absent keys, so body and title can be null when posted in the
     * notification.
     */
    String body = "";
    String title = "";

    String data = "";
    String cmd = "";

    /**
     * Reassigned only when a message carries "value"; otherwise it keeps the object parsed from an
     * earlier message on this service instance.
     */
    JSONObject jsonObjectValue;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            Map<String, String> msgMap = remoteMessage.getData();

            body = msgMap.get("body");
            title = msgMap.get("title");

            this.data = msgMap.get("value");
            this.cmd = msgMap.get("cmd");

            try {
                if (this.data != null) {
                    // Malformed JSON throws a JSONException that the inner catch handles, so the
                    // switch is skipped but the notification is still posted.
                    jsonObjectValue = new JSONObject(this.data.trim());
                }

                // A message without "cmd" makes this switch throw a NullPointerException, which
                // skips the inner catch and reaches the outer one, so no notification is posted.
                switch (cmd) {

                    case "Save_Contact":
                        try {
                            // Needs the "Name" and "Mobile_Number" keys; if either is absent, the
                            // JSONException is logged as Warning and nothing is saved.
                            DashboardActivity.save_contact(this, jsonObjectValue.getString("Name"),
                                    jsonObjectValue.getString("Mobile_Number"));

                        } catch (JSONException e) {
                            e.printStackTrace();

                            debugMode.ourInstance.printInLog(this, "SaveContact Exception ", String.valueOf(e), "Warning");
                        }

                        break;

                    // A cmd of "1" requests a hard sync. The "sync_request" flag is stored, then
                    // DashboardActivity is restarted.
                    case "1":
                        try {
                            SharedPreferences.Editor syncEditor = getApplicationContext().getSharedPreferences("SyncData", Context.MODE_PRIVATE).edit();
                            syncEditor.putString("sync_request", "1");
                            // commit is synchronous, so the flag is on disk before the activity is
                            // started below.
                            syncEditor.commit();

                            Intent syncIntent = new Intent(this, DashboardActivity.class);
                            // NEW_TASK is required to start an activity from a service context,
                            // and CLEAR_TASK discards the existing task so DashboardActivity is
                            // created fresh.
                            syncIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(syncIntent);

                            debugMode.ourInstance.printInLog(this, "AutoSync Case ", "hardSync", "Message");

                        } catch (Exception e) {
                            e.printStackTrace();

                            debugMode.ourInstance.printInLog(this, "AutoSync Case Exception ", String.valueOf(e), "Error");
                        }
                        break;

                    case "data_ready":
                        try {
                            SharedPreferences.Editor fragmentEditor = this.getSharedPreferences("CurrentFragment", Context.MODE_PRIVATE).edit();
                            // Records the fragment name in "CurrentFragment" before
                            // DashboardActivity is relaunched below.
                            fragmentEditor.putString("currentFragmentName", "AutoDialerFragment");
                            fragmentEditor.commit();

                            Intent pushDataIntent = new Intent(this, DashboardActivity.class);
                            pushDataIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(pushDataIntent);

                            debugMode.ourInstance.printInLog(this, "data_ready Case ", "data_ready", "Message");

                        } catch (Exception e) {
                            e.printStackTrace();

                            debugMode.ourInstance.printInLog(this, "data_ready Case Exception ", String.valueOf(e), "Error");
                        }
                        break;

                    case "enable_debug":
                        try {
                            debugMode.ourInstance.printInLog(getApplicationContext(), "Enable Debug", "Enable", "Message");

                            SharedPreferences.Editor debugEnableEditor = this.getSharedPreferences("UserData", Context.MODE_PRIVATE).edit();
                            // The flag is stored as the string "1", not as a boolean, in the
                            // "UserData" file.
                            debugEnableEditor.putString("debugEnable", "1");
                            debugEnableEditor.commit();

                            debugMode.ourInstance.printInLog(this, "enable_debug Case ", "enable_debug", "Message");

                        } catch (Exception e) {
                            e.printStackTrace();

                            debugMode.ourInstance.printInLog(this, "enable_debug Case Exception ", String.valueOf(e), "Error");
                        }
                        break;

                    case "disable_debug":
                        try {
                            // The static instance is null when no DashboardActivity is alive; then
                            // only the log line below runs.
                            if (DashboardActivity.dashboardActivityInstance != null) {
                                DashboardActivity.dashboardActivityInstance.dumpDebug(false);
                            }

                            debugMode.ourInstance.printInLog(this, "disable_debug Case ", "disable_debug", "Message");

                        } catch (Exception e) {
                            e.printStackTrace();

                            debugMode.ourInstance.printInLog(this, "disable_debug Case Exception ", String.valueOf(e), "Error");
                        }
                        break;

                    case "sms":
                        try {
                            // ServiceFor is the name handed to checkForBitrixService. The sms and
                            // voice_call cases share the "CrmService" file but write different
                            // keys.
                            String ServiceFor = "sms";

                            // Both "customer_number" and "message" must be present; a missing key
                            // throws before anything is stored.
                            String sms_customer_number = jsonObjectValue.getString("customer_number");
                            String message = jsonObjectValue.getString("message");

                            SharedPreferences.Editor smsEditor = getApplicationContext().getSharedPreferences("CrmService", Context.MODE_PRIVATE).edit();
                            smsEditor.putString("message", message);
                            smsEditor.putString("sms_customer_number", sms_customer_number );
                            smsEditor.commit();

                            // Without a live DashboardActivity the values stay stored, but nothing
                            // is triggered for this message.
                            if (DashboardActivity.dashboardActivityInstance != null) {
                                DashboardActivity.dashboardActivityInstance.checkForBitrixService(ServiceFor);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();

                            debugMode.ourInstance.printInLog(this, "sms Case Exception ", String.valueOf(e), "Error");
                        }
                        break;

                    case "voice_call":
                        try {
                            String ServiceFor = "voice_call";

                            String voice_agent_number = jsonObjectValue.getString("user_number");
                            String voice_customer_number = jsonObjectValue.getString("customer_number");
                            // "is_masked" is kept as the string from the payload, not converted to
                            // a boolean.
                            String is_masked = jsonObjectValue.getString("is_masked");

                            SharedPreferences.Editor voiceEditor = getApplicationContext().getSharedPreferences("CrmService", Context.MODE_PRIVATE).edit();
                            voiceEditor.putString("voice_agent_number", voice_agent_number);
                            voiceEditor.putString("voice_customer_number", voice_customer_number );
                            voiceEditor.putString("is_masked", is_masked );
                            voiceEditor.commit();

                            if (DashboardActivity.dashboardActivityInstance != null) {
                                DashboardActivity.dashboardActivityInstance.checkForBitrixService(ServiceFor);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();

                            debugMode.ourInstance.printInLog(this, "voice_call Case Exception ", String.valueOf(e), "Error");
                        }
                        break;

                    case "new_call":
                        try {
                            // All four keys must be present; getString throws on any missing one,
                            // and then neither the preferences nor the popup are touched.
                            String customer_number = jsonObjectValue.getString("customer_number");
                            String location = jsonObjectValue.getString("location");
                            String name = jsonObjectValue.getString("name");
                            String ivr_number = jsonObjectValue.getString("ivr_number");

                            SharedPreferences.Editor popupEditor = getApplicationContext().getSharedPreferences("IvrCallPopup", Context.MODE_PRIVATE).edit();
                            popupEditor.putString("name", name);
                            popupEditor.putString("location", location );
                            // The payload's "customer_number" is stored under the shorter key
                            // "number".
                            popupEditor.putString("number", customer_number );
                            popupEditor.putString("ivr_number", ivr_number );
                            popupEditor.commit();


                            Intent popupIntent = new Intent(this, IncomingCallPopupActivity.class);
                            // FLAG_FROM_BACKGROUND marks the start as coming from a background
                            // operation rather than from the user; NEW_TASK and CLEAR_TASK work as
                            // in the sync case.
                            popupIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                            popupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(popupIntent);

                            debugMode.ourInstance.printInLog(this, "new_call Case ", "new_call", "Message");

                        } catch (Exception e) {
                            e.printStackTrace();

                            debugMode.ourInstance.printInLog(this, "new_call Case Exception ", String.valueOf(e), "Error");
                        }
                        break;

                    case "followup":
                        try {
                            // Same pattern as new_call, but the payload's customer_* keys are
                            // stored as "name", "email" and "number" in "followup_Popup".
                            String customer_number = jsonObjectValue.getString("customer_number");
                            String customer_email = jsonObjectValue.getString("customer_email");
                            String customer_name = jsonObjectValue.getString("customer_name");

                            SharedPreferences.Editor popupEditor = getApplicationContext().getSharedPreferences("followup_Popup", Context.MODE_PRIVATE).edit();
                            popupEditor.putString("name", customer_name);
                            popupEditor.putString("email", customer_email );
                            popupEditor.putString("number", customer_number );
                            popupEditor.commit();


                            Intent popupIntent = new Intent(this, FollowUpPopupActivity.class);
                            popupIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                            popupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(popupIntent);

                            debugMode.ourInstance.printInLog(this, "followup Case ", "followup", "Message");

                        } catch (Exception e) {
                            e.printStackTrace();

                            debugMode.ourInstance.printInLog(this, "followup Case Exception ", String.valueOf(e), "Error");
                        }

                        break;

                    // Unknown commands change nothing, but control still falls through to the
                    // notification below.
                    default:
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();

                debugMode.ourInstance.printInLog(this, "onMessageReceived Exception ", String.valueOf(e), "Error");
            }

            // TAG is the constant from ContentValues imported statically, not a tag defined for
            // this class.
            Log.d(TAG, "From: " + remoteMessage.getFrom());

            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                Log.d(TAG, "Message data payload: " + remoteMessage.getData());

                sendNotification(body);
            }
        } catch (Exception e) {
            e.printStackTrace();

            debugMode.ourInstance.printInLog(this, "Message Exception ", String.valueOf(e), "Error");
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        // No network call is made; the token is only written to local preferences.
        sendRegistrationToServer(token);
    }

    /**
     * Keeps the token in its own preferences, PushToken fcm_token, which logout and UnauthorizeTask leave; the next
     * login sends it to the server.
     */
    private void sendRegistrationToServer(String token) {
        SharedPreferences.Editor tokenEditor = getApplicationContext().getSharedPreferences("PushToken", Context.MODE_PRIVATE).edit();
        tokenEditor.putString("fcm_token", token);
        tokenEditor.commit();
    }

    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, DashboardActivity.class);
        // CLEAR_TOP brings an existing DashboardActivity to the top instead of stacking another
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this PendingIntent be used only once; request code 0 is shared by
        // every notification from this method.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.trooptracker_logo)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

       // The channel is created on every call before notify, because on API 26+ a notification
       // naming a missing channel is not shown.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "TroopTracker Dashboard Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            notificationManager.createNotificationChannel(serviceChannel);
        }

        // Fixed id 0 makes each new message replace the previous notification instead of adding
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
