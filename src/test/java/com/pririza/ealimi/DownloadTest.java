/*
 * Exercises the app's three download paths: the WebView's DownloadListener, the bridge's
 * downloadFilesFromJson batch, and the long-press image menu that hands requests to
 * DownloadManager. setUp puts external storage and the public directories under one temporary
 * root. It also drains the activities started during launch, so each test sees only its own
 * intents. The tests follow the progress dialog, the completion popup or toast, the saved bytes
 * and names, and the retries after storage is granted under request codes 101 and 103.
 */
package com.pririza.ealimi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;

import standin.WebServiceStandIn;

/** Page, batch and image downloads against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadTest.Scanner.class)
public class DownloadTest {
    private WebServiceStandIn web;
    private MainActivity act;
    private File dl;

    /** The device's media scanner calls back when done; Robolectric's never does. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        /**
         * Reports the first path as scanned at once, with a null URI, so code waiting for the scan
         * callback carries on.
         */
        @Implementation
        protected static void scanFile(Context c, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener l) {
            l.onScanCompleted(paths[0], null);
        }
    }

    @Before
    public void setUp() throws Exception {
        // as on a device, Downloads lies under the external storage root that the FileProvider shares
        java.nio.file.Path sd = RuntimeEnvironment.getTempDirectory().create("sd");
        // Both the storage root and the public directories point at sd, so Downloads is the
        // external/Download path that the provider URI below names.
        ShadowEnvironment.setExternalStorageDirectory(sd);
        ShadowEnvironment.setExternalStoragePublicDirectory(sd);
        web = WebServiceStandIn.start(Files.createTempDirectory("up").toFile());
        AppTestSupport.pointAt(web.baseUrl());
        act = AppTestSupport.launch().get();
        // Drains every activity started during launch, so later getNextStartedActivity calls
        // return only what the test triggers.
        while (shadowOf(act).getNextStartedActivity() != null) { }
        dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @After
    public void tearDown() throws Exception {
        web.stop();
        AppTestSupport.resetStatics();
    }

    private void pageDownload(String url) throws Exception {
        // The arguments are URL, user agent, content disposition, MIME type and length, fixed for
        // every download here.
        AppTestSupport.shadowWebView(act).getDownloadListener().onDownloadStart(url, "ua", "attachment", "*/*", 3);
    }

    private View popup() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The download finishes off the main thread, so this waits up to ten seconds for the
        // completion popup.
        AppTestSupport.idleUntil(() -> app.getLatestPopupWindow() != null, 10000);
        return app.getLatestPopupWindow().getContentView();
    }

    private void idleForToasts(int count) throws Exception {
        AppTestSupport.idleUntil(() -> ShadowToast.shownToastCount() >= count, 10000);
    }

    private void grantStorage(int requestCode) {
        ShadowActivity.PermissionsRequest r = shadowOf(act).getLastRequestedPermission();
        assertEquals(requestCode, r.requestCode);
        // Grants with two results, matching the two storage permissions the request names.
        act.onRequestPermissionsResult(requestCode, r.requestedPermissions, new int[] {0, 0});
    }

    @Test
    public void pageDownloadSavedUnderServerNameAndOpened() throws Exception {
        web.addDownload("d/r a.hwp", new byte[] {1, 2, 3});
        // The space is encoded in the URL, but the file is saved as "r a.hwp", the name the server
        // gives it.
        pageDownload(web.baseUrl() + "download/d/r%20a.hwp");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        View popup = popup();
        assertFalse(progress.isShowing());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(dl, "r a.hwp").toPath()));
        // The popup shows the saved file name on its first line, above the completion message.
        assertEquals("r a.hwp\n다운로드가 완료되었습니다.", ((TextView) popup.findViewById(R.id.text_message)).getText().toString());
        popup.findViewById(R.id.button_open).performClick();
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is shared through the app's FileProvider, with the space encoded again as %20
        // in the content URI.
        assertEquals("content://com.pririza.ealimi.provider/external/Download/r%20a.hwp", view.getDataString());
        // The MIME type comes from the .hwp extension.
        assertEquals("application/hwp", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // the storage grant (101) fetches the pending download again, beside the first file
        grantStorage(101);
        // The second save does not overwrite the first: " (1)" goes before the extension.
        AppTestSupport.idleUntil(() -> new File(dl, "r a (1).hwp").length() == 3, 10000);
    }

    @Test
    public void downloadFailuresAndUnknownType() throws Exception {
        pageDownload("htp://x/a.pdf");
        AppTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        assertEquals("다운로드 경로가 올바르지 않습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        idleForToasts(1);

        pageDownload(web.baseUrl() + "download/none.pdf");
        idleForToasts(2);
        // A 404 puts its status in the toast and leaves no file, not even an empty one.
        assertEquals("파일 저장에 실패하였습니다.(HTTP 404)", ShadowToast.getTextOfLatestToast());
        assertEquals(0, dl.list().length);

        web.addDownload("n.zzz", new byte[] {7});
        pageDownload(web.baseUrl() + "download/n.zzz");
        popup().findViewById(R.id.button_open).performClick();
        // An unknown extension still saves, but no activity handles the view intent, so only a
        // toast appears.
        assertEquals("연결된 애플리케이션이 없습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void severalFilesFromPage() throws Exception {
        web.addDownload("a.pdf", new byte[] {1, 2, 3, 4});
        web.addDownload("b.txt", new byte[] {5, 6});
        JsBridge js = (JsBridge) AppTestSupport.shadowWebView(act).getJavascriptInterface("ealimi");
        // Batch paths are relative to the base URL. Each saved name gets the date and time after
        // its stem, as in a_YYYYMMDD_HHMMSS.pdf.
        js.downloadFilesFromJson("[\"download/a.pdf\",\"download/b.txt\"]");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        idleForToasts(1);
        assertFalse(progress.isShowing());
        // Progress counts finished files: 2 of 2.
        assertEquals(2, progress.getProgress());
        assertEquals(2, progress.getMax());
        assertEquals("다운로드가 완료되었습니다.", ShadowToast.getTextOfLatestToast());
        String[] names = dl.list();
        Arrays.sort(names);
        assertTrue(names[0], names[0].matches("a_\\d{8}_\\d{6}\\.pdf"));
        assertTrue(names[1], names[1].matches("b_\\d{8}_\\d{6}\\.txt"));
        assertEquals(2, new File(dl, names[1]).length());

        js.downloadFilesFromJson("[\"download/none.pdf\"]");
        idleForToasts(2);
        assertEquals("파일 저장에 실패하였습니다.(HTTP 404)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filesWithoutDispositionOrExtensionSavedUnderUrlName() throws Exception {
        web.addDownload("readme", new byte[] {9});
        // With no Content-Disposition and no extension, the last path segment names the file, so
        // the second download becomes "readme (1)".
        for (String name : new String[] {"readme", "readme (1)"}) {
            pageDownload(web.baseUrl() + "raw/readme");
            AppTestSupport.idleUntil(() -> new File(dl, name).length() == 1, 10000);
        }
        JsBridge js = (JsBridge) AppTestSupport.shadowWebView(act).getJavascriptInterface("ealimi");
        js.downloadFilesFromJson("[\"raw/readme\"]");
        idleForToasts(1);
        assertEquals("다운로드가 완료되었습니다.", ShadowToast.getTextOfLatestToast());
        // The batch path adds the timestamp even to a name with no extension.
        assertTrue(Arrays.stream(dl.list()).anyMatch(n -> n.matches("readme_\\d{8}_\\d{6}")));
    }

    @Test
    public void imageSavedFromLongPressMenu() throws Exception {
        String img = web.baseUrl() + "img/p.png";
        WebView wv = AppTestSupport.webView(act);
        // The hit test reports an image at img, so the context menu offers to save it, and item 0
        // is the entry clicked.
        shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, img));
        assertTrue(wv.showContextMenu());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        ShadowDownloadManager dm = shadowOf((DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest req = shadowOf(dm.getRequest(0));
        assertEquals(img, req.getUri().toString());
        // DownloadManager is asked to save into Downloads under the URL's file name.
        assertEquals(new File(dl, "p.png").getPath(), req.getDestination().getPath());
        assertEquals("p.png", req.getTitle());
        assertEquals("파일을 다운로드합니다.", ShadowToast.getTextOfLatestToast());

        // Granting storage under request code 103 repeats the save, making a second request.
        grantStorage(103);
        assertEquals(2, dm.getRequestCount());
        shadowOf(act.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(wv.showContextMenu());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // With storage already granted, the menu's save issues exactly one more request, for a
        // total of three.
        assertEquals("saved once with storage granted", 3, dm.getRequestCount());
    }
}
