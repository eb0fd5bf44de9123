/*
 * Tests the methods JsBridge exposes to the page as the ealimi interface: server choice,
 * permission status and callbacks, printing, the Downloads folder and overlay settings, batch
 * downloads, WebView destruction and the phone's call state. setUp saves MainActivity.ecallBaseUrl
 * because chooseServer overwrites it, and tearDown restores it before clearing the other statics.
 * PrintRecorder replaces PrintManager.print to capture the job name. answer delivers permission
 * results through the activity-result path, as the system dialog does.
 */
package com.pririza.ealimi;

import static android.Manifest.permission.*;
import static com.pririza.ealimi.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.print.*;
import android.provider.*;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import standin.WebServiceStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsBridgeTest.PrintRecorder.class)
public class JsBridgeTest {
    private WebServiceStandIn web;
    private String ecallBaseUrl;
    private MainActivity a;
    private ShadowActivity sa;
    private JsBridge b;

    @Implements(PrintManager.class)
    public static class PrintRecorder {
        /**
         * Static, so the test can read the last job name without reaching the shadow instance.
         */
        static String job;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter d, PrintAttributes p) {
            job = name;
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        ecallBaseUrl = MainActivity.ecallBaseUrl;
        web = WebServiceStandIn.start(Files.createTempDirectory("u").toFile());
        pointAt(web.baseUrl());
        a = launch().get();
        sa = shadowOf(a);
        // Drops the activities started during launch, so the folder and overlay checks see only
        // their own intents.
        sa.clearNextStartedActivities();
        b = (JsBridge) shadowWebView(a).getJavascriptInterface("ealimi");
    }

    @After
    public void tearDown() throws Exception {
        MainActivity.ecallBaseUrl = ecallBaseUrl;
        web.stop();
        resetStatics();
    }

    @Test
    public void chooseServerSetsEachHostAndRebuildsTheWebView() throws Exception {
        // Each entry reads "serverHost baseUrl ecallBaseUrl" once the scheme and domain suffix are
        // stripped, in the dialog's item order.
        String[] hosts = {"app app/ call", "dev dev:9095/ test:5550", "dev dev:8095/ test:5550",
            "test test:9095/ test:5550", "test test:8095/ test:5550", "school school/ call"};
        for (int i = 0; i < hosts.length; i++) {
            WebView before = webView(a);
            b.chooseServer();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            assertEquals(hosts[i], (MainActivity.serverHost + " " + MainActivity.baseUrl + " " + MainActivity.ecallBaseUrl)
                    .replace("https://", "").replace(".service.example", ""));
            // Every choice builds a new WebView and attaches the bridge to it again.
            assertNotSame(before, webView(a));
            assertTrue(shadowWebView(a).getJavascriptInterface("ealimi") instanceof JsBridge);
        }
    }

    @Test
    public void permissionStatusAndRequestsWithCallback() throws Exception {
        shadowOf(a.getApplication()).grantPermissions(RECORD_AUDIO);
        JSONObject status = new JSONObject(b.getPermissionStatus());
        // The status object has five entries, with Y for granted and N otherwise.
        assertEquals(5, status.length());
        assertEquals("Y N", status.getString(RECORD_AUDIO) + " " + status.getString(READ_PHONE_STATE));
        // Settles the notification request made during launch before the test's own requests.
        answer(new String[] {POST_NOTIFICATIONS}, PackageManager.PERMISSION_GRANTED); // the launch's own request
        b.requestPermissionsWithCallback("[\"" + RECORD_AUDIO + "\"]", 7, "onPermission");
        // RECORD_AUDIO is already granted, so the callback runs at once with 0, "0" and "".
        assertEquals("onPermission(0, \"0\", \"\")", shadowWebView(a).getLastEvaluatedJavascript());
        String[] two = {RECORD_AUDIO, CALL_PHONE};
        String json = "[\"" + RECORD_AUDIO + "\",\"" + CALL_PHONE + "\"]";
        b.requestPermissionsWithCallback(json, 9, "onOther");
        assertEquals(9, sa.getLastRequestedPermission().requestCode);
        assertArrayEquals(two, sa.getLastRequestedPermission().requestedPermissions);
        // While the request is still open, the last script is still the earlier callback.
        assertEquals("onPermission(0, \"0\", \"\")", shadowWebView(a).getLastEvaluatedJavascript());
        answer(two, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals("onOther(0, \"0\", \"\")", shadowWebView(a).getLastEvaluatedJavascript());
        b.requestPermissionsWithCallback(json, 9, "onRefused");
        answer(two, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        // A denial calls back with 1, the first denied permission and a message.
        assertEquals("onRefused(1, \"" + CALL_PHONE + "\", \"Permission denied\")", shadowWebView(a).getLastEvaluatedJavascript());
    }

    /** Answers the app's open permission request as the system's dialog does, through the activity's result path. */
    private void answer(String[] names, int... results) {
        // Matches the request-permissions intent the activity started and returns the names and
        // results as extras.
        sa.receiveResult(a.getPackageManager().buildRequestPermissionsIntent(names), Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void printPageHandsTheViewToThePrintService() {
        b.printPage();
        assertEquals("View print", PrintRecorder.job);
    }

    @Test
    public void downloadFolderAndOverlaySettingsOpenForResult() {
        b.openDownloadFolder();
        ShadowActivity.IntentForResult tree = sa.getNextStartedActivityForResult();
        // The folder picker starts for a result with code 1234 and opens at the primary Download
        // tree.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE + " 1234", tree.intent.getAction() + " " + tree.requestCode);
        assertEquals("content://com.android.externalstorage.documents/tree/primary%3ADownload/",
                tree.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI).toString());
        ShadowSettings.setCanDrawOverlays(true);
        b.requestOverlayPermission();
        // When overlay permission is already held, nothing is started.
        assertNull(sa.getNextStartedActivityForResult());
        ShadowSettings.setCanDrawOverlays(false);
        b.requestOverlayPermission();
        ShadowActivity.IntentForResult overlay = sa.getNextStartedActivityForResult();
        // Without it, this package's overlay settings screen opens with request code 5.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION + " 5", overlay.intent.getAction() + " " + overlay.requestCode);
        assertEquals("package:" + a.getPackageName(), overlay.intent.getDataString());
    }

    @Test
    public void downloadFilesFromJsonSavesEachFileInDownloads() throws Exception {
        web.addDownload("notice.txt", "hello".getBytes());
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Makes sure the Downloads directory exists before it is listed below.
        dir.mkdirs();
        b.downloadFilesFromJson("[\"download/notice.txt\"]");
        idleUntil(() -> "다운로드가 완료되었습니다.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The saved name has a suffix between notice_ and .txt, so the file is found by prefix and
        // extension.
        File[] saved = dir.listFiles((d, n) -> n.startsWith("notice_") && n.endsWith(".txt"));
        assertEquals("hello", new String(Files.readAllBytes(saved[0].toPath())));
    }

    @Test
    public void destroyWebViewDestroysAndDropsIt() throws Exception {
        WebView view = webView(a);
        b.destroyWebView();
        assertTrue(shadowOf(view).wasDestroyCalled());
        // After destroying the view, the activity's static webView field is cleared.
        assertNull(webView(a));
    }

    @Test
    public void isCallInProgressAsksForPhoneStateThenReadsTheCallState() {
        // Without READ_PHONE_STATE it returns false and asks for that permission.
        assertFalse(b.isCallInProgress());
        assertArrayEquals(new String[] {READ_PHONE_STATE}, sa.getLastRequestedPermission().requestedPermissions);
        shadowOf(a.getApplication()).grantPermissions(READ_PHONE_STATE);
        ShadowTelephonyManager tm = shadowOf(a.getSystemService(TelephonyManager.class));
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Ringing and off-hook both count as a call in progress; only idle does not.
        assertTrue(b.isCallInProgress());
        tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(b.isCallInProgress());
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(b.isCallInProgress());
    }
}
