package com.pririza.ealimi.fcm;

import V.t_2;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pririza.ealimi.service.ForegroundWorker;

/**
 * Runs when the call notification is dismissed. It silences the current call, cancels notification
 * 888, and passes the "ECALL" call-work tag to t_2.
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ForegroundWorker", "NotificationDismissedReceiver");
        // currentCall is static and null when no call is active.
        if (ForegroundWorker.currentCall != null) {
            Log.d("ForegroundWorker", "NotificationDismissedReceiver stopRingtone");
            ForegroundWorker.currentCall.silence();
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(888);

        t_2.e(context).b("ECALL");
    }
}
