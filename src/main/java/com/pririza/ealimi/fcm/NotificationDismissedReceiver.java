package com.pririza.ealimi.fcm;

import androidx.work.WorkManager;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pririza.ealimi.service.ForegroundWorker;

/**
 * Runs when the call notification is dismissed. It silences the current call, cancels notification
 * 888, and cancels the work tagged "ECALL".
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ForegroundWorker", "NotificationDismissedReceiver");
        // ringerAlarm is static and null when no call is active.
        if (ForegroundWorker.ringerAlarm != null) {
            Log.d("ForegroundWorker", "NotificationDismissedReceiver stopRingtone");
            ForegroundWorker.ringerAlarm.silence();
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(ForegroundWorker.CALL_NOTIFICATION_ID);

        WorkManager.getInstance(context).cancelAllWorkByTag("ECALL");
    }
}
