/*
 * Starts MainActivity under Robolectric against a local WebServiceStandIn and checks that the
 * activity places its WebView in the container with a JsBridge registered as ealimi. It then
 * checks that the activity loads the service's base URL and fetches the version file. setUp must
 * point the app at the service before launch, because MainActivity reads its static URLs when it
 * starts. tearDown stops the service and clears statics so the next test starts fresh. The test
 * fires onPageFinished by hand and prints the scripts the activity logged as evaluated.
 */
package com.pririza.ealimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import standin.WebServiceStandIn;

import java.nio.file.Files;

/** The app starts in its host against the web-service stand-in; also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private WebServiceStandIn web;

    @Before
    public void setUp() throws Exception {
        web = WebServiceStandIn.start(Files.createTempDirectory("uploads").toFile());
        // The activity requests this file at app/version.json after launch, which the second wait
        // below checks for.
        web.setVersionJson("{\"version\":\"1.0.0\",\"url\":\"market://details\",\"required\":\"N\"}");
        // Must run before launch, because it sets MainActivity's static baseUrl and serverHost,
        // which the activity reads when it starts.
        AppTestSupport.pointAt(web.baseUrl());
    }

    @After
    public void tearDown() throws Exception {
        web.stop();
        AppTestSupport.resetStatics();
    }

    @Test
    public void appStartsAndLoadsHomePage() throws Exception {
        MainActivity activity = AppTestSupport.launch().get();
        FrameLayout container = activity.findViewById(R.id.web_container);
        assertNotNull(activity.findViewById(R.id.loadingImage));
        ShadowWebView shadow = AppTestSupport.shadowWebView(activity);
        // The WebView is the container's first child.
        assertEquals(AppTestSupport.webView(activity), container.getChildAt(0));
        assertTrue(shadow.getJavascriptInterface("ealimi") instanceof JsBridge);

        // the push token lookup fails here (no Play services), and the failure loads the home page
        AppTestSupport.idleUntil(() -> web.baseUrl().equals(shadow.getLastLoadedUrl()), 10000);
        // Both waits idle the main looper, which also delivers the HTTP callbacks, and each is
        // capped at ten seconds.
        AppTestSupport.idleUntil(() -> web.requests().contains("GET /app/version.json"), 10000);
        System.out.println("loaded: " + shadow.getLastLoadedUrl());

        // Robolectric's WebView does not finish loading on its own, so the client's page-finished
        // callback is invoked directly.
        shadow.getWebViewClient().onPageFinished(AppTestSupport.webView(activity), shadow.getLastLoadedUrl());
        AppTestSupport.idleUntil(() -> shadow.getLastEvaluatedJavascript() != null, 5000);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            // The prefix is 19 characters long, so substring(19) prints only the script.
            if (item.msg.startsWith(">>>callJavascript: ")) {
                System.out.println("evaluated: " + item.msg.substring(19));
            }
        }
    }
}
