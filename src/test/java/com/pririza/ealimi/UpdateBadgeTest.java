package com.pririza.ealimi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.CookieManager;
import app.common.*;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.stream.Collectors;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import standin.WebServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdateBadgeTest {
    /**
     * Prefixes of logged request lines, matched with startsWith, so a query string after the path
     * still counts.
     */
    private static final String CHECK = "GET /app/version.json", COUNT = "GET /Member/UnCheckCount";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private WebServiceStandIn web;

    @Before
    public void setUp() throws Exception {
        web = WebServiceStandIn.start(Files.createTempDirectory("up").toFile());
        AppTestSupport.pointAt(web.baseUrl());
    }

    @After
    public void tearDown() throws Exception {
        web.stop();
        AppTestSupport.resetStatics();
    }

    private long hits(String prefix) {
        return web.requests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    /**
     * Two waits: first until at least n requests with the prefix are logged, then until shown
     * holds or two seconds pass, so a case where nothing ever appears still returns once that
     * grace period ends.
     */
    private void settleAfter(String prefix, long n, java.util.function.BooleanSupplier shown) throws Exception {
        AppTestSupport.idleUntil(() -> hits(prefix) >= n, 10000);
        long end = System.currentTimeMillis() + 2000;
        AppTestSupport.idleUntil(() -> shown.getAsBoolean() || System.currentTimeMillis() > end, 5000);
    }

    private AlertDialog dialogOn(String version, String required) throws Exception {
        web.setVersionJson("{\"version\":\"" + version + "\",\"url\":\"market://x\"" + (required == null ? "}" : ",\"required\":\"" + required + "\"}"));
        ShadowAlertDialog.reset();
        // One past the checks already logged, so an earlier launch in the same test cannot end the
        // wait.
        long n = hits(CHECK) + 1;
        AppTestSupport.launch();
        settleAfter(CHECK, n, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Drains activities started during launch, so a later started() sees only what a dialog
        // button opened.
        while (started() != null) { }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean killed() {
        return ShadowProcess.wasKilled(android.os.Process.myPid());
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void requiredUpdateEndsTheAppFromEitherButton() throws Exception {
        AlertDialog d = dialogOn("1.0.1", "Y");
        assertEquals("필수 업데이트가 등록되었습니다.", shadowOf(d).getMessage());
        // Back must not dismiss a required prompt.
        d.onBackPressed();
        assertTrue("back keeps the required update", d.isShowing());
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://x", started().getDataString());
        assertTrue(killed());

        ShadowProcess.clearKilledProcesses();
        // Negative on a required update opens nothing, yet the process still ends.
        click(dialogOn("1.0.1", "Y"), AlertDialog.BUTTON_NEGATIVE);
        assertNull(started());
        assertTrue(killed());
    }

    @Test
    public void optionalUpdateIsHeldBackForSevenDaysAfterDecline() throws Exception {
        AlertDialog d = dialogOn("1.0.10", "N");
        assertEquals("업데이트가 등록되었습니다.", shadowOf(d).getMessage());
        click(d, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(killed());
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SharedPreferences pref = ctx.getSharedPreferences("pref", 0);
        // Declining stores the decline time in the preferences file pref, formatted as yyyy-MM-dd
        // HH:mm:ss.
        long declined = f.parse(pref.getString("versionCheckDate", null)).getTime();

        assertNull(dialogOn("1.0.10", "N"));
        // Moving that time back 8 days (691200000 ms) puts it past the seven-day hold, so the
        // prompt returns.
        pref.edit().putString("versionCheckDate", f.format(new Date(declined - 8L * 24 * 3600 * 1000))).commit();
        assertNotNull(dialogOn("1.0.10", "N"));
    }

    @Test
    public void sameVersionOrMissingKeyShowsNothing() throws Exception {
        assertNull(dialogOn("1.0", "Y"));
        // Without the required key no prompt appears, even for a higher version.
        assertNull(dialogOn("2.0", null));
        // 2.0-beta has a non-numeric segment, like the 1.a that versionRules rejects, and shows
        // nothing.
        assertNull(dialogOn("2.0-beta", "Y"));
    }

    @Test
    public void versionRules() {
        // Segments compare as numbers, so 10 beats 9, where string order would rank 1.10 lower.
        assertEquals(1, new AppVersion("1.10").compareVersion(new AppVersion("1.9")));
        // 1 and 1.0 compare equal, yet the extra segment of 1.0.1 puts it above 1.0.
        assertEquals(0, new AppVersion("1.0").compareVersion(new AppVersion("1")));
        assertEquals(-1, new AppVersion("1.0").compareVersion(new AppVersion("1.0.1")));
        assertEquals(1, new AppVersion("0").compareVersion(null));
        for (String bad : new String[] {null, "1.a", "1..2", "1."}) {
            assertThrows(bad, IllegalArgumentException.class, () -> new AppVersion(bad));
        }
    }

    @Test
    public void integrityCheckRefusesAnotherSigningCertificate() throws Exception {
        // Signature parses the string as hex into two bytes; as the package's only signature, its
        // expected hash is the Base64 of their SHA-256.
        Signature cert = new Signature("0102");
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signatures = new Signature[] {cert};
        String sha = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(cert.toByteArray()));
        assertEquals(sha, MainActivity.getSignatureHash(ctx));
        ShadowAlertDialog.reset();
        AppTestSupport.launch();
        assertEquals("APP의 무결성 검증에 실패하였습니다.APP 삭제 후 구글플레이에서 다시 설치해 주세요.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private List<Intent> badges() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).collect(Collectors.toList());
    }

    /**
     * Waits for the n-th badge broadcast and returns its badge_count, or -1 if that extra is
     * missing.
     */
    private int awaitBadge(int n) throws Exception {
        AppTestSupport.idleUntil(() -> badges().size() >= n, 10000);
        return badges().get(n - 1).getIntExtra("badge_count", -1);
    }

    @Test
    public void badgeFollowsServerCountOnResumeAndStop() throws Exception {
        String id = DeviceHelper.getDeviceId(ctx);
        // The trailing CRLF must still read as 5.
        web.setUncheckedCount(id, "5\r\n");
        ActivityController<MainActivity> c = AppTestSupport.launch();
        assertEquals(5, awaitBadge(1));
        Intent b = badges().get(0);
        assertEquals("com.pririza.ealimi", b.getStringExtra("badge_count_package_name"));
        assertEquals(MainActivity.class.getName(), b.getStringExtra("badge_count_class_name"));

        web.setUncheckedCount(id, "7");
        // Stopping triggers another fetch, so the badge follows the new count of 7.
        c.pause().stop();
        assertEquals(7, awaitBadge(2));

        web.setUncheckedCount(id, "many");
        // On resume the non-numeric count is still fetched as the third request, but no broadcast
        // follows.
        c.restart().resume();
        settleAfter(COUNT, 3, () -> badges().size() > 2);
        assertEquals(2, badges().size());
    }

    @Test
    public void badgeWithAccountSendsCookieAccount() throws Exception {
        // With no such cookie the value is an empty string, not null.
        assertEquals("", BadgeUtils.getCookieValue("memberAccount"));
        CookieManager cm = CookieManager.getInstance();
        cm.setCookie(web.baseUrl(), "NetworkAddrId=7");
        cm.setCookie(web.baseUrl(), "memberAccount=kim");
        assertEquals("kim", BadgeUtils.getCookieValue("memberAccount"));

        // Only the empty-id call shows in the request log below, carrying an empty DeviceId and
        // the account read from the cookie.
        BadgeUtils.updateBadgeWithAccount(ctx, "dev1");
        web.setUncheckedCount("", "3");
        BadgeUtils.updateBadgeWithAccount(ctx, "");
        assertEquals(3, awaitBadge(1));
        assertEquals(List.of(COUNT + "?DeviceId=&memberAccount=kim"), web.requests());
    }

    @Test
    public void deviceRecordTakesTheLaunchIntent() throws Exception {
        Intent launch = new Intent(ctx, MainActivity.class).putExtra("action", "CHAT").putExtra("params1", "p1");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        DeviceInfo info = (DeviceInfo) AppTestSupport.getField(a, "deviceInfo");
        assertEquals("CHAT", AppTestSupport.getField(info, "action"));
        // params1 lands at index 1 of a five-slot list; slots without an extra stay null.
        assertEquals(Arrays.asList(null, "p1", null, null, null), AppTestSupport.getField(info, "params"));

        // An unset preference reads back as an empty string.
        assertEquals("", SharedPrefs.getPref(ctx, 0, "I", "K"));
        SharedPrefs.putPref(ctx, 0, "I", "K", "V");
        assertEquals("V", SharedPrefs.getPref(ctx, 0, "I", "K"));
    }
}
