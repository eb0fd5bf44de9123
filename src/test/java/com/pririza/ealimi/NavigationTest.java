/*
 * Drives MainActivity's WebView callbacks directly to check routing, page loading, dialogs,
 * lifecycle and intent handling. Each test launches the activity against the WebServiceStandIn
 * started in setUp and calls bind, which caches the controller, activity, WebView and its shadow
 * in fields shared by all helpers. Helpers call the WebViewClient or WebChromeClient directly
 * instead of loading real pages. launch drains previously started activities, so next() only
 * returns intents caused by the test itself. tearDown stops the service and resets statics, so
 * state does not leak between tests.
 */
package com.pririza.ealimi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.webkit.*;
import androidx.core.graphics.Insets;
import androidx.core.view.*;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import standin.*;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private WebServiceStandIn web;
    private String base;
    private ActivityController<MainActivity> ctl;
    private MainActivity a;
    private WebView wv;
    private ShadowWebView sw;

    @Before
    public void setUp() throws Exception {
        web = WebServiceStandIn.start(Files.createTempDirectory("up").toFile());
        base = web.baseUrl();
        AppTestSupport.pointAt(base);
    }

    @After
    public void tearDown() throws Exception {
        web.stop();
        AppTestSupport.resetStatics();
    }

    /**
     * Every helper reads these fields, so bind must run before any of them. The shadow gives
     * access to the registered clients and records loads, script evaluations and history calls.
     */
    private void bind(ActivityController<MainActivity> c) throws Exception {
        ctl = c;
        a = c.get();
        wv = AppTestSupport.webView(a);
        sw = shadowOf(wv);
    }

    private void launch(Intent i) throws Exception {
        bind(Robolectric.buildActivity(MainActivity.class, i).setup());
        // Waits up to 10000 for the first load of the base URL, so tests begin on a loaded start
        // page.
        AppTestSupport.idleUntil(() -> base.equals(sw.getLastLoadedUrl()), 10000);
        // Empties the queue of started activities left over from launch, so later next() calls see
        // only intents the test caused.
        while (shadowOf(a).getNextStartedActivity() != null) { }
    }

    private boolean go(String url) {
        // Returns the client's decision: true means the activity handled the link itself, and
        // false lets the WebView load it.
        return sw.getWebViewClient().shouldOverrideUrlLoading(wv, url);
    }

    private void finished(String path) {
        // Simulates a finished load of base plus path without any network traffic; an empty path
        // means the start page.
        sw.getWebViewClient().onPageFinished(wv, base + path);
    }

    private String js() {
        return sw.getLastEvaluatedJavascript();
    }

    /**
     * js() shows only the latest script, so this counts the activity's log lines for one exact
     * script. That lets a test prove a script ran once and was not repeated.
     */
    private long evaluated(String script) {
        return ShadowLog.getLogsForTag("MainActivity").stream().filter(l -> l.msg.equals(">>>callJavascript: " + script)).count();
    }

    private Intent next() {
        return shadowOf(a).getNextStartedActivity();
    }

    private void token() throws Exception {
        LocalBroadcastManager.getInstance(a).sendBroadcast(
                new Intent("com.pririza.ealimi.REGISTERED_GCM").putExtra("push_token", "tok"));
        // The local broadcast is delivered on the main looper, so the test idles until the
        // activity's deviceInfo holds the token before going on.
        AppTestSupport.idleUntil(() -> "tok".equals(a.deviceInfo.getPushToken()), 2000);
    }

    private static void click(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        // Idles the main looper so work posted by the button listener has finished before the
        // assertions run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private int badgeCalls() {
        // Counts the requests to the service whose text contains UnCheckCount, which is the badge
        // refresh.
        return (int) web.requests().stream().filter(r -> r.contains("UnCheckCount")).count();
    }

    @Test
    public void linksGoToHandlersOutsideOrRefreshTheBadge() throws Exception {
        launch(null);
        assertTrue(go("com.pririza.alimi://uploadAttach?a=1"));
        assertEquals(Intent.ACTION_CHOOSER, next().getAction());
        assertTrue(go("openexternalurl://example.org/p"));
        assertEquals("http://example.org/p", next().getDataString());
        assertTrue(go("openexternalurl://https://example.org/q"));
        assertEquals("https://example.org/q", next().getDataString());
        assertTrue(go("tel:0101234"));
        assertEquals(Intent.ACTION_DIAL, next().getAction());
        assertTrue(go("mailto:x@example.org"));
        assertEquals(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:x@example.org")).toUri(0), next().toUri(0));
        assertTrue(go("https://other.example/x"));
        assertEquals("https://other.example/x", next().getDataString());
        // A link under the base URL is not overridden and starts nothing, but its addrID value,
        // 77, is stored as the call roomId.
        assertFalse(go(base + "Board/List?addrID=77"));
        assertNull(next());
        assertEquals("77", a.callParams.getString("roomId"));
        // One badge request is expected by now; each later updateBadge link or Noti/ReceivedNoti
        // page must add exactly one more.
        AppTestSupport.idleUntil(() -> badgeCalls() == 1, 5000);
        go("comewutallealimi://app?action=updateBadge");
        AppTestSupport.idleUntil(() -> badgeCalls() == 2, 5000);
        go(base + "Noti/ReceivedNoti?id=3");
        AppTestSupport.idleUntil(() -> badgeCalls() == 3, 5000);
    }

    @Test
    public void joinAndSignInReloadWithDeviceParams() throws Exception {
        launch(null);
        token();
        // Join/Check is overridden and reloaded with six device parameters appended, keeping the
        // original k=v and without show. Member/SignIn below gets the same six parameters plus
        // show=Y.
        assertTrue(go(base + "Join/Check?k=v"));
        Uri u = Uri.parse(sw.getLastLoadedUrl());
        List<String> want = List.of(a.deviceInfo.getDeviceId(), "tok", android.os.Build.MODEL, "ANDROID", "1.0.0", "1");
        assertEquals(want, params(u));
        assertEquals("v", u.getQueryParameter("k"));
        assertNull(u.getQueryParameter("show"));
        assertTrue(go(base + "Member/SignIn"));
        u = Uri.parse(sw.getLastLoadedUrl());
        assertEquals(want, params(u));
        assertEquals("Y", u.getQueryParameter("show"));
    }

    /**
     * Reads the six device keys in a fixed order. A missing key yields null, so comparing the list
     * catches a dropped parameter as well as a wrong value.
     */
    private static List<String> params(Uri u) {
        List<String> l = new ArrayList<>();
        for (String k : "DeviceId PushToken DeviceModel OsType AppVersion AppCase".split(" ")) l.add(u.getQueryParameter(k));
        return l;
    }

    @Test
    public void pageStartAndFinishDriveLoadingAndRegistration() throws Exception {
        launch(null);
        // Message 8196 makes the loading image visible; onPageStarted then hides it and shows the
        // progress bar instead.
        a.uiHandler.sendEmptyMessage(8196);
        AppTestSupport.idleUntil(() -> a.findViewById(R.id.loadingImage).getVisibility() == View.VISIBLE, 2000);
        sw.getWebViewClient().onPageStarted(wv, base, null);
        AppTestSupport.idleUntil(() -> a.findViewById(R.id.loadingImage).getVisibility() == View.INVISIBLE, 2000);
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        wv.loadUrl(base + "Board/List");
        finished("Board/List");
        assertEquals(View.GONE, a.progressBar.getVisibility());
        // Finishing an inner page keeps the history and runs execAppForeground. Finishing the
        // start page (empty path) clears the history.
        assertFalse(sw.wasClearHistoryCalled());
        assertEquals("execAppForeground()", js());
        wv.loadUrl(base);
        finished("");
        assertTrue(sw.wasClearHistoryCalled());
        token();
        wv.loadUrl(base + "Board/List");
        finished("Board/List");
        // The count is still one, so finishing the same page again does not repeat
        // execAppForeground.
        assertEquals(1, evaluated("execAppForeground()"));
        wv.loadUrl(base + "Main/AddrList");
        finished("Main/AddrList");
        // Once a token is known, finishing Main/AddrList sends updateDeviceInfo with a JSON body
        // that carries PushToken.
        assertTrue(js(), js().startsWith("updateDeviceInfo('{") && js().contains("\"PushToken\":\"tok\""));
    }

    @Test
    public void launchPushActionReachesThePageAndEcallResJoinsAsCallee() throws Exception {
        SignallingStandIn sig = SignallingStandIn.start();
        try {
            // Points the call signalling at SignallingStandIn, so the join event can be observed
            // through sig.events().
            MainActivity.ecallBaseUrl = sig.url();
            launch(new Intent().putExtra("action", "ECALLRES").putExtra("params0", "r1").putExtra("params1", "m1"));
            finished("");
            // The push extras reach the page as six quoted arguments, and absent params2 to
            // params5 appear as the string "null".
            String push = "onPushAction(\"ECALLRES\", \"r1\", \"m1\", \"null\", \"null\", \"null\")";
            assertEquals(push, js());
            assertEquals("N", a.callParams.getString("caller"));
            AppTestSupport.idleUntil(() -> sig.events().contains("ecallSocketJoin:r1"), 10000);
            finished("");
            // A second finish of the start page repeats neither script, so each is counted exactly
            // once.
            assertEquals(List.of(1L, 1L), List.of(evaluated("execAppForeground()"), evaluated(push)));
        } finally {
            sig.stop();
        }
    }

    /**
     * Every method of this proxy returns the parsed Uri, so it only serves calls that return a
     * Uri, such as getUrl. A method with another return type would fail at the cast.
     */
    private WebResourceRequest req(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, x) -> Uri.parse(url));
    }

    @Test
    public void ecallSendSetsCallerRoomAndStartsRingback() throws Exception {
        launch(null);
        // Lets ShadowMediaPlayer accept any data source, so the ringback player can be prepared
        // and started.
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo());
        AudioManager am = a.getSystemService(AudioManager.class);
        // ecallSendReceive changes neither the audio mode nor the call parameters. ecallSend sets
        // roomId from fromAddrId (5), marks the caller as Y, switches the audio mode to
        // communication and starts the ringback.
        sw.getWebViewClient().shouldInterceptRequest(wv, req(base + "ecallSendReceive?fromAddrId=9"));
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(a.callParams.has("roomId"));
        sw.getWebViewClient().shouldInterceptRequest(wv, req(base + "ecallSend?fromAddrId=5"));
        assertEquals("5", a.callParams.getString("roomId"));
        assertEquals("Y", a.callParams.getString("caller"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(a.ringbackPlayer.isPlaying());
    }

    @Test
    public void scriptDialogsAnswerThePageAndPermissionsAreGranted() throws Exception {
        launch(null);
        List<Boolean> out = new ArrayList<>();
        JsResult[] r = new JsResult[3];
        // Each JsResult reports its boolean to out when it completes. A cancel is checked through
        // the shadow's cancelled flag instead.
        for (int i = 0; i < 3; i++) r[i] = new JsResult(x -> out.add(x.getResult()));
        WebChromeClient cc = sw.getWebChromeClient();
        // An alert from the DisConnection page is consumed with no dialog shown.
        assertTrue(cc.onJsAlert(wv, base + "DisConnection", "gone", r[0]));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        cc.onJsAlert(wv, base, "hi", r[0]);
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(cc.onJsConfirm(wv, base, "ok?", r[1]));
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(cc.onJsConfirm(wv, base, "ok?", r[2]));
        click(AlertDialog.BUTTON_NEGATIVE);
        // Two true results are expected: one from the alert and one from the confirmed dialog. The
        // negative button on r[2] shows up only as a cancel.
        assertEquals(List.of(true, true), out);
        assertTrue(shadowOf(r[2]).wasCancelled() && !shadowOf(r[1]).wasCancelled());
        String[] granted = new String[1];
        // A request from the base origin is granted exactly the resource it asked for; a request
        // from any other origin is denied.
        cc.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(base); }
            public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] r) { granted[0] = r[0]; }
            public void deny() { }
        });
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, granted[0]);
        granted[0] = null;
        cc.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://other.example/"); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] r) { granted[0] = r[0]; }
            public void deny() { granted[0] = "denied"; }
        });
        assertEquals("denied", granted[0]);
    }

    @Test
    public void sslErrorsCancelOrAskForWebViewUpdate() throws Exception {
        launch(null);
        // The WebView is set never to allow mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, wv.getSettings().getMixedContentMode());
        StringBuilder got = new StringBuilder();
        SslErrorHandler h = new SslErrorHandler() {
            public void proceed() { got.append("P"); }
            public void cancel() { got.append("C"); }
        };
        for (int b : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            // With the default user agent, either button ends in cancel, so the handler never
            // proceeds.
            sw.getWebViewClient().onReceivedSslError(wv, h, null);
            click(b);
        }
        assertEquals("CC", got.toString());
        // An old Chrome version in the user agent switches to a dialog whose positive button still
        // cancels, and then opens the WebView listing in the store.
        wv.getSettings().setUserAgentString("Mozilla/5.0 Chrome/53.0.2785.124 Mobile");
        sw.getWebViewClient().onReceivedSslError(wv, h, null);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("CCC", got.toString());
        assertEquals("market://details?id=com.google.android.webview", next().getDataString());
        ctl.pause().resume();
        // Returning from the store visit reloads the page once.
        assertEquals(1, sw.getReloadInvocations());
    }

    @Test
    public void backKeyWaitsThenGoesBackMainOrAsksToExit() throws Exception {
        launch(null);
        wv.loadUrl(base + "Board/List");
        // While Board/List has been requested but not finished, back does nothing. After the
        // finish, back loads base plus Main.
        a.onBackPressed();
        assertEquals(base + "Board/List", sw.getLastLoadedUrl());
        finished("Board/List");
        a.onBackPressed();
        assertEquals(base + "Main", sw.getLastLoadedUrl());
        // When the WebView can go back, back calls goBack and shows no dialog.
        sw.setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, sw.getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        wv.loadUrl(base + "Member/SignIn?x=1");
        // On the sign-in page, back asks to exit instead of going back; confirming finishes the
        // activity.
        a.onBackPressed();
        assertEquals(1, sw.getGoBackInvocations());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void lifecycleTellsThePageAndHidesTheScreen() throws Exception {
        launch(null);
        finished("Board/List");
        // FLAG_SECURE is set whenever the activity pauses or loses window focus and cleared when
        // it resumes or regains focus. Each resume also tells the page execAppForeground.
        ctl.pause();
        assertTrue(sec());
        ctl.resume();
        assertFalse(sec());
        assertEquals("execAppForeground()", js());
        ctl.windowFocusChanged(false);
        assertTrue(sec());
        ctl.windowFocusChanged(true);
        assertFalse(sec());
        ctl.pause();
        // Gaining focus while paused does not clear the flag: it is still set after stop, which
        // sends execAppBackground. Destroy sends execAppExit.
        a.onWindowFocusChanged(true);
        ctl.stop();
        assertTrue(sec());
        assertEquals("execAppBackground()", js());
        ctl.destroy();
        assertEquals("execAppExit()", js());
    }

    private boolean sec() {
        return (a.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void keyboardInsetsArePostedToThePage() throws Exception {
        launch(null);
        View box = a.findViewById(R.id.web_container);
        // Trace for 300: the page gets height 300 with isOpen true, top padding follows the 20
        // status bar, and bottom padding takes the keyboard's 300. With 0, isOpen is false and the
        // bottom falls back to the 40 navigation bar.
        for (int ime : new int[] {300, 0}) {
            ViewCompat.dispatchApplyWindowInsets(box, new WindowInsetsCompat.Builder()
                    .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, ime))
                    .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 20, 0, 0))
                    .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 40)).build());
            AppTestSupport.idleUntil(() -> js().contains("height: " + ime + "}"), 2000);
            assertTrue(js().contains("keyboardChange', isOpen: " + (ime > 0)));
            assertEquals(20, box.getPaddingTop());
            assertEquals(ime > 0 ? ime : 40, box.getPaddingBottom());
        }
    }

    @Test
    public void forceLogoutAndDirectCallFromIntents() throws Exception {
        // Clears the static WebView so create builds a fresh one. The activity is only created,
        // not resumed, to see the order in which it handles the intent extras.
        AppTestSupport.setStatic(MainActivity.class, "webView", null);
        String call = base + "Ecall/Call?addrID=1";
        bind(Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("force_logout_url", "Member/SignOutForce").putExtra("DIRECT_CALL_URL", call)).create());
        // The relative force_logout_url is resolved against the base and loaded first. The direct
        // call URL loads only after that page finishes.
        assertEquals(base + "Member/SignOutForce", sw.getLastLoadedUrl());
        finished("Member/SignOutForce");
        assertEquals(call, sw.getLastLoadedUrl());
        // The extra is removed from the intent once used, so a later recreation does not repeat
        // the call.
        assertFalse(a.getIntent().hasExtra("DIRECT_CALL_URL"));
        ctl.start().resume();
        // Once the activity is resumed, a new intent loads the direct call or the force logout URL
        // at once.
        ctl.newIntent(new Intent().putExtra("DIRECT_CALL_URL", call + "2"));
        assertEquals(call + "2", sw.getLastLoadedUrl());
        ctl.newIntent(new Intent().putExtra("force_logout_url", "Member/Out"));
        assertEquals(base + "Member/Out", sw.getLastLoadedUrl());
    }
}
