package com.calmeren.trooptracker_autodialer.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

/**
 * Calls and SMS pushed by the CRM (MessagingService "voice_call" and "sms" through
 * DashboardActivity.checkForBitrixService). Runs on the push-message worker thread: no UI.
 */
public class CrmServices {
    private final Context context;

    public CrmServices(Context context) {
        this.context = context;
    }

    /** Dials customerNumber through the phone; userNumber and isMasked are only logged. */
    public void crmVoiceCall(String userNumber, String customerNumber, String isMasked) {
        debugMode.ourInstance.printInLog(context, "crmVoiceCall ", userNumber + " -> " + customerNumber + " masked " + isMasked, "Message");
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + customerNumber));
        // The stored context need not be an Activity, and starting an activity from any other
        // context needs NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void SendSms(String phone, String text) {
        SmsManager smsManager = SmsManager.getDefault();
        // A text longer than one SMS goes as a multipart message.
        if (text.length() <= 160) {
            smsManager.sendTextMessage(phone, null, text, null, null);
        } else {
            smsManager.sendMultipartTextMessage(phone, null, smsManager.divideMessage(text), null, null);
        }
        debugMode.ourInstance.printInLog(context, "SendSms ", phone, "Message");
    }
}
