package com.pririza.ealimi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.webkit.WebView;
import app.common.UriQueryParser;
import com.pririza.ealimi.fcm.FCMMessaginService;
import java.nio.file.Files;
import java.util.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import standin.WebServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * LINK percent-encodes the page URL and the Korean title, so the & and = inside PAGE survive
     * as a single parameter value.
     */
    private static final String PAGE = "https://www.service.example/Board/View?boardSeq=1024&no=5", TITLE = "가정 통신문",
            LINK = "?shareURL=" + Uri.encode(PAGE) + "&shareTitle=" + Uri.encode(TITLE);
    private WebServiceStandIn web;

    @Before
    public void setUp() throws Exception {
        web = WebServiceStandIn.start(Files.createTempDirectory("sh").toFile());
        AppTestSupport.pointAt(web.baseUrl());
    }

    @After
    public void tearDown() throws Exception {
        web.stop();
        AppTestSupport.resetStatics();
    }

    private MainActivity launch() throws Exception {
        MainActivity a = AppTestSupport.launch().get();
        ShadowWebView w = AppTestSupport.shadowWebView(a);
        AppTestSupport.idleUntil(() -> web.baseUrl().equals(w.getLastLoadedUrl()), 10000);
        // Drains activities started during launch, so started() later returns only share intents.
        while (started() != null) { }
        return a;
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void open(MainActivity a, String link) throws Exception {
        WebView v = AppTestSupport.webView(a);
        assertTrue(shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, "com.pririza.alimi://" + link));
    }

    private static String registrationScript(MainActivity a) throws Exception {
        // A new token followed by a page finish makes the activity evaluate updateDeviceInfo,
        // which is returned as the last script.
        Robolectric.buildService(FCMMessaginService.class).create().get().onNewToken("t1");
        ShadowWebView w = AppTestSupport.shadowWebView(a);
        w.getWebViewClient().onPageFinished(AppTestSupport.webView(a), w.getLastLoadedUrl());
        return w.getLastEvaluatedJavascript();
    }

    @Test
    public void kakaoShareStartsTheShareClientsIntent() throws Exception {
        MainActivity a = launch();
        open(a, "shareKakao" + LINK);
        // The started intent carries the share template as JSON in template_json. The image is a
        // fixed login logo on the shared page's host.
        JSONObject t = new JSONObject(started().getData().getQueryParameter("template_json")), c = t.getJSONObject("content");
        JSONArray bs = t.getJSONArray("buttons");
        JSONObject b = bs.getJSONObject(0);
        assertEquals(TITLE, c.getString("title"));
        assertEquals("https://www.service.example/Image/login/login_logo3.gif", c.getString("image_url"));
        assertEquals(PAGE, c.getJSONObject("link").getString("web_url"));
        assertEquals(1, bs.length());
        assertEquals("웹에서 확인", b.getString("title"));
        assertEquals(PAGE, b.getJSONObject("link").getString("mobile_web_url"));

        // An empty shareURL shows no toast. A missing shareURL starts nothing and shows the toast
        // instead.
        open(a, "shareKakao?shareURL=&shareTitle=t");
        assertNull(ShadowToast.getLatestToast());
        open(a, "shareKakao?shareTitle=t");
        assertNull(started());
        assertEquals("a link needs a web URL", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bandShareNeedsTheBandApp() throws Exception {
        MainActivity a = launch();
        // Without a launcher entry for the band package, the page is told useNaverband is false
        // and the share starts nothing.
        assertTrue(registrationScript(a).contains("\"useNaverband\":false"));
        open(a, "shareNaverband" + LINK);
        assertNull(started());

        String band = "com.nhn.android.band";
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = band;
        ri.activityInfo.name = band + ".Main";
        // Registers a launcher activity for the band package, so the app now counts as installed.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(band), ri);
        open(a, "shareNaverband" + LINK);
        Intent i = started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("bandapp://create/post", i.getData().buildUpon().clearQuery().toString());
        // text holds the title, CRLF and the page URL; route holds the page URL. The order shown
        // is what is compared.
        assertEquals(TITLE + "\r\n" + PAGE + " " + PAGE, i.getData().getQueryParameter("text") + " " + i.getData().getQueryParameter("route"));
        // A freshly launched activity then reports useNaverband as true.
        assertTrue(registrationScript(launch()).contains("\"useNaverband\":true"));
    }

    @Test
    public void queryParsingRules() {
        // For a repeated key the last value wins, a key without = maps to an empty string, values
        // are percent-decoded and split only at the first =, and a trailing & adds nothing. The
        // TreeMap sorts the keys for the comparison.
        Map<?, ?> q = new TreeMap<>(UriQueryParser.parseQuery(Uri.parse("x://h?a=1&a=2&b&c=%26%3D%20&d=x=y&")));
        assertEquals("{a=2, b=, c=&= , d=x=y}", q.toString());
        assertTrue(UriQueryParser.parseQuery(Uri.parse("x://h/p")).isEmpty());
        // An opaque URI such as mailto has no query parameters to read, and the parser throws
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> UriQueryParser.parseQuery(Uri.parse("mailto:a@b?x=1")));
    }
}
