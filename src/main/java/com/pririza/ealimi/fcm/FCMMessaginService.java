/*
 * Receives push messages and new tokens. Each message's data map is copied into a Bundle, and its
 * "action" value picks the path: call start and call end become ForegroundWorker jobs, "logout_f"
 * forces a logout, and anything else posts a grouped notification. Call state is kept in the
 * "call_status" preferences, which the static helpers at the end let other components read and
 * clear. New tokens are stored, broadcast and registered the same way as in FCMInstanceIdService.
 */
package com.pririza.ealimi.fcm;

import com.google.firebase.messaging.RemoteMessage;

import app.common.DimenRes;
import app.common.RingerAlarm;
import app.common.StringRes;

import push.ChannelFactory;
import push.PushRegistrar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.pririza.ealimi.GlobalApplication;
import com.pririza.ealimi.MainActivity;
import com.pririza.ealimi.service.ForegroundWorker;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FCMMessaginService extends FirebaseMessagingService {
    /**
     * Replaced with a new RingerAlarm on every received message and shared statically.
     */
    public static RingerAlarm messageHelper;
    /**
     * Rebuilt on each hasNotificationPermission call to hold the entries of requiredPermissions
     * that are not granted.
     */
    private List deniedPermissions;
    private final String[] requiredPermissions = {
            "android.permission.POST_NOTIFICATIONS"
    };
    /**
     * Bound to the looper of the thread that constructs the service; ToastRunnable is posted here.
     */
    private Handler handler = new Handler();


    protected String pushToken = null;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // 메시지 수신 처리
        Log.d("FCMMessaginService", "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.d("FCMMessaginService", "Message data payload: " + remoteMessage.getData());
        }
        // Each data entry is copied as a string so the same Bundle can feed the activity intent,
        // the notification extras and the WorkManager input.
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        messageHelper = new RingerAlarm(this);

        handleNotification(bundle);


        // The stored device ID is only logged; an empty value skips the second log line.
        String deviceId = getSharedPreferences("pref", MODE_PRIVATE)
                .getString("deviceID", "");
        Log.d("FCMMessaginService", "deviceId: " + deviceId);
        if (deviceId != null && !deviceId.equals("")) {
            Log.d("FCMMessaginService", "badgeupdate: " + deviceId);
        }
        // The home launcher package and the screen state are only logged and change nothing that
        // follows.
        String launcherAppPackageName = getLauncherPackageName();
        Log.d("FCMMessaginService", "launcherAppPackageName: " + launcherAppPackageName);
        // Package of the top activity in the most recent task, or "" when none is reported;
        // compared with this app's package below to decide whether to show a toast.
        String runningAppPackageName = getRunningAppPackageName();
        Log.d("FCMMessaginService", "runningAppPackageName: " + runningAppPackageName);
        Log.d("FCMMessaginService", "isScreenOn: " + (isScreenOn() ? "ON" : "OFF"));
        //앱 종료시 메시지 출력안함
        if (runningAppPackageName.equals(getApplicationContext().getPackageName())) {
            // A CHAT message toasts its own "message" text, and every other action toasts a fixed
            // arrival notice; this toast comes on top of whatever handleNotification already did.
            String message = bundle.get("action").equals("CHAT")
                    ? bundle.getString("message")
                    : "새로운 e알리미가 도착하였습니다.";
            handler.post(new ToastRunnable(message));
        }
    }

    private class ToastRunnable implements Runnable {
        String message;

        public ToastRunnable(String message) {
            this.message = message;
        }

        @Override
        public void run() {
            // Toast는 메인 스레드에서 실행되어야 함
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onNewToken(String token){
        // Same sequence as FCMInstanceIdService.onTokenRefresh: save only when non-null with a
        // blocking commit, broadcast even if null, then register outside the try so a caught
        // exception does not stop registration.
        super.onNewToken(token);
        Log.d("NEW_TOKEN", token);
        this.pushToken = token;

        try {
            SharedPreferences prefPush = getApplicationContext().getSharedPreferences("PushInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefPushEditor = prefPush.edit();
            if(pushToken != null) {
                prefPushEditor.putString("pushToken", pushToken);
                Log.e("FCMMessaginService", pushToken);
                prefPushEditor.commit();
            }

            sendRegistrationBroadcast(pushToken);
        } catch (IllegalArgumentException e) {
            Log.e("FCMMessaginService", "IllegalArgumentException");
        } catch (IllegalStateException e) {
            Log.e("FCMMessaginService", "IllegalStateException");
        } catch (SecurityException e) {
            Log.e("FCMMessaginService", "SecurityException");
        }

        PushRegistrar.getInstance().register(getApplicationContext(), pushToken);
    }

    /**
     * Receivers registered with LocalBroadcastManager for "com.pririza.ealimi.REGISTERED_GCM" get
     * the token under the "push_token" extra, passed on as-is even when null.
     */
    protected void sendRegistrationBroadcast(String token) {
        Intent registrationComplete = new Intent("com.pririza.ealimi.REGISTERED_GCM");
        registrationComplete.putExtra("push_token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }


    /**
     * Does nothing without notification permission. Every path shares the channel setup and one
     * PendingIntent, then splits on the "action" value; only the final branch posts notifications.
     */
    private void handleNotification(Bundle bundle) {
        if (hasNotificationPermission()) {
                String message = "";
                String title = "";
                String channel_id = "";

                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtras(bundle);

                Log.d("FCMMessaginService", "addNotification bundle: " + bundle);

                // The shared counter serves as request code and is incremented right after, so
                // each message gets its own PendingIntent; with FLAG_UPDATE_CURRENT a repeated
                // code would overwrite the extras of an earlier notification's intent. The counter
                // advances even for actions that post nothing.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, GlobalApplication.getInstance().notificationId /* Request code */, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                GlobalApplication.getInstance().notificationId++;

                int largeIcon;

                channel_id = getString(StringRes.channelId);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Channels exist only from Android O; calling createNotificationChannel again with
                // an existing id does not reset the user's settings for it, so this runs on every
                // message.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = ChannelFactory.create(channel_id,
                            getString(StringRes.channelName),
                            NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                // Incoming call start: the receiver flag and whether the app process was alive are
                // saved before the age check, so they are recorded even for a push that is then
                // dropped.
                if (bundle.get("action").equals("ECALLRES")) {
                    saveReceiverState(true);


                    boolean wasAppRunning = isAppProcessAlive();
                    saveWasAppRunning(wasAppRunning);

                    //오래된 푸쉬 차단
                    long timestamp = Long.parseLong(bundle.get("timestamp").toString());
                    // Pushes stamped more than 30 seconds away from now, in either direction, are
                    // discarded without starting any work.
                    if (!isRecentTimestamp(timestamp)) {
                        return;
                    }
                    // Every non-null bundle value goes in as a string, so any field the worker
                    // reads must be read as a string; "intent_action" tells it to start the call.
                    Data.Builder builder = new Data.Builder();
                    for (String key : bundle.keySet()) {
                        Object value = bundle.get(key);
                        if (value != null) {
                            builder.putString(key, value.toString());
                        }
                    }
                    builder.putString("intent_action", "SERVICE_START");

                    // The "ECALL" tag matches the string NotificationDismissedReceiver passes to
                    // WorkManager.
                    OneTimeWorkRequest workRequest =
                            new OneTimeWorkRequest.Builder(ForegroundWorker.class)
                                    .setInputData(builder.build())
                                    .addTag("ECALL")
                                    .build();

                    WorkManager.getInstance(this).enqueue(workRequest);
                } else if (bundle.get("action").equals("ECALLEND")) {
                    //오래된 푸쉬 차단
                    long timestamp = Long.parseLong(bundle.get("timestamp").toString());
                    if (!isRecentTimestamp(timestamp)) {
                        return;
                    }
                    Data.Builder builder = new Data.Builder();
                    for (String key : bundle.keySet()) {
                        Object value = bundle.get(key);
                        if (value != null) {
                            builder.putString(key, value.toString());
                        }
                    }
                    // Same copy as the call-start branch, but with FORCE_STOP and no tag, so
                    // cancelAllWorkByTag("ECALL") does not cancel this end request.
                    builder.putString("intent_action", "FORCE_STOP");

                    OneTimeWorkRequest workRequest =
                            new OneTimeWorkRequest.Builder(ForegroundWorker.class)
                                    .setInputData(builder.build())
                                    .build();

                    WorkManager.getInstance(this).enqueue(workRequest);
                } else if (bundle.get("action").equals("logout_f")) {
                    // Forced logout only acts when the process is at IMPORTANCE_CACHED or more
                    // important; if MainActivity is alive the logout runs on the main thread,
                    // otherwise MainActivity is started with the sign-out path in the
                    // "force_logout_url" extra.
                    if (isAppRunning()) {
                        if (GlobalApplication.getInstance().isMainActivityAlive()) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                triggerForceLogout();
                            });
                            Log.d("FCMMessaginService", "MainActivity alive - triggered force logout");
                        } else {
                            Intent startIntent = new Intent(this, MainActivity.class);
                            // NEW_TASK is required to start an activity from a service context;
                            // SINGLE_TOP reuses the activity if it is already on top.
                            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startIntent.putExtra("force_logout_url", "Member/SignOutForce");
                            startActivity(startIntent);
                        }
                    } else {
                        Log.d("FCMMessaginService", "App not running, skipping force logout");
                    }
                } else {
                    // Any other action is an ordinary notice and clears the receiver flag.
                    saveReceiverState(false);

                NotificationCompat.Builder notificationBuilder = null;

                message = bundle.get("message").toString();
                title = bundle.get("title").toString();
                // "image" chooses the large icon: 1 and 2 map to the two resources below, and any
                // other number leaves 0, meaning no large icon; for example image "3" posts
                // without one.
                int image = Integer.parseInt(bundle.get("image").toString());
                switch (image) {
                    case 1:
                        largeIcon = DimenRes.imageMargin;
                        break;
                    case 2:
                        largeIcon = DimenRes.fabMargin;
                        break;
                    default:
                        largeIcon = 0;
                }
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                notificationBuilder = new NotificationCompat.Builder(
                        this, channel_id)
                        .setContentTitle(title)
                        .setSmallIcon(getSmallIcon())
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setGroup("EALIMI_NOTI_GROUP")
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setExtras(bundle);

                if (largeIcon != 0) {
                    notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), largeIcon));
                }

                // Group summary for every "EALIMI_NOTI_GROUP" notification; it always uses id 0,
                // so each message replaces the single summary instead of adding another.
                Notification notification = new NotificationCompat.Builder(this, channel_id)
                        .setContentTitle(getText(StringRes.summaryTitle))
                        .setContentText(getText(StringRes.summaryText))
                        .setSmallIcon(getSmallIcon())
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(getText(StringRes.summaryBigText)))
                        .setGroup("EALIMI_NOTI_GROUP")
                        .setGroupSummary(true)
                        .build();

                // The id is the current time in milliseconds cut to an int, so messages posted in
                // different milliseconds stay as separate notifications.
                notificationManager.notify((int)System.currentTimeMillis(), notificationBuilder.build());
                notificationManager.notify(0, notification);
            }
        }
    }

    /**
     * Package of the default home-screen activity; used only for the log line in
     * onMessageReceived.
     */
    private String getLauncherPackageName() {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.activityInfo.packageName;
    }

    private int getSmallIcon() {
        return DimenRes.slidingpaneSlooperMargin;
    }

    private String getRunningAppPackageName() {
        ActivityManager activityManager =
                (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> recentTasks =
                activityManager.getRunningTasks(10);
        return (recentTasks.size() > 0) ? recentTasks.get(0).topActivity.getPackageName() : "";
    }

    private boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    private void saveWasAppRunning(boolean isRunning) {
        getSharedPreferences("call_status", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("was_app_running", isRunning)
                .apply();
    }

    /**
     * True when a process named after this package is found with any importance other than
     * IMPORTANCE_EMPTY; the result is stored as was_app_running for the call flow.
     */
    private boolean isAppProcessAlive() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            String packageName = getPackageName();

            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(packageName)) {
                    Log.d("FCMMessaginService", "App process importance: " + process.importance);
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY;
                }
            }
        }
        Log.d("FCMMessaginService", "App process not found - was not running");
        return false;
    }


    /**
     * Unlike isAppProcessAlive, this counts the process as running when its importance is
     * IMPORTANCE_CACHED or lower (lower numbers are more important). It returns false when the
     * process list is null or has no entry for this package.
     */
    private boolean isAppRunning() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) return false;

        String packageName = getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(packageName)) {
                return process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            }
        }
        return false;
    }

    /**
     * The timestamp is taken as Unix seconds and accepted within 30 seconds either way; for
     * example, now 1000 with timestamp 975 gives diff 25 and passes, while 1031 gives 31 and
     * fails.
     */
    public static boolean isRecentTimestamp(long timestamp) {
        long now = System.currentTimeMillis() / 1000L;
        long diff = Math.abs(now - timestamp);
        return diff <= 30;
    }

    /**
     * Runs on the main looper and hands the sign-out path to GlobalApplication.
     */
    private static void triggerForceLogout() {
        GlobalApplication.getInstance().forceLogout("Member/SignOutForce");
    }


    /**
     * is_receiver becomes true after a call-start push and false after an ordinary notice;
     * call-end and logout pushes leave it unchanged.
     */
    private void saveReceiverState(boolean isReceiver) {
        getSharedPreferences("call_status", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("is_receiver", isReceiver)
                .apply();
    }

    /**
     * Returns false when the flag was never written or has been cleared.
     */
    public static boolean isReceiver(Context context) {
        return context.getSharedPreferences("call_status", Context.MODE_PRIVATE)
                .getBoolean("is_receiver", false);
    }

    public static void clearReceiverFlag(Context context) {
        context.getSharedPreferences("call_status", Context.MODE_PRIVATE)
                .edit()
                .remove("is_receiver")
                .apply();
    }

    /**
     * Removes both call keys in one edit; apply writes to disk asynchronously, but a read made
     * right after already sees both keys removed.
     */
    public static void clearCallStatus(Context context) {
        context.getSharedPreferences("call_status", Context.MODE_PRIVATE)
                .edit()
                .remove("is_receiver")
                .remove("was_app_running")
                .apply();
        Log.d("FCMMessaginService", "Call status cleared");
    }

    /**
     * True only when every permission in requiredPermissions is granted; the denied ones stay in
     * deniedPermissions until the next call.
     */
    public boolean hasNotificationPermission() {
            deniedPermissions = new ArrayList<>();
            for (String permission : requiredPermissions) {
                if ((ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)) {
                    deniedPermissions.add(permission);
                }
            }
            if (!deniedPermissions.isEmpty())
                return false;
        return true;
    }
}
