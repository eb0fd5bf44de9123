/*
 * Sends push messages, token refreshes and page calls through the real Firebase service classes,
 * then checks notifications, toasts, ringing, vibration and scheduled work. setUp makes the
 * environment device-like: the process name, a home app, a ringtone that MediaPlayer can play,
 * ring volume and the notification permission. push() creates a fresh FCMMessaginService for each
 * message and idles the main looper, so effects are visible right away; incoming-call work is
 * waited for through WorkManager's ECALL tag. tearDown stops the WebServiceStandIn and resets
 * statics shared through AppTestSupport.
 */
package com.pririza.ealimi;

import static org.junit.Assert.*;
import static com.pririza.ealimi.fcm.FCMMessaginService.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.media.*;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.pririza.ealimi.fcm.*;
import com.pririza.ealimi.service.*;

import java.io.File;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import app.common.DeviceHelper;
import standin.*;

/** Push messages, the push token and the incoming-call work, started as Firebase and Android start them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private final ShadowActivityManager am = shadowOf(app.getSystemService(ActivityManager.class));
    private WebServiceStandIn web;

    @Before
    public void setUp() throws Exception {
        // as on a device: process name, a home app, a ringtone with ring volume
        app.getApplicationInfo().processName = app.getPackageName();
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        Uri tone = Uri.parse("content://media/internal/audio/media/1");
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, tone.toString());
        // Registers media info, a 60000 duration starting at 0, for the ringtone URI, so
        // ShadowMediaPlayer can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        web = WebServiceStandIn.start(new File("target"));
        AppTestSupport.pointAt(web.baseUrl());
    }

    @After
    public void tearDown() throws Exception {
        web.stop();
        AppTestSupport.resetStatics();
    }

    private void push(String... kv) {
        Bundle b = new Bundle();
        // Takes alternating key and value strings; an odd count fails with an index error on the
        // last key.
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        Robolectric.buildService(FCMMessaginService.class).create().get().onMessageReceived(new RemoteMessage(b));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String now(long plus) {
        // Epoch seconds shifted by plus, as a string, which is the form the timestamp field of a
        // push takes.
        return String.valueOf(System.currentTimeMillis() / 1000 + plus);
    }

    private List<WorkInfo> ecall() {
        // Turns the checked exceptions of the future into an AssertionError, so the method works
        // inside idleUntil lambdas.
        try { return WorkManager.getInstance(app).getWorkInfosByTag("ECALL").get(); } catch (Exception e) { throw new AssertionError(e); }
    }

    private void awaitEcall(int n) throws Exception {
        // Requires exactly n ECALL work entries, all SUCCEEDED. Every earlier entry counts, so n
        // grows by one with each fresh call push.
        AppTestSupport.idleUntil(() -> ecall().size() == n && ecall().stream().allMatch(w -> w.getState() == WorkInfo.State.SUCCEEDED), 10000);
    }

    private Ringtone ringtone() throws Exception {
        // Reads the private ringtone field of the static ringerAlarm reflectively; this fails if
        // ringerAlarm is null.
        return (Ringtone) AppTestSupport.getField(ForegroundWorker.ringerAlarm, "ringtone");
    }

    private Intent saved(PendingIntent p) {
        return shadowOf(p).getSavedIntent();
    }

    @Test
    public void plainMessageNotifiesUnderSummaryAndToastsInFront() throws Exception {
        push("action", "NOTICE", "message", "m1", "title", "t1", "image", "3", "params0", "p0");
        // With no MainActivity task on top, a message posts a notification and shows no toast.
        assertNull(ShadowToast.getLatestToast());
        // Two notifications are expected: the group summary under id 0 and the message itself,
        // which opens MainActivity with params0 carried over.
        assertEquals(2, shadowOf(nm).size());
        Notification summary = shadowOf(nm).getNotification(0);
        Notification n = shadowOf(nm).getAllNotifications().stream().filter(x -> x != summary).findFirst().get();
        assertEquals("ealimi_push", n.getChannelId());
        assertEquals("m1", n.extras.getString("message"));
        assertEquals("t1", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = saved(n.contentIntent);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("p0", open.getStringExtra("params0"));
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals(n.getGroup(), summary.getGroup());
        assertFalse(isReceiver(app));

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        // Making MainActivity the top task puts the app in front. Then a CHAT push toasts its own
        // message, while a NOTICE toasts the fixed Korean text.
        am.setTasks(List.of(task));
        push("action", "CHAT", "message", "hello", "title", "t2", "image", "0");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        push("action", "NOTICE", "message", "m3", "title", "t3", "image", "0");
        assertEquals("새로운 e알리미가 도착하였습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callPushRingsByRingerModeAndEndOrDismissStopsIt() throws Exception {
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // A timestamp 20 seconds old is still within the accepted window, so the work runs and
        // rings. It posts notification 888 on the ealimi_call channel with the roomId and sets the
        // receiver flag.
        push("action", "ECALLRES", "timestamp", now(-20), "roomId", "R1");
        awaitEcall(1);
        Ringtone ring = ringtone();
        assertTrue(ring.isPlaying());
        Notification call = shadowOf(nm).getNotification(888);
        assertEquals("ealimi_call", call.getChannelId());
        assertEquals("R1", saved(call.contentIntent).getStringExtra("roomId"));
        assertTrue(isReceiver(app));

        push("action", "ECALLEND", "timestamp", now(0));
        // ECALLEND removes notification 888, clears the receiver flag, stops the ringtone and
        // releases ringerAlarm.
        AppTestSupport.idleUntil(() -> shadowOf(nm).getNotification(888) == null && !isReceiver(app), 10000);
        assertFalse(ring.isPlaying());
        assertNull(ForegroundWorker.ringerAlarm);

        // Pushes 31 seconds old and 32 seconds ahead are outside the window. awaitEcall(2) below
        // shows they scheduled no work, yet the receiver flag and was_app_running are still set.
        push("action", "ECALLRES", "timestamp", now(-31));
        push("action", "ECALLRES", "timestamp", now(32));
        assertTrue(isReceiver(app));
        SharedPreferences status = app.getSharedPreferences("call_status", 0);
        assertTrue(status.getBoolean("was_app_running", false));
        // clearReceiverFlag keeps was_app_running; only clearCallStatus removes it.
        clearReceiverFlag(app);
        assertFalse(isReceiver(app));
        assertTrue(status.contains("was_app_running"));
        clearCallStatus(app);
        assertFalse(status.contains("was_app_running"));
        long s;
        boolean recent;
        // Checks the window edges: plus and minus 30 seconds are accepted, 31 is rejected. The
        // check is repeated if the clock second changed in the meantime, so all four checks used
        // the same current second.
        do {
            s = Long.parseLong(now(0));
            recent = isRecentTimestamp(s - 30) && isRecentTimestamp(s + 30) && !isRecentTimestamp(s - 31) && !isRecentTimestamp(s + 31);
        } while (!now(0).equals("" + s));
        assertTrue(recent);

        ShadowVibrator vib = shadowOf(app.getSystemService(Vibrator.class));
        // In vibrate mode the call vibrates without the ringtone. Sending the notification's
        // deleteIntent, as a dismiss does, removes the notification and stops the vibration.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        push("action", "ECALLRES", "timestamp", now(0));
        awaitEcall(2);
        assertTrue(vib.isVibrating());
        assertFalse(ringtone().isPlaying());
        shadowOf(nm).getNotification(888).deleteIntent.send();
        idle();
        assertNull(shadowOf(nm).getNotification(888));
        assertFalse(vib.isVibrating());

        // In silent mode the work still succeeds but neither rings nor vibrates.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        push("action", "ECALLRES", "timestamp", now(0));
        awaitEcall(3);
        assertFalse(ringtone().isPlaying());
        assertFalse(vib.isVibrating());
    }

    @Test
    public void pageEndsTheRingingCallWorkOnlyWhileItsNotificationShows() throws Exception {
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        push("action", "ECALLRES", "timestamp", now(0), "roomId", "R5");
        awaitEcall(1);
        Ringtone ring = ringtone();
        assertTrue(ring.isPlaying() && shadowOf(nm).getNotification(888) != null && isReceiver(app));
        // Reaches the JsBridge registered as ealimi on a freshly launched activity's WebView, the
        // same object the page calls.
        JsBridge page = (JsBridge) AppTestSupport.shadowWebView(AppTestSupport.launch().get()).getJavascriptInterface("ealimi");
        // Code 3 while notification 888 shows ends the ringing: the notification goes, ringerAlarm
        // is released and call_status is emptied.
        page.startForegroundWorker("3");
        AppTestSupport.idleUntil(() -> shadowOf(nm).getNotification(888) == null, 10000);
        assertFalse(ring.isPlaying());
        assertNull(ForegroundWorker.ringerAlarm);
        assertTrue(app.getSharedPreferences("call_status", 0).getAll().isEmpty());
        page.startForegroundWorker("1");
        // Code 1, sent after the notification is gone, still enqueues work, giving two entries
        // tagged with the ForegroundWorker class name.
        assertEquals(2, WorkManager.getInstance(app).getWorkInfosByTag(ForegroundWorker.class.getName()).get().size());
    }

    @Test
    public void withoutPermissionNothingRuns() throws Exception {
        // With the notification permission denied, a message, a call push and a logout push all
        // leave no notification, work, started activity or receiver flag.
        shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS");
        push("action", "NOTICE", "message", "m", "title", "t", "image", "0");
        push("action", "ECALLRES", "timestamp", now(0));
        push("action", "logout_f");
        assertEquals(0, shadowOf(nm).size());
        assertTrue(ecall().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(isReceiver(app));
    }

    @Test
    public void logoutPushLogsOutLiveAppOrStartsIt() throws Exception {
        push("action", "logout_f");
        // With no live activity, a logout push starts MainActivity with the relative sign-out
        // path, which the created activity loads against the base URL.
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals("Member/SignOutForce", start.getStringExtra("force_logout_url"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, start).create();
        ShadowWebView shadow = AppTestSupport.shadowWebView(c.get());
        String out = web.baseUrl() + "Member/SignOutForce";
        assertEquals(out, shadow.getLastLoadedUrl());
        c.start().resume().visible();
        // Waits until the resumed activity has moved on to the base URL, so a later load of the
        // sign-out page can be attributed to the next push.
        AppTestSupport.idleUntil(() -> web.baseUrl().equals(shadow.getLastLoadedUrl()), 10000);
        shadowOf(app).clearNextStartedActivities();
        // With the app live, a logout push reloads the sign-out page in the existing WebView and
        // starts no activity.
        push("action", "logout_f");
        assertEquals(out, shadow.getLastLoadedUrl());
        assertNull(shadowOf(app).getNextStartedActivity());

        // With an empty process list, a logout push leaves the loaded page at the base URL.
        am.setProcesses(List.of());
        AppTestSupport.webView(c.get()).loadUrl(web.baseUrl());
        push("action", "logout_f");
        assertEquals(web.baseUrl(), shadow.getLastLoadedUrl());
    }

    @Test
    public void openingFromPushTellsPageAndJoinsCallAsCallee() throws Exception {
        SignallingStandIn sig = SignallingStandIn.start();
        try {
            MainActivity.ecallBaseUrl = sig.url();
            ActivityController<MainActivity> c = AppTestSupport.launch();
            ShadowWebView shadow = AppTestSupport.shadowWebView(c.get());
            AppTestSupport.idleUntil(() -> web.baseUrl().equals(shadow.getLastLoadedUrl()), 10000);
            // A CHAT intent is passed to the page as onPushAction and creates no signalingClient.
            c.newIntent(new Intent(app, MainActivity.class).putExtra("action", "CHAT").putExtra("params0", "R6"));
            assertEquals("onPushAction(\"CHAT\", \"R6\", \"null\", \"null\", \"null\", \"null\")", shadow.getLastEvaluatedJavascript());
            assertNull("a chat push starts no call", AppTestSupport.getField(c.get(), "signalingClient"));
            // An ECALLRES intent also sets caller N and toMemberId from params1, then joins the
            // room through signalling.
            c.newIntent(new Intent(app, MainActivity.class).putExtra("action", "ECALLRES").putExtra("params0", "R7").putExtra("params1", "M2"));
            assertEquals("onPushAction(\"ECALLRES\", \"R7\", \"M2\", \"null\", \"null\", \"null\")", shadow.getLastEvaluatedJavascript());
            assertEquals("N", c.get().callParams.getString("caller"));
            assertEquals("M2", c.get().callParams.getString("toMemberId"));
            AppTestSupport.idleUntil(() -> sig.events().contains("ecallSocketJoin:R7"), 10000);

            // A FORCE_STOP intent posts notification 888, whose open intent carries the roomId
            // from that intent.
            c.newIntent(new Intent("FORCE_STOP").putExtra("roomId", "R8"));
            AppTestSupport.idleUntil(() -> shadowOf(nm).getNotification(888) != null, 10000);
            assertEquals("R8", saved(shadowOf(nm).getNotification(888).contentIntent).getStringExtra("roomId"));
        } finally {
            sig.stop();
        }
    }

    @Test
    public void newTokenIsStoredBroadcastAndRegistered() throws Exception {
        MainActivity activity = AppTestSupport.launch().get();
        List<String> got = new ArrayList<>();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i.getStringExtra("push_token")); }
        }, new IntentFilter("com.pririza.ealimi.REGISTERED_GCM"));
        // onNewToken broadcasts REGISTERED_GCM with the token, stores it under PushInfo and
        // updates the live activity's deviceInfo.
        Robolectric.buildService(FCMMessaginService.class).create().get().onNewToken("tokA");
        idle();
        assertEquals(List.of("tokA"), got);
        assertEquals("tokA", app.getSharedPreferences("PushInfo", 0).getString("pushToken", null));
        assertEquals("tokA", activity.deviceInfo.getPushToken());

        // where Firebase keeps the token it refreshed
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|100000000000|*", "tokB").commit();
        // onTokenRefresh reads the token from that preference, so tokB is broadcast and stored the
        // same way.
        Robolectric.buildService(FCMInstanceIdService.class).create().get().onTokenRefresh();
        idle();
        assertEquals(List.of("tokA", "tokB"), got);
        assertEquals("tokB", app.getSharedPreferences("PushInfo", 0).getString("pushToken", null));
        assertEquals("tokB", DeviceHelper.getDeviceInfo(app).getPushToken());

        // A BADGE_URL broadcast shows its badge_url text as an alert dialog message.
        lbm.sendBroadcast(new Intent("com.pririza.ealimi.BADGE_URL").putExtra("badge_url", "3 new"));
        idle();
        assertEquals("3 new", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void voipServiceRunsInForegroundAndStops() throws Exception {
        ActivityController<MainActivity> c = AppTestSupport.launch();
        JsBridge page = (JsBridge) AppTestSupport.shadowWebView(c.get()).getJavascriptInterface("ealimi");
        // Code 1 starts BackgroundService with SERVICE_START; the service's start command puts it
        // in the foreground with an ealimi_call notification.
        page.controlVoipService("1");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("SERVICE_START", start.getAction());
        ServiceController<BackgroundService> svc = Robolectric.buildService(BackgroundService.class, start).create().startCommand(0, 1);
        assertTrue(shadowOf(svc.get()).isLastForegroundNotificationAttached());
        assertEquals("ealimi_call", shadowOf(svc.get()).getLastForegroundNotification().getChannelId());

        // Code 2 starts nothing until the activity manager lists BackgroundService as running; it
        // then sends SERVICE_STOP, which stops the foreground state and the service itself.
        page.controlVoipService("2");
        assertNull(shadowOf(app).getNextStartedService());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BackgroundService.class);
        am.setServices(List.of(running));
        page.controlVoipService("2");
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("SERVICE_STOP", stop.getAction());
        svc.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        assertTrue(shadowOf(svc.get()).isForegroundStopped());

        // Code 0 sends SERVICE_STOP, and destroying the activity sends FORCE_STOP to the service.
        page.controlVoipService("0");
        assertEquals("SERVICE_STOP", shadowOf(app).getNextStartedService().getAction());
        c.pause().stop().destroy();
        assertEquals("FORCE_STOP", shadowOf(app).getNextStartedService().getAction());
    }
}
