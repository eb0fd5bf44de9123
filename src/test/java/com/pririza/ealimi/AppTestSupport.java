/*
 * Shared helpers for the Robolectric tests. They launch MainActivity through its full lifecycle,
 * point its static URLs at a local service, reach private fields by reflection and idle the main
 * looper until asynchronous results arrive. Each test calls pointAt before launch and resetStatics
 * in tearDown. Without the reset, caches in FileProvider, WorkManagerImpl, DeviceHelper,
 * ForegroundWorker and the Firebase instances would carry one test's state into the next.
 */
package com.pririza.ealimi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android does; after each test resets what androidx, Firebase and the app keep in statics. */
final class AppTestSupport {

    /**
     * Each static is found by its private field name, so if one of those classes renames its
     * field, this throws NoSuchFieldException and the test fails.
     */
    static void resetStatics() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        for (String name : new String[] {"sDefaultInstance", "sDelegatedInstance"}) {
            Field f = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        setStatic(app.common.DeviceHelper.class, "cachedInfo", null);
        setStatic(com.pririza.ealimi.service.ForegroundWorker.class, "ringerAlarm", null);
        FirebaseInstanceId.clearInstancesForTest();
        FirebaseApp.clearInstancesForTest();
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Only fields declared on the object's own class are found, not inherited ones.
     */
    static Object getField(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Points the app at the stand-in web service, as chooseServer does for the real hosts. */
    static void pointAt(String baseUrl) {
        MainActivity.baseUrl = baseUrl;
        MainActivity.serverHost = android.net.Uri.parse(baseUrl).getHost();
    }

    static ActivityController<MainActivity> launch() {
        // setup() runs create, start, postCreate, resume and visible in order, as a real launch
        // does.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Idles the main looper until the condition holds (async-http and Firebase callbacks arrive there). */
    static void idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before each idle, so a condition that already holds costs only
        // the final idle. The deadline is wall-clock time, and a timeout throws AssertionError,
        // which fails the test.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets background threads post their results before the next idle.
            Thread.sleep(20);
        }
        // A last idle runs whatever the callback that satisfied the condition posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebView webView(MainActivity activity) throws Exception {
        Field f = MainActivity.class.getDeclaredField("webView");
        f.setAccessible(true);
        // webView is static on MainActivity and is read with a null target, so this returns
        // whichever WebView the activity last installed.
        return (WebView) f.get(null);
    }

    static ShadowWebView shadowWebView(MainActivity activity) throws Exception {
        return shadowOf(webView(activity));
    }
}
