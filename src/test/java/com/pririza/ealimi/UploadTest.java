package com.pririza.ealimi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import standin.WebServiceStandIn;

/** Photo and attachment uploads from the page's links against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private WebServiceStandIn web;
    private File uploads;
    private MainActivity act;
    private WebView wv;
    private ShadowWebView sw;

    /** Names each document by its last path segment. */
    public static class Names extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[] {u.getLastPathSegment()});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        uploads = Files.createTempDirectory("up").toFile();
        web = WebServiceStandIn.start(uploads);
        AppTestSupport.pointAt(web.baseUrl());
        act = AppTestSupport.launch().get();
        wv = AppTestSupport.webView(act);
        sw = shadowOf(wv);
        // Drains any for-result start made during launch, so answer() pops the picker its own link
        // opened.
        while (shadowOf(act).getNextStartedActivityForResult() != null) { }
        Robolectric.setupContentProvider(Names.class, "docs");
        Robolectric.setupContentProvider(Names.class, "com.android.externalstorage.documents");
    }

    @After
    public void tearDown() throws Exception {
        web.stop();
        AppTestSupport.resetStatics();
    }

    /**
     * Asserts the link is taken over rather than loaded, then feeds RESULT_OK with data to the
     * next for-result start. If the link opened no picker, r is null and this throws.
     */
    private ShadowActivity.IntentForResult answer(String link, Intent data) {
        assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(wv, "com.pririza.alimi://" + link));
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK, data);
        return r;
    }

    /**
     * Registers the bytes a read of the URI returns; an unregistered URI, such as gone.txt below,
     * has nothing to read.
     */
    private Uri doc(String uri, String content) {
        Uri u = Uri.parse(uri);
        shadowOf(act.getContentResolver()).registerInputStream(u, new ByteArrayInputStream(content.getBytes()));
        return u;
    }

    /**
     * The first URI goes in via newRawUri with an empty label and the rest as extra items, so at
     * least one URI is needed.
     */
    private static Intent picked(Uri... uris) {
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    /** The params of the reply handed to the page function, whose files match the names as Filedata_0..n. */
    private JSONObject reply(String function, String... names) throws Exception {
        // String.valueOf keeps the wait from failing on null before any script has run.
        AppTestSupport.idleUntil(() -> String.valueOf(sw.getLastEvaluatedJavascript()).startsWith(function), 15000);
        String js = sw.getLastEvaluatedJavascript();
        // Takes the text from the first { to the last }, so the call's argument must be a single
        // JSON object.
        JSONObject o = new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
        JSONArray files = o.getJSONArray("files");
        assertEquals(names.length, files.length());
        for (int i = 0; i < names.length; i++) {
            JSONObject f = files.getJSONObject(i);
            assertEquals("Filedata_" + i, f.getString("field"));
            // Each entry of names is a regex matched against the whole file name.
            assertTrue(f.getString("name"), f.getString("name").matches(names[i]));
        }
        return o.getJSONObject("params");
    }

    @Test
    public void photosPostedWithLinkParams() throws Exception {
        // The gallery URI has no name provider, so its upload gets a generated name matching
        // image_\d+.jpg.
        Intent data = picked(doc("content://docs/p1.png", "one"), doc("content://gallery/9", "two"));
        ShadowActivity.IntentForResult pick = answer("uploadPhoto?boardId=7&title=a%20b", data);
        assertEquals(200, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        JSONObject params = reply("uploadEditer(", "p1\\.png", "image_\\d+\\.jpg");
        assertEquals("7", params.getString("boardId"));
        // title=a%20b in the link arrives decoded as a b.
        assertEquals("a b", params.getString("title"));
        assertEquals("one", read(uploads, "p1.png"));
        assertTrue(web.requests().contains("POST /Board/UploadEditorApp"));
    }

    @Test
    public void photoUploadFailureHidesProgressAndToasts() throws Exception {
        // Starting a page load shows the progress bar, so the failure path below has something to
        // hide.
        sw.getWebViewClient().onPageStarted(wv, web.baseUrl(), null);
        View bar = (View) AppTestSupport.getField(act, "progressBar");
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The server is down before the pick, so the upload itself fails.
        web.stop();
        // A single pick arrives via setData rather than ClipData.
        answer("uploadPhoto?boardId=7", new Intent().setData(doc("content://docs/p.jpg", "x")));
        AppTestSupport.idleUntil(() -> ShadowToast.shownToastCount() > 0, 30000);
        assertEquals("서버의 응답정보가 올바르지 않습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void attachmentsPostedWithCookiesAndUserAgent() throws Exception {
        CookieManager.getInstance().setCookie(web.baseUrl(), "sid=s1");
        Intent data = picked(doc("content://com.android.externalstorage.documents/document/a.txt", "aa"), doc("content://docs/b.pdf", "bbb"));
        ShadowActivity.IntentForResult choose = answer("uploadAttachFile?boardId=7", data);
        assertEquals(1, choose.requestCode);
        // The attachment picker is wrapped in a chooser, so the GET_CONTENT intent sits in
        // EXTRA_INTENT.
        Intent inner = choose.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
        assertEquals("*/*", inner.getType());
        assertTrue(inner.hasCategory(Intent.CATEGORY_OPENABLE) && inner.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        assertEquals("7", reply("uploadAttachFile(", "a\\.txt", "b\\.pdf").getString("boardId"));
        // The external-storage document turns up under getExternalFilesDir and the other one under
        // getCacheDir.
        assertEquals("aa", read(act.getExternalFilesDir(null), "a.txt"));
        assertEquals("bbb", read(act.getCacheDir(), "b.pdf"));
        Map<String, String> headers = web.lastHeaders("Board/UploadAttachApp");
        // The upload carries the WebView's cookies and user agent.
        assertTrue(headers.get("Cookie").contains("sid=s1"));
        assertEquals(wv.getSettings().getUserAgentString(), headers.get("User-Agent"));
    }

    @Test
    public void attachmentsRefusedOverTenFilesOrWithoutCookies() throws Exception {
        File f = new File(act.getCacheDir(), "c.txt");
        Files.write(f.toPath(), "c".getBytes());
        // Eleven copies of one file exceed the ten-file limit.
        Uri[] eleven = new Uri[11];
        Arrays.fill(eleven, Uri.fromFile(f));
        CookieManager.getInstance().setCookie(web.baseUrl(), "sid=s1");
        answer("uploadAttach?boardId=7", picked(eleven));
        assertEquals("최대 10개까지만 업로드할 수 있습니다", ShadowToast.getTextOfLatestToast());
        // One unreadable URI in the middle refuses the whole selection.
        answer("uploadAttach?boardId=7", picked(doc("content://docs/a.txt", "a"), Uri.parse("content://docs/gone.txt"), doc("content://docs/c.txt", "c")));
        assertEquals("업로드 할수 없는 파일입니다", ShadowToast.getTextOfLatestToast());

        // Without any cookie no upload is attempted. The 1.5 seconds of idling give a stray
        // request time to arrive before the check below.
        CookieManager.getInstance().removeAllCookies(null);
        answer("uploadAttach?boardId=7", picked(Uri.fromFile(f)));
        long end = System.currentTimeMillis() + 1500;
        AppTestSupport.idleUntil(() -> System.currentTimeMillis() > end, 5000);
        // This covers all three attempts in this test: none reached the server as a POST.
        assertFalse(web.requests().toString().contains("POST"));
    }
}
