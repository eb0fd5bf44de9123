/*
 * Reads cookies stored for the server base URL, fetches an unread count from the server and
 * broadcasts it as a launcher icon badge. updateBadgeFromServer asks by device ID alone and does
 * nothing when the app name resource equals "goe". updateBadgeWithAccount adds cookie values to
 * the query, and for "goe" also an app case from manifest meta-data. Both parse the plain-text
 * reply as an integer and pass it to sendBadgeCount, which uses getLauncherActivityName to fill
 * the broadcast.
 */
package app.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import com.pririza.ealimi.MainActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public abstract class BadgeUtils {

    /**
     * 서버 URL의 쿠키에서 주어진 키의 값을 찾는다.
     *
     * @param cookieKey 찾을 쿠키 키
     * @return 쿠키 값, 없으면 빈 문자열
     */
    public static String getCookieValue(String cookieKey) {
        // getCookie returns all cookies for the base URL as one "name=value; name=value" string,
        // or null when none are stored.
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(MainActivity.baseUrl);
        Log.e("BadgeUtils", "쿠키 정보 : " + (cookie != null ? "있음" : "없음"));
        String value = "";
        if (cookie != null) {
            // Splitting on ";" leaves a leading space on every pair after the first. contains()
            // matches the key anywhere in a pair, and the loop does not stop at a match, so the
            // last matching pair wins. Example: "a=1; memberAccount=kim" yields "kim".
            String[] temp = cookie.split(";");
            for (String ar1 : temp) {
                if (ar1.contains(cookieKey)) {
                    // Only the piece between the first and second "=" is kept, so "k=ab=c" gives
                    // "ab". A matching pair with no "=" leaves the earlier value.
                    String[] temp1 = ar1.split("=");
                    if (temp1.length > 1) {
                        value = temp1[1];
                    }
                }
            }
        }
        return value;
    }

    /**
     * get launcher activity name
     *
     * @return activity name if found, otherwise null.
     */
    public static String getLauncherActivityName(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        String name = null;

        // Scans every MAIN/LAUNCHER activity on the device and takes the first whose package name
        // equals this app's, ignoring case. Returns null when none match.
        for (ResolveInfo ri : pm.queryIntentActivities(i, 0)) {
            if (ri.activityInfo.applicationInfo.packageName.equalsIgnoreCase(ctx.getPackageName())) {
                name = ri.activityInfo.name;
                break;
            }
        }
        return name;
    }

    /**
     * Request server get unread message count and update badge
     *
     * @param context Application Context
     * @param deviceId
     */
    public static void updateBadgeFromServer(final Context context, String deviceId) {
        // goe 앱은 서버에서 뱃지 정보를 가져오지 않는다.
        if (context.getResources().getString(StringRes.appNameGoe).equals("goe")) {
            return;
        }
        Log.e("BadgeUtils", "뱃지를 업데이트 합니다.");
        // The device ID is appended as is, with no URL encoding.
        String url = MainActivity.baseUrl + "Member/UnCheckCount?DeviceId=" + deviceId;
        Log.e("BadgeUtils", "뱃지 URL : " + url);

        TextHttpResponseHandler responseHandler = new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("BadgeUtils", "뱃지 업데이트 정보를 가져오지 못했습니다.");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                int count = 0;

                try {
                    // Only CRLF pairs are removed. "7\r\n" parses as 7, while "7\n" fails parseInt
                    // and falls to the generic catch, leaving the badge untouched.
                    String strCount = responseString.replaceAll("\r\n", "");
                    count = Integer.parseInt(strCount);

                    sendBadgeCount(context, count);
                } catch (NullPointerException e) {
                    Log.e("BadgeUtils", "Context is null - cannot update badge", e);
                } catch (Exception e) {
                    Log.e("BadgeUtils", "뱃지 업데이트 정보가 잘못되었습니다.");
                }
            }
        };
        AsyncHttpClient asyncHttp;
        // A thread without a Looper cannot receive posted callbacks, so SyncHttpClient runs the
        // request on the calling thread and calls the handler before get returns.
        if (Looper.myLooper() == null) {
            asyncHttp = new SyncHttpClient();
        } else {
            asyncHttp = new AsyncHttpClient();
        }

        // With AsyncHttpClient this returns at once, and the handler runs later on this thread's
        // looper.
        asyncHttp.get(url, responseHandler);
    }


    /**
     * Request server get unread message count and update badge
     *
     * @param context Application Context
     * @param deviceId
     */
    public static void updateBadgeWithAccount(final Context context, String deviceId) {
        Log.e("BadgeUtils", "(알람)뱃지를 업데이트 합니다.");
        String url = "";

        if (context.getResources().getString(StringRes.appNameGoe).equals("goe")) {
            String memberAccount = BadgeUtils.getCookieValue("memberAccount");
            String NetworkAddrId = BadgeUtils.getCookieValue("NetworkAddrId");
            Integer appCase = (Integer) MainActivity.getMetaDataValue(context, "com.pririza.allealimi.appcase", Integer.class, 0);
            // Cookie values and the app case go into the query string unencoded. A missing cookie
            // gives an empty parameter such as "memberAccount=".
            url = MainActivity.baseUrl + "Member/BoardNewCount?DeviceId=" + deviceId + "&appCase=" + Integer.toString(appCase) + "&NetworkAddrId=" + NetworkAddrId + "&memberAccount=" + memberAccount;
        } else {
            // deviceId가 비어 있지 않으면 요청하지 않는다.
            if (!deviceId.equals("")) return;
            // This line is reached only when deviceId is empty, so DeviceId carries no value and
            // the account cookie selects the count. A null deviceId throws at the check above.
            String memberAccount = BadgeUtils.getCookieValue("memberAccount");
            url = MainActivity.baseUrl + "Member/UnCheckCount?DeviceId=" + deviceId + "&memberAccount=" + memberAccount;
        }
        Log.e("BadgeUtils", "(알람)뱃지 URL : " + url);

        TextHttpResponseHandler responseHandler = new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("BadgeUtils", "(알람)뱃지 업데이트 정보를 가져오지 못했습니다.");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                int count = 0;

                try {
                    // Uses the same parsing as updateBadgeFromServer: CRLF pairs are stripped,
                    // then the text is read as an integer or falls to the generic catch.
                    String strCount = responseString.replaceAll("\r\n", "");
                    count = Integer.parseInt(strCount);

                    sendBadgeCount(context, count);
                } catch (NullPointerException e) {
                    Log.e("BadgeUtils", "Context is null - cannot update badge", e);
                } catch (Exception e) {
                    Log.e("BadgeUtils", "(알람)뱃지 업데이트 정보가 잘못되었습니다.");
                }
            }
        };
        AsyncHttpClient asyncHttp;
        if (Looper.myLooper() == null) {
            asyncHttp = new SyncHttpClient();
        } else {
            asyncHttp = new AsyncHttpClient();
        }

        asyncHttp.get(url, responseHandler);
    }


    /**
     * Broadcast intent to change Badge number
     */
    public static void sendBadgeCount(Context context, int count) {
        Log.i("BadgeUtils", "update icon badge: " + count);
        // The intent carries the count together with this app's package and launcher class names,
        // so a receiving launcher can find which icon to badge.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");

        // added extras
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        // This is null when no launcher activity of this package is found.
        intent.putExtra("badge_count_class_name", getLauncherActivityName(context));

        context.sendBroadcast(intent);
    }

}
