package com.zaltavik.ondago.engine.interapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.raldelio.ondagocommon.interapp.InterAppSystem;
import com.zaltavik.ondago.OndagoApplication;

/**
 * Hands phone calls and text messages to the dialer and messaging apps through Intents. The user
 * confirms the call or the message in that app.
 */
public class InterAppSystemImpl implements InterAppSystem {

    @Override
    public void makePhoneCall(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + Uri.encode(phoneNumber)));
        startActivity(intent);
    }

    @Override
    public void sendSMS(String phoneNumber, String message) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:" + Uri.encode(phoneNumber)));
        if (message != null) {
            intent.putExtra("sms_body", message);
        }
        startActivity(intent);
    }

    private void startActivity(Intent intent) {
        // From the application context the Intent needs its own task.
        Context context = OndagoApplication.sharedInstance().getCurrentActivity();
        if (context == null) {
            context = OndagoApplication.sharedInstance();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
