/*
 * Represents a dotted numeric version and checks a server for a newer one. checkForUpdate fetches
 * the latest version, URL and required flag as JSON. It compares that version with the installed
 * one from currentVersion through compareVersion, then shows either a blocking dialog or an
 * optional one. The optional dialog's decline button stores the time under versionCheckDate in the
 * "pref" preferences. checkForUpdate reads that time to suppress the optional prompt for a week,
 * while required updates ignore it.
 */
package app.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Process;
import android.util.Log;

import com.pririza.ealimi.MainActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw Comparable, so compareTo accepts any Object and casts it.
 */
public class AppVersion implements Comparable {

    private String version;

    public AppVersion(String version) {
        if (version == null)
            throw new IllegalArgumentException("Version can not be null");
        // Accepts one or more digit groups joined by single dots, e.g. "1.2.3" or "7"; "1..2",
        // ".1" or "1.2-beta" are rejected.
        if (!version.matches("[0-9]+(\\.[0-9]+)*"))
            throw new IllegalArgumentException("Invalid version format");
        this.version = version;
    }

    public static void checkForUpdate(final Context context) {
        Log.i("Version", "최신 버전 정보를 확인합니다.");
        //AsyncHttpClient 객체 생성
        AsyncHttpClient client = new AsyncHttpClient();
        //전송할 변수 객체 생성
        RequestParams params = new RequestParams();


        // Sends an empty parameter set to the app base URL plus a path from string resources;
        // onFailure only logs and shows no dialog.
        client.get(context, MainActivity.baseUrl + context.getResources().getString(StringRes.versionPath), params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject response) {
                Log.e("Version", "버전 정보를 가져오지 못했습니다.");
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                try {
                    // All three keys must be present; a missing one throws JSONException and the
                    // check ends with a log entry.
                    String serverVersion = response.getString("version");
                    String updateUrl = response.getString("url");
                    String updateRequired = response.getString("required");

                    // May be null if the package lookup fails; compareVersion then treats any
                    // server version as newer.
                    AppVersion currentVersion = AppVersion.currentVersion(context);
                    // A server version in a bad format throws IllegalArgumentException, which is
                    // handled like a bad reply.
                    AppVersion newVersion = new AppVersion(serverVersion);

                    // Only a strictly newer server version prompts; e.g. server "1.2" against
                    // installed "1.2.0" compares equal and nothing happens.
                    if (newVersion.compareVersion(currentVersion) > 0) {
                        // Only the exact string "Y" marks the update as required; any other value
                        // takes the optional path.
                        if ("Y".equals(updateRequired))
                            showRequiredUpdateDialog(context, updateUrl);
                        else {
                            SharedPreferences pref = context.getSharedPreferences("pref", 0);
                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            Date currentDate = new Date();
                            // Written by the optional dialog's negative button; null means the
                            // user has not declined yet.
                            String versionCheckDateString = pref.getString("versionCheckDate", null);
                            if (null != versionCheckDateString)
                                try {
                                    Date versionCheckDate = dateFormat.parse(versionCheckDateString);
                                    // 7 * 24 * 60 * 60 * 1000 is 604,800,000 ms, one week, and the
                                    // int product fits without overflow. A decline six days ago
                                    // returns here silently; one eight days ago falls through to
                                    // the dialog.
                                    if ((currentDate.getTime() - versionCheckDate.getTime()) < 7 * 24 * 60 * 60 * 1000) {
                                        return;
                                    }
                                } catch (ParseException e) {
                                    // An unparsable stored date does not block the prompt; control
                                    // falls through to show the dialog.
                                    Log.d("Version", "Exception");
                                }

                            showOptionalUpdateDialog(context, updateUrl);
                        }
                    }
                } catch (JSONException | IllegalArgumentException e) {
                    Log.e("Version", "버전 정보를 가져오지 못했습니다.");
                }
            }
        });


    }

    /**
     * Reads this package's versionName; returns null when the lookup fails or the name is null or
     * not in the dotted numeric format, since the constructor's exception is caught too.
     */
    public static AppVersion currentVersion(Context context) {
        String versionName = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;

            return new AppVersion(versionName);
        } catch (SecurityException e) {
            Log.e("Version", "SecurityException SecurityException");
        } catch (Exception e) {
            Log.d("Version", "Exception");
        }
        return null;
    }

    private static void showOptionalUpdateDialog(final Context context, final String url) {
        new AlertDialog.Builder(context).setIcon(DimenRes.activityVerticalMargin).setTitle(StringRes.title)
                .setMessage("업데이트가 등록되었습니다.")
                .setCancelable(true)
                .setPositiveButton(StringRes.positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Opens the server-supplied URL with whatever app handles ACTION_VIEW; the
                        // stored decline date is left as it is, so the prompt can appear on the
                        // next check.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(StringRes.negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Must use the same pattern as the reader in checkForUpdate, or parsing
                        // fails there and the one-week suppression no longer applies.
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                Locale.getDefault());
                        Date currentDate = new Date();

                        SharedPreferences.Editor prefsEditor = context.getSharedPreferences("pref",
                                0).edit();
                        // commit writes synchronously and returns only after the value is stored.
                        prefsEditor.putString("versionCheckDate", dateFormat.format(currentDate));
                        prefsEditor.commit();
                    }
                }).show();
    }

    /**
     * Either button ends the process; positive launches the URL viewer first. Back does not close it.
     */
    private static void showRequiredUpdateDialog(final Context context, final String url) {
        new AlertDialog.Builder(context).setIcon(DimenRes.activityVerticalMargin).setTitle(StringRes.title)
                .setMessage("필수 업데이트가 등록되었습니다.")
                .setCancelable(false)
                .setPositiveButton(StringRes.positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        context.startActivity(intent);
                        Process.killProcess(Process.myPid());
                    }
                })
                .setNegativeButton(StringRes.negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Process.killProcess(Process.myPid());
                    }
                }).show();
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(Object object) {
        // Throws ClassCastException for anything other than an AppVersion; a null argument is
        // passed on and compares as smaller.
        return compareVersion((AppVersion) object);
    }

    /**
     * Compares part by part as integers and pads the shorter version with zeros. "1.10" vs "1.9"
     * gives +1 at the second part because 10 > 9, and "2" vs "2.0.0" gives 0. A null argument
     * counts as smaller and yields +1.
     */
    public int compareVersion(AppVersion anotherVersion) {
        if (anotherVersion == null)
            return +1;

        String[] arr1 = this.getVersion().split("\\.");
        String[] arr2 = anotherVersion.getVersion().split("\\.");

        int idx = 0;
        for (int maxLength = Math.max(arr1.length, arr2.length); idx < maxLength; idx++) {
            int value1 = idx < arr1.length ? Integer.parseInt(arr1[idx]) : 0;
            int value2 = idx < arr2.length ? Integer.parseInt(arr2[idx]) : 0;

            if (value1 < value2)
                return -1;
            else if (value1 > value2)
                return +1;
        }
        return 0;
    }

    public final String getVersion() {
        return this.version;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Equality follows numeric comparison, so "1.0" equals "1" even though the strings differ.
        return (this.compareVersion((AppVersion) obj) == 0);
    }
}
