package com.pririza.ealimi.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Map;

import app.common.DimenRes;
import app.common.RingerAlarm;
import com.pririza.ealimi.MainActivity;
import com.pririza.ealimi.fcm.FCMMessaginService;
import com.pririza.ealimi.fcm.NotificationDismissedReceiver;
import notification.NotificationHelper;

/**
 * 수신 전화 작업: intent_action 에 따라 벨소리와 통화 알림(888)을 켜고 끈다.
 * SERVICE_START 울림+알림, SERVICE_CONTINUE 알림 유지, SERVICE_STOP / FORCE_STOP 종료.
 */
public class ForegroundWorker extends Worker {

    public static final int CALL_NOTIFICATION_ID = 888;

    /** 울리고 있는 벨, 없으면 null */
    public static RingerAlarm ringerAlarm;

    public ForegroundWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String action = getInputData().getString("intent_action");
        Log.d("ForegroundWorker", "doWork : " + action);

        if ("SERVICE_START".equals(action)) {
            if (ringerAlarm == null) {
                ringerAlarm = new RingerAlarm(context);
            }
            ringerAlarm.alert();
            showCallNotification(context);
        } else if ("SERVICE_CONTINUE".equals(action)) {
            showCallNotification(context);
        } else if ("SERVICE_STOP".equals(action) || "FORCE_STOP".equals(action)) {
            if (ringerAlarm != null) {
                ringerAlarm.stop();
                ringerAlarm = null;
            }
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(CALL_NOTIFICATION_ID);
            FCMMessaginService.clearCallStatus(context);
        } else {
            return Result.failure();
        }
        return Result.success();
    }

    private void showCallNotification(Context context) {
        NotificationHelper.createChannels(context);

        Intent open = new Intent(context, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        for (Map.Entry<String, Object> entry : getInputData().getKeyValueMap().entrySet()) {
            if (!"intent_action".equals(entry.getKey())) {
                open.putExtra(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, CALL_NOTIFICATION_ID, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent deleteIntent = PendingIntent.getBroadcast(context, CALL_NOTIFICATION_ID,
                new Intent(context, NotificationDismissedReceiver.class), PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(context, NotificationHelper.CALL_CHANNEL_ID)
                .setSmallIcon(DimenRes.slidingpaneSlooperMargin)
                .setContentTitle("e알리미 통화")
                .setContentText("전화가 왔습니다.")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .setDeleteIntent(deleteIntent)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(CALL_NOTIFICATION_ID, notification);
    }
}
