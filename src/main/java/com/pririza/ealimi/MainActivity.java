/*
 * Hosts the web app in one WebView activity and connects its pages to native features: uploads,
 * downloads, sharing, push handling, permissions and one-to-one WebRTC calls. Pages call in
 * through the JsBridge object registered as "ealimi" and through custom-scheme links that
 * AppWebViewClient intercepts. Native code calls back into the page only through callJavascript,
 * which evaluates a script on the UI thread. Much state is static (webView, appContext, the server
 * addresses, instance), so services, workers and bridge code reach the live activity through
 * getInstance. Call setup runs in a fixed order: startWebRtcCall builds the peer session and
 * signalling client, and the ringback, offer, answer and ICE methods all depend on those two
 * objects.
 */
package com.pririza.ealimi;

import app.common.AppVersion;
import app.common.BadgeUtils;
import app.common.DeviceHelper;
import app.common.DeviceInfo;
import app.common.DownloadTask;
import app.common.FileDownloadTask;
import common.FilePathResolver;
import app.common.PermissionConfig;
import app.common.RingerAlarm;
import app.common.SharedPrefs;
import app.common.UriQueryParser;

import app.call.recording.SignalClient;
import app.call.recording.WebRtcSession;

import audio.AudioController;

import notification.NotificationHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.work.Data;

import com.pririza.ealimi.fcm.FCMInstanceIdService;
import com.pririza.ealimi.service.BackgroundService;
import com.pririza.ealimi.service.ForegroundWorker;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.kakao.sdk.share.ShareClient;
import com.kakao.sdk.share.model.SharingResult;
import com.kakao.sdk.template.model.Button;
import com.kakao.sdk.template.model.Content;
import com.kakao.sdk.template.model.FeedTemplate;
import com.kakao.sdk.template.model.Link;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.utils.URIBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.yazeed44.imagepicker.util.Picker;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Acts as the WebView DownloadListener (onDownloadStart), the image Picker listener and the FCM
 * token listener, so those callbacks all land on this one activity.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends FragmentActivity implements DownloadListener, Picker.PickListener, FCMInstanceIdService.TokenListener {

    /**
     * Static, so it outlives any single activity instance; setupWebView replaces it and
     * destroyWebView nulls it, while callJavascript and getUserAgent check it for null before use.
     */
    private static WebView webView ;
    /**
     * Read once in onCreate, with a default of 0 when the metadata entry is absent, then sent to
     * the server in updateDeviceInfo and as the AppCase URL parameter on the Join/Check and
     * Member/SignIn pages.
     */
    private static int appCase;    // 메타데이터에서 가져온 appcase 값
    ProgressBar progressBar;
    private WeakReference< MainActivity > activityRef;

    /**
     * Set by handleCustomScheme before any picker or share starts; the upload and share methods
     * later read its query string, so it must hold the request that opened the picker.
     */
    private Uri pendingUri;
    ProgressDialog progressDialog;

    /**
     * isCallStart decides whether the proximity sensor may take the screen-off wake lock;
     * updateCallState sets it from callRoomClosed.
     */
    public Boolean isCallReady = false, isCallStart = false;

    /* server host */
    public static String serverHost  = "app.service.example";

    /**
     * Every relative load is built by plain concatenation, such as baseUrl + "Main", so the value
     * must end with "/"; chooseServer can replace it at runtime.
     */
    public static String baseUrl     = "https://app.service.example/";

    public static String ecallBaseUrl = "https://call.service.example";  // 1:1 통화 서버 주소

    /**
     * Holds this activity, not the Application, and is set first in onCreate because static
     * helpers and the integrity dialogs build their dialogs and system services from it.
     */
    public static Context appContext;
    private ImageView loadingImage;
    FrameLayout webContainer;
    /**
     * Rebuilt from scratch on each hasNotificationPermission call, so it only lists what was
     * denied at the most recent check.
     */
    private List missingPermissions;
    /**
     * Points to this activity so that each WebView built by setupWebView routes its downloads to
     * onDownloadStart.
     */
    private DownloadListener downloadListener;

    /**
     * Image URL taken from the last long-pressed image; kept so the permission result for request
     * 103 can resume the same download.
     */
    private String contextImageUrl;
    int counter;
    /**
     * Set when the app returns to the foreground while a page is still loading; onPageFinished
     * sends the deferred execAppForeground() and clears the flag.
     */
    boolean pendingAppForeground;
    final int initialState = 0;
    /**
     * Starts true, so the back button and foreground notices are held until the first page has
     * finished; onPageStarted sets it and onPageFinished clears it.
     */
    private boolean pageLoading = true;
    /**
     * Set when the outdated-WebView dialog sends the user to an update page; onResume reloads once
     * and clears it.
     */
    private boolean reloadOnResume = false;
    /**
     * Picks both the upload endpoint and the page callback in uploadImages: false goes to the
     * editor upload, true to the attachment upload.
     */
    private boolean isAttachUpload = false;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    MediaPlayer ringbackPlayer;
    /**
     * Checked once in onCreate and reported to the page as useNaverband in updateDeviceInfo.
     */
    private boolean naverbandInstalled = false;
    DeviceInfo deviceInfo;
    private BroadcastReceiver receiver;
    /**
     * Message 8196 shows the loading image and 8197 hides it (onPageStarted sends 8197); 8193 is
     * accepted but does nothing.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 8193:
                    break;

                case 8196:
                    showLoadingImage();
                    break;

                case 8197:
                    hideLoadingImage();
                    break;
            }
        }
    };
    /**
     * 서비스등록 완료시 PUSHkEY 전송
     **/
    private BroadcastReceiver registrationReceiver;
    /**
     * Turns a broadcast into onPushAction("CHAT", params0..params4) in the page; each extra goes
     * through jsString, so a missing extra reaches the page as the string "null".
     */
    public BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = String.format("onPushAction(%s, %s, %s, %s, %s, %s)", jsString("CHAT"), jsString(intent.getStringExtra("params0")),
                    jsString(intent.getStringExtra("params1")), jsString(intent.getStringExtra("params2")), jsString(intent.getStringExtra("params3")), jsString(intent.getStringExtra("params4")));
            Log.v("MainActivity", data);
            callJavascript(data);
        }
    };

    /*
     *  Proximity Sensor 설정
     * */
    private PowerManager.WakeLock proximityWakeLock;
    private SensorManager sensorManager;
    private Sensor proximitySensor;

    /**
     * onCreate Method
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps below run in order: appContext first because later dialogs use it, the device
        // info before the push setup that writes the token into it, and setupWebView before
        // handleForceLogoutIntent because loadPath needs the WebView.
        super.onCreate(savedInstanceState);
        appContext = this;
        instance   = this;
        downloadListener = this;
        setContentView(R.layout.activity_main);
        loadingImage = findViewById(R.id.loadingImage);
        activityRef = new WeakReference<>(new MainActivity());

        // WebRTC 초기화
        try {
            // Defaults the call role to caller "Y"; onNewIntent and onPageFinished switch it to
            // "N" for an incoming ECALLRES push.
            callParams = new JSONObject();
            callParams.put("caller","Y");
        } catch(SecurityException e) {
            Log.e("MainActivity", "SecurityException");
        } catch (Exception e ) {
            Log.d("flow","Exception : " + e.getMessage());
        }

        // Starts ACRA crash reporting for the whole application before most of the setup below
        // runs.
        ACRA.init(getApplication());

        int currentapiVersion = Build.VERSION.SDK_INT;
        // On API 34 and later, opens the settings screen when full-screen intents are not allowed;
        // below 34 canUseFullScreen always returns true, so this never fires there.
        if(!canUseFullScreen()) { openFullScreenIntentSettings(); }
        if (currentapiVersion >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Request code 104 matches no branch in onRequestPermissionsResult, so its result
                // only goes to a pending permissionCallback if one is set.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 104);
            }
        }
        clearTaskAffinity( this );
        GlobalApplication.getInstance().setCurrentActivity( this);
        // Runs before setupWebView, so when no WebView exists yet the direct-call URL is stored in
        // pendingCallUrl and opened after the first page finishes.
        handleDirectCallIntent(getIntent());

        try {
            if (PermissionConfig.enabled) {
                // The signature check runs only when PermissionConfig.enabled is true; any
                // exception from it or the root and debugger checks is logged and startup carries
                // on.
                verifyAppSignature(this);
            }
            checkRootAccess();
            checkDebuggerAttached(this);
        } catch(SecurityException e) {
            Log.e("MainActivity", "SecurityException");
        } catch(Exception e) {
            Log.d("MainActivity", "Exception" );
        }

        try {
            // If reading device info throws SecurityException, a dialog offers to close the app
            // and deviceInfo stays null; updateBadge checks for that case.
            deviceInfo = DeviceHelper.getDeviceInfo(this);
        } catch(SecurityException e) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setIcon( R.drawable.app_icon )
                    .setTitle(R.string.app_name)
                    .setMessage("기기정보를 가져올 수 없습니다.\n앱 정보에서 권한을 확인해주세요.")
                    .setCancelable(true)
                    .setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish(); // 돌아가기 클릭시 어플 종료
                        }
                    })
                    .show();
        }
        // Must follow the deviceInfo assignment above, because the token callbacks write the push
        // token into deviceInfo.
        initPushServices();
        AppVersion.checkForUpdate(this); // 업데이트 체크

        naverbandInstalled = isNaverbandInstalled();

        // appcase 메타데이터 접근
        appCase  = (int) MainActivity.getMetaDataValue(MainActivity.appContext, "com.pririza.allealimi.appcase", Integer.class, 0);

        setupWebView();
        // Runs after setupWebView because loadPath loads through the WebView.
        handleForceLogoutIntent(getIntent());

        // Bluetooth Headset
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Watches headset connection changes so the page can be told when the audio route falls
        // back to the built-in mic.
        IntentFilter headsetFilter = new IntentFilter(android.bluetooth.BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // API 33 added the exported-or-not flag to registerReceiver, so this call is split by
            // version.
            registerReceiver(headsetReceiver, headsetFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(headsetReceiver, headsetFilter);
        }
        // The proxy arrives later through headsetServiceListener; onDestroy closes it with
        // closeProfileProxy.
        bluetoothAdapter.getProfileProxy(this, headsetServiceListener, BluetoothProfile.HEADSET);

        // 외부로부터 백그라운드 호출되었을때 수신 웹 Intent
        checkScheme(getIntent());

        /*
         * Proximity sensor 설정
         * */
        proximityWakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "YourApp:ProximityWakeLock");

        // The proximity listener stays registered for the whole activity life and is removed in
        // onDestroy; it only takes the wake lock while a call is running.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

    }

    /**
     * Save image system event  ------- context menu ----------------
     **/
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {

        // Matches the request code that onRequestPermissionsResult uses to resume an image
        // download after storage access is granted.
        int REQUISTE_CODE_DOWNLOAD_STORAGE = 103;
        // The hit test reports what was long-pressed; getExtra holds the image URL for image and
        // image-link types.
        WebView.HitTestResult result = webView.getHitTestResult();

        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Item id 0 is the only item added below; on API 33 and later the download starts
                // without the storage check, otherwise it waits for the result of request 103.
                if (item.getItemId() == 0) {
                    // default
                    if (checkStoragePermissions(REQUISTE_CODE_DOWNLOAD_STORAGE) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        downloadFile(contextImageUrl);
                }
                return true;
            }
        };

        // Only images get a menu; long presses on other content show nothing.
        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            menu.setHeaderTitle(result.getExtra());
            contextImageUrl = result.getExtra();
            menu.add(0, 0, 0, "이미지 저장").setOnMenuItemClickListener(listener);
        }
    }

    /**
     * Save image system event  ------- download file ----------------
     **/
    @Override
    public void onDownloadStart(String fileUrl, String userAgent, String contentDisposition, String mimeType, long contentLength) {

        Log.v("MainActivity", "onDownloadStart: " + contentDisposition);
        Log.v("MainActivity", "fileUrl: " + fileUrl);
        Log.v("MainActivity", "contentDisposition: " + contentDisposition);
        Log.v("MainActivity", "mimeType: " + mimeType);
        Log.v("MainActivity", "size: " + contentLength);
        // Kept in a field so the result of permission request 101 can start the same download
        // later.
        pendingDownloadUrl = fileUrl;
        int currentapiVersion = Build.VERSION.SDK_INT;
        // Downloads now when storage access is granted or the API is 33 or later; otherwise
        // checkStoragePermissions has just asked, and onRequestPermissionsResult calls
        // downloadFileFromUrl once the grant arrives.
        if (checkStoragePermissions(101) || currentapiVersion >= Build.VERSION_CODES.TIRAMISU) {
            downloadFileFromUrl();
        }
    }

    private String pendingDownloadUrl;

    /**
     * private
     **/
    private void downloadFileFromUrl() {
        // Hands the stored URL to DownloadTask, which does the transfer off the caller's path.
        Log.d("flow", "downloadFileUrl : " + pendingDownloadUrl);
        new DownloadTask(this).execute(new String[]{pendingDownloadUrl});
    }

    /* request storage access permissions */
    private boolean checkStoragePermissions(final int requestCode) {
        // Returns true only when both read and write storage are granted; otherwise it starts the
        // request and returns false, and the outcome comes back by requestCode in
        // onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        return false;
    }

    private void openFullScreenIntentSettings() {
        // Below API 34 there is no full-screen-intent setting, so it returns; when the dedicated
        // screen is missing it falls back to the app details screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return; // API 34 미만은 해당 없음

        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
        intent.setData(Uri.parse("package:" + getPackageName()));

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // 해당 설정 페이지가 없는 경우 → 앱 상세 설정으로 이동
            Log.e("MainActivity", "Cannot open full screen intent settings", e);
            Intent fallbackIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            fallbackIntent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(fallbackIntent);
        }
    }

    private void openPhotoPicker() {
        Log.d("flow", "openPhotoPicker");
        // Request code 200 sends the chosen images to the first branch of onActivityResult, which
        // uploads them through uploadImages.
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(photoPickerIntent, 200);
    }

    /**
     * 위험 권한별 허용 여부(Y/N)
     */
    public static JSONObject getPermissionStatus (Context context)  {

        // Builds a map of permission name to "Y" or "N"; if a check throws, the entries gathered
        // so far are still returned.
        JSONObject retVal = new JSONObject();

        try {
            String permissionDanger[] = new String[] {
                    Manifest.permission.READ_PHONE_STATE,      // 전화상태 확인
                    Manifest.permission.CALL_PHONE,             // 전화걸기
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    Manifest.permission.BLUETOOTH_CONNECT
            };

            for ( String perItem : permissionDanger ) {
                if (ContextCompat.checkSelfPermission(context, perItem) == PackageManager.PERMISSION_GRANTED) {
                    retVal.put(perItem, "Y");
                } else {
                    retVal.put(perItem, "N");
                }
            }
        } catch ( SecurityException e ) {
            Log.e("MainActivity", "SecurityException SecurityException");
        } catch( Exception e ) {
            Log.d("MainActivity", "Exception" );
        }
        return retVal;
    }

    // 루팅탐지
    private void checkRootAccess () {

        // Checks for common su binaries and a Superuser APK, each in lower case and upper case;
        // the first path that exists triggers the dialog.
        String[] rootedPath = new String[] { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
                "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su" ,
                "/SYSTEM/APP/SUPERUSER.APK", "/SBIN/SU", "/SYSTEM/BIN/SU",
                "/SYSTEM/XBIN/SU", "/DATA/LOCAL/XBIN/SU", "/DATA/LOCAL/BIN/SU",
                "/SYSTEM/SD/XBIN/SU", "/SYSTEM/BIN/FAILSAFE/SU", "/DATA/LOCAL/SU"
        };

        for (String str : rootedPath) {
            if (new File(str).exists()) {

                // The dialog cannot be cancelled and its only button finishes the activity; the
                // break means at most one dialog is shown.
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.appContext).setTitle("e알리미").setMessage("OS 변조(루팅, 탈옥 등)이 탐지되었습니다. 이 단말기에서는 e알리미 서비스를 이용할 수 없습니다.")
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish(); // 돌아가기 클릭시 어플 종료
                            }
                        }).setCancelable(false).create();
                alertDialog.show();
                break;
            }
        }
    }

    /**
     * 종료 confirm
     */
    private void showExitDialog() {
        // Shown by onBackPressed on a home page; OK finishes the activity and Cancel just closes
        // the dialog.
        new AlertDialog.Builder(this)
                .setIcon( R.drawable.app_icon)
                .setTitle(R.string.app_name)
                .setMessage("e알리미를 종료하시겠습니까?")
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 확인 클릭시 어플종료
                        finish();
                    }
                })
                .setNegativeButton( android.R.string.cancel, null)
                .show();
    }

    /* 서브 디렉토리 파일 복사 */
    private String copyUriToFile ( Uri sourceUri ) {

        // Copies a content Uri into the app's external files folder and returns the copy's
        // absolute path, or an empty string when an IOException occurs.
        String retVal = "";
        FileOutputStream fos=null;
        InputStream is = null;

        try {
            // Uses getFileDisplayName, so a copy of a file with the same display name replaces the
            // earlier one in the same folder.
            String fileName = getFileDisplayName(sourceUri);
            is = getContentResolver().openInputStream(sourceUri);
            File destFile = new File(getExternalFilesDir(null), fileName);
            fos = new FileOutputStream(destFile);

            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1024-byte blocks until read returns 0 or -1; a 2500-byte file takes writes
            // of 1024, 1024 and 452 bytes.
            while ((read = is.read(buffer)) > 0) {
                fos.write(buffer, 0, read);
            }

            is.close();
            fos.close();
            retVal = destFile.getAbsolutePath();
        } catch (IOException e) {
            Log.d("MainActivity","IOException");
        } finally {
            try {
                if ( is != null ) {
                    is.close();
                }
                if ( fos != null ) {
                    fos.close();
                }
            } catch ( SecurityException e ) {
                Log.e("MainActivity", "SecurityException SecurityException");
            } catch ( Exception e ) {
                Log.d("MainActivity", "Exception");
            }
        }
        return retVal;
    }

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Sends the device details to the page's updateDeviceInfo only on the root, sign-in or
     * address-list paths, and only once a push token exists.
     */
    private void updateDeviceInfo() {

        Log.v("MainActivity", "updateDeviceInfo");
        boolean lv_wyn  = false;

        // 메인URL 일때만 단말등록 호출
        try {
            // A null or malformed page URL throws MalformedURLException here, which leaves the
            // flag false so nothing is sent.
            URL lv_url  = new URL(webView.getUrl());
            String lv_url_path  = lv_url.getPath();

            // Compares the exact path: "/Main/AddrList" matches but "/Main/AddrList/" or
            // "/main/addrlist" does not.
            if ( "/".equals(lv_url_path) || "/Member/SignIn".equals(lv_url_path) || "/Main/AddrList".equals(lv_url_path)) {
                lv_wyn = true;
            }

            Log.v("MainActivity", "updateDeviceInfo check url" + lv_url_path);

        } catch(MalformedURLException e) {
            Log.d("MainActivity","Exception" );
        }

        String pushToken = deviceInfo.getPushToken();

        // An empty or missing token skips the call, so the page is only registered once
        // initPushServices or the registration broadcast has stored a token.
        if ( lv_wyn && null!=pushToken && !pushToken.equals("")) {
            try {
                // The JSON is placed inside single quotes, so the page receives it as a string and
                // must parse it itself.
                callJavascript(
                        String.format(
                                "updateDeviceInfo('%s')",
                                new JSONObject()  .put("DeviceId"     	, deviceInfo.getDeviceId())
                                        .put("PushToken"     	, deviceInfo.getPushToken())
                                        .put("DeviceModel"	 	, deviceInfo.getDeviceModel())
                                        .put("OsType" 			, "ANDROID")
                                        .put("AppVersion" 		, deviceInfo.getAppVersion())
                                        .put("AppCase"			, appCase)
                                        .put("ProjectName"		, "com.pririza.alimi")
                                        .put("useKakao"		, true)
                                        .put("useNaverband"		, naverbandInstalled)
                                        .toString() ) );
            } catch (JSONException e) {
                Log.d("MainActivity","JSONException" );
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // FILE UPLOAD
    // ------------------------------------------------------------------------------------------
    private void openFileChooser () {
        // Request code 1 is handled by the second branch of onActivityResult, which resolves each
        // picked file to a path and uploads them through uploadAttachFiles.
        Intent filePickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        filePickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        filePickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        filePickerIntent.setType("*/*");
        try {
            startActivityForResult(Intent.createChooser(filePickerIntent, "Select a File to Upload"), 1);
        } catch (SecurityException e) {
            Log.e("MainActivity", "SecurityException SecurityException");
        } catch (Exception e ) {
            Log.d("MainActivity","Exception" );
        }
    }

    // ------------------------------------------------------------------------------------------
    // FILE UPLOAD - 첨부화일업로드 POST multipart/form-data - 다중 파일전송 가능
    // ------------------------------------------------------------------------------------------
    private void uploadAttachFiles( ArrayList files ) {

        // Sends picked files by file path as one multipart POST to the attachment upload; the page
        // gets the server's JSON through uploadAttachFile on success.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(60000); // 타임아웃 60초 설정
        client.setConnectTimeout(30000); // 30초
        client.setResponseTimeout(60000); // 60초

        int i = 0;
        // Every query parameter of the request that opened the chooser becomes a form field next
        // to the files.
        RequestParams params = new RequestParams( UriQueryParser.parseQuery( pendingUri ) );

        for ( Object o : files ) {
            String filePath = (String) o;
            try {
                // Files are numbered in list order: three paths become Filedata_0, Filedata_1 and
                // Filedata_2; a path that cannot be opened is skipped but still uses up its
                // number.
                params.put("Filedata_"+ i++, new File(filePath));
            } catch (FileNotFoundException e) {
                Log.d("MainActivity","FileNotFoundException" );
            }
        }
        String boardUploadUrl	= baseUrl + "Board/UploadAttachApp";
        // Reuses the WebView's session cookies and user agent so the server sees the upload as
        // coming from the logged-in page.
        String cookies = CookieManager.getInstance().getCookie(boardUploadUrl);
        //  WebView의 실제 User-Agent 가져오기
        String userAgent = getUserAgent();
        client.setUserAgent(userAgent);

        // With no cookie for the upload URL the request is never sent and only an error is logged.
        if (cookies != null) {
            client.addHeader("Cookie", cookies); // Set cookies
            Log.d("COOKIE_ADDED", "Cookies added to request header");
            Log.d("USER_AGENT", "User-Agent set to: " + userAgent);

            client.post(this, boardUploadUrl, params, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Log or show the error details.
                    try {
                        if (errorResponse  != null) {
                            Log.e("HTTP_ERROR", "Error response: " + errorResponse.toString());
                        } else {
                            Log.e("HTTP_ERROR", "Error response is null, statusCode: " + statusCode);

                            if (throwable != null) {
                                Log.e("HTTP_ERROR", "Throwable: " + throwable.getMessage());
                            }
                        }
                    } catch ( SecurityException e ) {
                        Log.e("MainActivity", "SecurityException SecurityException");
                    } catch( Exception e) {
                        Log.e("HTTP_ERROR", "Exception in onFailure");
                    }

                }

                @Override
                public void onSuccess(int i, Header[] headers, JSONObject response) {
                    // The JSON response is written straight into the script, so the page callback
                    // receives an object, not a string.
                    String script = "uploadAttachFile( eval( " + response + " ) );";
                    callJavascript(script);
                }
            });
        } else {
            Log.e("COOKIE_ERROR", "No cookies found!");
        }
    }

    /*
     * Notification to returnAppBackground method for javascript
     */
    private void notifyAppBackground() {
        // Called from onStop so the page can react to the app going to the background.
        String _js = "execAppBackground()";
        callJavascript(_js);
    }

    private void notifyAppExit() {
        String _js = "execAppExit()";
        callJavascript(_js);
    }

    private void notifyAppForeground() {
        // While a page is still loading the call is deferred, because the script might run before
        // the page defines execAppForeground; onPageFinished replays it.
        if (pageLoading) {
            Log.d("MainActivity", ">>> 아직 페이지 로딩 중");
            pendingAppForeground = true;
            return;
        }
        String _js = "execAppForeground()";
        callJavascript(_js);
    }

    /**
     * Instance
     **/
    private static MainActivity instance;

    /**
     * Returns the activity that last ran onCreate; services and receivers use it to reach
     * callJavascript and the call methods.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Get fileName from uri ***/
    private String getFileDisplayName(Uri uri) {
        // query display_name
        String lv_FileName = "";
        // Falls back to a time-stamped name such as image_1700000000000.jpg when the provider has
        // no usable DISPLAY_NAME column.
        lv_FileName = "image_"+ System.currentTimeMillis() +".jpg";
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            // getColumnIndex returns -1 when the column is missing, so the index check keeps the
            // fallback name in that case.
            int index = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            if (index >= 0)
                lv_FileName = cursor.getString(index);
            cursor.close();
        }
        return lv_FileName;
    }

    /**
     * Reads one manifest meta-data value and casts it to valueType; a missing entry, a null bundle
     * or a failed cast all return defaultValue.
     */
    public static Object getMetaDataValue(Context context, String name, Class valueType, Object defaultValue) {
        try {
            PackageManager packageManager = context.getPackageManager();
            android.content.pm.ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo == null) {
                Log.w("MainActivity", "Tools.getMetadata :: ApplicationInfo is NULL");
            } else if (appInfo.metaData == null || appInfo.metaData.get(name) == null) {
                Log.w("MainActivity", "Tools.getMetadata :: MetaData is NULL");
            } else
                return valueType.cast(appInfo.metaData.get(name));

        } catch ( SecurityException e ) {
            Log.e("MainActivity", "SecurityException SecurityException");
        } catch( Exception e ) {
            Log.d("MainActivity","Exception" );
        }

        return defaultValue;
    }

    /**
     * Returns the Base64 (no line breaks) SHA-256 digest of the package's first signing
     * certificate; verifyAppSignature compares it with a fixed value.
     */
    public static String getSignatureHash ( Context context ) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {

        String packageName    = context.getPackageName();
        PackageManager pm     = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        Signature[] signatures = packageInfo.signatures;

        // Only the first signature is hashed, so a package with several signers is judged by that
        // one alone.
        byte[] certificate = signatures[ 0 ].toByteArray();
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.reset();
        try {
            byte[] digest = messageDigest.digest(certificate);
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch ( SecurityException e ) {
            Log.e("MainActivity", "SecurityException SecurityException");
        } catch ( Exception e ) {
            Log.d("MainActivity", "UnsupportedEncodingException occurred!!");
        }

        return null;
    }

    /**
     * Builds a document-tree Uri for the primary volume's Download folder, with the colon between
     * volume and folder encoded as %3A, to use as the picker's starting place.
     */
    private Uri getDownloadTreeUri() {
        // ./Download
        return Uri.parse("content://com.android.externalstorage.documents/tree/" + "primary%3A" + Environment.DIRECTORY_DOWNLOADS + "/");
    }

    /**
     * The initial Uri only hints where the tree picker opens; the result arrives in
     * onActivityResult under aRequestCode.
     */
    public void openDocumentTree(Activity aActivity, int aRequestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, getDownloadTreeUri());
        aActivity.startActivityForResult(intent, aRequestCode);
    }

    public void openDownloadFolder() {
        // Request code 1234 matches no branch in onActivityResult and so goes to the superclass.
        openDocumentTree(MainActivity.this, 1234);
    }

    /**
     * Turns one random int into the bytes of its decimal text; -42 becomes the three bytes of
     * "-42". Returns null when the named algorithm is not available.
     */
    public static byte[] createRandomBytes() {
        byte[] salt = null;
        try {
            SecureRandom rnt = SecureRandom.getInstance("SHA256PRNG");
            salt = new Integer(rnt.nextInt()).toString().getBytes();
        } catch (NoSuchAlgorithmException e) {
            Log.d("MainActivity","NoSuchAlgorithmException" );
        }
        return salt;
    }

    // WebView에서 실제 User-Agent 값 가져오는 메서드
    private String getUserAgent() {
        // Returns the WebView's current user agent, or an empty string when there is no WebView or
        // no agent.
        if (webView != null) {
            String userAgent = webView.getSettings().getUserAgentString();
            if (userAgent != null && !userAgent.isEmpty()) {
                return userAgent;
            }
        }

        return "";  // null 대신 빈 문자열 반환
    }

    /**
     * Prints the current page with default attributes; it needs both appContext and webView to be
     * set.
     */
    public static void printPage() {
        PrintManager printManager = (PrintManager) appContext.getSystemService(Context.PRINT_SERVICE);

        String jobName = "View print";
        PrintDocumentAdapter documentAdapter = webView.createPrintDocumentAdapter();

        PrintAttributes.Builder builder = new PrintAttributes.Builder();

        printManager.print(jobName, documentAdapter, builder.build());
    }

    /**
     * Routes app-scheme links by host; any unknown host is only logged.
     */
    private void handleCustomScheme(Uri uri) {
        // Stored first because the pickers and share handlers read their parameters from this Uri
        // afterwards.
        pendingUri = uri;
        if ("uploadPhoto".equals(uri.getHost())) {
            isAttachUpload = false;
            openPhotoPicker();
        } else if ("uploadAttach".equals(uri.getHost())) {
            isAttachUpload = true;
            openFileChooser();
        } else if ("shareKakao".equals(uri.getHost())) {
            handleKakaoShare();
        } else if ("shareNaverband".equals(uri.getHost())) {
            handleNaverbandShare();
        } else if ("uploadAttachFile".equals(uri.getHost())) {
            isAttachUpload = true;
            openFileChooser();
        } else {
            Log.w("MainActivity", String.format("정의되지 않은 요청입니다. [%s]", uri.getHost()));
        }
    }

    /**
     * The extra is a path joined to baseUrl, so a value of "a/b" loads baseUrl + "a/b".
     */
    private void handleForceLogoutIntent(Intent intent) {
        if (intent != null && intent.hasExtra("force_logout_url")) {
            String logoutUrl = intent.getStringExtra("force_logout_url");
            Log.d("MainActivity", "Force logout URL from intent: " + logoutUrl);
            if (logoutUrl != null) {
                loadPath(logoutUrl);
            }
        }
    }

    /**
     * Opens the call page at once if a WebView exists, otherwise leaves it for onPageFinished.
     */
    private void handleDirectCallIntent(Intent intent) {
        String directCallUrl = intent.getStringExtra("DIRECT_CALL_URL");
        if (directCallUrl != null && !directCallUrl.isEmpty()) {
            Log.v("MainActivity", "Direct call URL found: " + directCallUrl);
            if (webView != null) {
                Log.v("MainActivity", "Loading direct call URL immediately");
                webView.loadUrl(directCallUrl);
            } else {
                Log.v("MainActivity", "WebView not ready, storing URL for later");
                pendingCallUrl = directCallUrl;
            }
            // Removing the extra keeps the same intent from opening the call page a second time.
            intent.removeExtra("DIRECT_CALL_URL");
        }
    }

    /**
     * Set only when no WebView exists yet; onPageFinished loads it once and clears it.
     */
    private String pendingCallUrl = null; // 페이지 로딩 후 열 통화 주소

    /**
     * registerPushReceiver must run before the local broadcast registration, since it is what
     * creates registrationReceiver.
     */
    private void initPushServices() {

        registerPushReceiver();
        FCMInstanceIdService.getInstance().setListener(this);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance( this );
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pririza.ealimi.REGISTERED_GCM");
        filter.addAction("com.pririza.ealimi.BADGE_URL");
        broadcastManager.registerReceiver(registrationReceiver, filter);

        // The first successful token on a fresh install loads the home page and writes INIT_GUBUN,
        // which lets later setupWebView calls load the home page directly.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener() {
            private void onTokenReceived(InstanceIdResult instanceIdResult) {
                String token = instanceIdResult.getToken();
                deviceInfo.setPushToken(token);
                // An empty INIT_GUBUN means the first run: setupWebView skipped the home page
                // then, so this callback loads it.
                String VALUE = SharedPrefs.getPref(MainActivity.appContext, 0, "INIT", "INIT_GUBUN");
                if (VALUE.equals("")) {
                    loadHomePage();
                    SharedPrefs.putPref(MainActivity.appContext, 0, "INIT", "INIT_GUBUN", "FALSE");
                }
            }

            @Override
            public void onSuccess(Object result) {
                onTokenReceived((InstanceIdResult) result);
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            // If the token fails, the home page is loaded anyway so the app never stays blank.
            @Override
            public void onFailure(Exception e) {
                loadHomePage();
            }
        });

        NotificationHelper.getInstance().setActivity(this);
    }

    /**
     * True only when every entry of notificationPermissions is granted; missingPermissions holds
     * the ones that are not.
     */
    public boolean hasNotificationPermission() {

        missingPermissions = new ArrayList();
        for ( String perItem : notificationPermissions ) {
            if (ContextCompat.checkSelfPermission( this, perItem) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add( perItem );
            }
        }

        if ( missingPermissions.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Creates the receiver that initPushServices registers: a push-token broadcast updates
     * deviceInfo, and a badge broadcast shows its badge_url extra in a dialog.
     */
    public void registerPushReceiver() {

        this.registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                // Only the two actions registered in initPushServices reach this receiver, so
                // other actions are ignored.
                if (action.equals("com.pririza.ealimi.REGISTERED_GCM")) {
                    String pushKey = intent.getStringExtra("push_token");
                    deviceInfo.setPushToken(pushKey);
                } else if (action.equals("com.pririza.ealimi.BADGE_URL")) {
                    String url = intent.getStringExtra("badge_url");
                    showMessageDialog(url);
                }
            }
        };
    }

    private final String[] notificationPermissions = {
            Manifest.permission.POST_NOTIFICATIONS,
    };

    // Permission 체크 추가 - 콜백추가
    public void requestPermissionsWithCallback( String []permissions, int requestCode, PermissionCallback callback) {

        // The callback is stored first; it then either runs at once or waits for the result of
        // this requestCode.
        setPermissionCallback(callback);
        int checkCount = 0;
        for (int i = 0; i < permissions.length; i++) {

            if (checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_DENIED) {
                checkCount++;
                shouldShowRequestPermissionRationale(permissions[i]);
            }
        }
        // With nothing denied it reports success (0, "0", "") at once and clears the callback,
        // without showing a system prompt.
        if (checkCount == 0) {

            if ( permissionCallback != null) {
                permissionCallback.onPermissionResult(0, "0", "");
                permissionCallback = null;
            }

        } else {
            requestPermissions( permissions, requestCode);
        }
    }

    /**
     * The request-code branches check only grantResults[0]; the callback step below checks every
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int REQUEST_DOWNLOAD = 101;
        int REQUEST_CAMERA   = 102;
        int REQUISTE_CODE_DOWNLOAD_STORAGE = 103;
        int REQUISTE_CODE_VOIP = 105;
        int REQUEST_STORAGE = 112;

        // Code 105 reopens the file chooser when its first permission is granted.
        if (requestCode == REQUISTE_CODE_VOIP) {
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                openFileChooser();
            }
        } else if (requestCode == REQUEST_STORAGE) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permission is Required for getting list of files", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_DOWNLOAD) {
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                downloadFileFromUrl();
            }
        } else if (requestCode == REQUEST_CAMERA) {
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                openPhotoPicker();
            }
        } else if (requestCode == REQUISTE_CODE_DOWNLOAD_STORAGE) {
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                downloadFile(contextImageUrl);
            }
        }

        // 콜백 요청의 결과를 페이지에 전달 (빈 결과는 취소된 요청)
        if ( permissionCallback != null) {
            // The first refused permission is reported; for A and B with results granted and
            // denied, the callback gets (1, "B", "Permission denied"). An empty result, as after a
            // cancelled prompt, reports (1, "", "Permission denied").
            String refused = grantResults.length > 0 ? null : "";
            for (int i = 0; i < grantResults.length && refused == null; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) refused = permissions[i];
            }
            if (refused == null) permissionCallback.onPermissionResult(0, "0", "");
            else permissionCallback.onPermissionResult(1, refused, "Permission denied");
            permissionCallback = null;
        }
    }

    /**
     * Status 0 means all granted and 1 means refused, with permission naming the first refused one
     * or empty for a cancelled request.
     */
    public interface PermissionCallback {
        void onPermissionResult(int status, String permission, String errorMessage);
    }

    public PermissionCallback permissionCallback = null;

    public void setPermissionCallback(PermissionCallback callback) {
        permissionCallback = callback;
    }

    /**
     * "1" starts BackgroundService and marks the page as loading; any other value asks it to stop
     * and clears the flag.
     */
    public void controlVoipService(String _status) {
        Log.d("WEBRTCTEST", "runVoipService _status : " + _status);
        String lv_action = "";

        if (_status.equals("1")) {
            pageLoading = true;
            lv_action = "SERVICE_START";
        } else {
            pageLoading = false;
            lv_action = "SERVICE_STOP";
        }

        // "2" only stops a running service; pageLoading has already been changed above even when
        // this returns early.
        if ( _status.equals("2") && !isServiceRunning(BackgroundService.class) ) {
            return;
        }

        Intent startIntent = new Intent( this, BackgroundService.class);
        startIntent.setAction(lv_action);

        // From API 26 the service has to be started as a foreground service.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(startIntent);
        } else {
            startService(startIntent);
        }
    }

    // WebRTC: answer 전송
    public void sendSignal (String answer) {
        // Needs signalingClient, which startWebRtcCall creates.
        signalingClient.sendAnswer(answer);
    }

    /**
     * Safe to call from any thread because evaluation is posted to the UI thread; with no WebView
     * the script is dropped.
     */
    public void callJavascript(final String script) {

        Log.i("MainActivity", ">>>callJavascript: " + script);
        if(webView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            Log.i("MainActivity", ">>>callJavascript result: " + s);
                        }
                    });
                }
            });
        }
    }

    // ECALL
    private WebRtcSession peerConnectionClient;
    /**
     * Shared call settings: roomId, toMemberId and caller "Y" or "N". URL handling and push
     * intents fill it before startWebRtcCall reads it.
     */
    public JSONObject callParams;

    /**
     * WEBRTC 통화시작
     */
    public void startWebRtcCall( final JSONObject _params) {
        // Reset for each new call so updateCallState treats the call as running until the room
        // closes.
        callRoomClosed = false;

        // Each call gets a new peer session; only the caller sends the SDP offer created here, and
        // the callee answers instead.
        peerConnectionClient = new WebRtcSession(this, new WebRtcSession.OfferCallback() {
            @Override
            public void onOfferCreated(SessionDescription sdp) {

                try {
                    // caller is read when the offer is created, so callParams must already hold
                    // it.
                    if(_params.getString("caller").equals("Y")) {
                        Log.d("WEBRCTTEST", "SDP Created : " + sdp.description);
                        signalingClient.sendOffer(sdp.description);  // sdp 메시지 전송 요청(sdp.description: sdp 메시지 값)
                    }
                } catch ( SecurityException e ) {
                    Log.e("MainActivity", "SecurityException SecurityException");
                } catch( Exception e ) {
                    Log.d("MainActivity", "Exception" );
                }
            }
        });

        // The signalling client takes the same params, and its callbacks feed the remote SDP and
        // ICE candidates into the peer session.
        signalingClient = new SignalClient( _params, new SignalClient.SignalListener() {
            @Override
            public void onConnected() {
                // 웹소켓 서버와 연결 완료
                Log.d("WEBRTCTEST", "Connected to the server(소캣 연결됨)");
                // Joins the room as soon as the socket connects; the server's replies arrive
                // through the callbacks below.
                signalingClient.sendJoin();
            }

            @Override
            public void onRoomClosed() {
                Log.d("WEBRTCTEST", "Room Closed");
                // Marked closed right away so updateCallState ends the call state, while cleanup
                // waits 1500 ms on the main looper.
                callRoomClosed = true;
                final Handler delayHandler = new Handler(Looper.getMainLooper());
                Runnable roomClosedTask = new Runnable() {
                    @Override
                    public void run() {
                        if (peerConnectionClient != null) {
                            try { peerConnectionClient.finishRecording(); } catch (IOException e) { Log.d("MainActivity","IOException"); } catch( Exception e ) {Log.d("MainActivity", "Exception");}
                            peerConnectionClient.close();
                            peerConnectionClient = null;
                        }
                    }
                };
                // The delay gives the recording time to finish before the session is closed and
                // released.
                delayHandler.postDelayed(roomClosedTask, 1500);
            }

            @Override
            public void onOffer(String sdp) {
                // 상대방이 보낸 offer sdp 세션설명 등록(수신자)
                try {
                    // Only the callee applies a remote offer; the payload is JSON whose "sdp"
                    // field holds the session text.
                    if (!_params.getString("caller").equals("Y")) {
                        String sdpData = new JSONObject(sdp).getString("sdp");
                        Log.d("WEBRTCTEST", "Received Offer(오퍼 수신)[수신자] sdp");
                        SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.OFFER, sdpData);
                        peerConnectionClient.setRemoteDescription(sessionDescription);
                    }
                } catch ( SecurityException e ) {
                    Log.e("MainActivity", "SecurityException SecurityException");
                } catch( Exception e ) {
                    Log.d("MainActivity", "Exception" );
                }
            }

            @Override
            public void onAnswer(String sdp) {
                // 상대방이 보낸 sdp 세션설명 등록
                try {
                    // Only the caller applies an answer, the counterpart to sending the offer.
                    if(_params.getString("caller").equals("Y")) {
                        Log.d("WEBRTCTEST", "onReceive Answer(엔스워 수신)[발신자]: " + sdp);
                        JSONObject answerData = new JSONObject(sdp);
                        SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, answerData.getString("sdp"));
                        peerConnectionClient.setRemoteDescription(sessionDescription);
                    }
                } catch ( SecurityException e ) {
                    Log.e("MainActivity", "SecurityException SecurityException");
                } catch( Exception e ) {
                    Log.d("MainActivity", "Exception" );
                }
            }

            @Override
            public void onIceCandidate(String ice) {
                // 상대방이 보낸 ICE 후보 등록
                try {
                    JSONObject iceCandidate = new JSONObject(ice);
                    String candidate = iceCandidate.optString("candidate");
                    String sdpMid = iceCandidate.optString("sdpMid");
                    // The line index is read from "label"; a candidate without it throws, and the
                    // exception handler drops that candidate.
                    int sdpMLineIndex = iceCandidate.getInt("label");
                    Log.e("WEBRTCTEST", "webrtc_ice_candidate(수신) : " + candidate);
                    IceCandidate rtc_ice = new IceCandidate(sdpMid, sdpMLineIndex, candidate);
                    peerConnectionClient.addIceCandidate(rtc_ice);
                } catch ( SecurityException e ) {
                    Log.e("MainActivity", "SecurityException SecurityException");
                } catch( Exception e ) {
                    Log.d("MainActivity", "Exception" );
                }
            }

            @Override
            public void onError(String errorMessage) {
                // 에러 처리
                Log.e("WEBRTCTEST", "Error: " + errorMessage);
            }
        });
    }

    /**
     * Sends a local ICE candidate to the other side; it needs signalingClient from
     * startWebRtcCall.
     */
    public void addIceCandidate(IceCandidate ice) {
        signalingClient.sendIceCandidate(ice);
    }

    /**
     * Does nothing when no call session exists.
     */
    public void startRecording() {
        if (peerConnectionClient != null) {
            peerConnectionClient.startRecording();
        }
    }

    /**
     * WEBRTC 전송시작전 신호음
     */
    public void startRingbackTone(Context context) {
        // Puts audio into communication mode on the earpiece and loops the ringback sound until
        // stopRingbackTone.
        Log.d("WEBRTCTEST", "startRingbackTone");
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
            // The player is built once and reused; stopRingbackTone releases it and sets it back
            // to null, so the next tone builds a new one.
            if ( ringbackPlayer == null ) {
                ringbackPlayer = new MediaPlayer();
                ringbackPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                ringbackPlayer.setLooping(true);
                AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.webrtc_clientdemo_ringback_original);
                ringbackPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                ringbackPlayer.prepare();
            }
            ringbackPlayer.start();
        } catch ( SecurityException e ) {
            Log.e("MainActivity", "SecurityException SecurityException");
        } catch( Exception e ) {
            Log.d("MainActivity", "Exception" );
        }
    }

    /**
     * WEBRTC 전송시작전 신호음 종료
     */
    public void stopRingbackTone() {

        // Releases the player and returns audio to normal mode even when no tone was playing.
        Log.d("WEBRTCTEST", "stopRingbackTone");

        if (ringbackPlayer != null) {
            try {
                if (ringbackPlayer.isPlaying()) {
                    ringbackPlayer.stop();
                }
                ringbackPlayer.release();
            } catch ( SecurityException e ) {
                Log.e("MainActivity", "SecurityException SecurityException");
            } catch ( Exception e ) {
                Log.d("MainActivity", "Exception" );
            }

            ringbackPlayer = null;
        }

        if( appContext != null) {
            AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL); // 통신 모드 이전 상태로
            audioManager.setSpeakerphoneOn(false);
        }
    }

    /**
     * WEBRTC 전송시작
     */
    public void createOffer() {
        // Needs a peer session from startWebRtcCall; the created offer goes out through the
        // OfferCallback there.
        peerConnectionClient.createOffer();
    }

    /**
     * Looks through the app's tasks for the one that holds this activity and sets taskAffinity to
     * null on the ActivityInfo read for its base activity.
     */
    public void clearTaskAffinity ( Activity activity ) {

        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> taskList = null;

        try {
            taskList = am.getAppTasks();
            for (ActivityManager.AppTask task : taskList) {
                int taskId = 0;
                ComponentName baseActivity = null;
                ActivityManager.RecentTaskInfo recintfo = null;

                if (task != null) {
                    recintfo = task.getTaskInfo();
                }

                // Below API 29 the task id is read from the id field and from 29 onward from
                // taskId.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                    taskId = recintfo.id;
                    baseActivity = recintfo.baseActivity;
                } else {
                    taskId = recintfo.taskId;
                    baseActivity = recintfo.baseActivity;
                }

                if (activity.getTaskId() == taskId) {
                    ActivityInfo info = activity.getPackageManager().getActivityInfo(baseActivity, PackageManager.GET_META_DATA);
                    info.taskAffinity = null;
                }
            }
        } catch ( SecurityException e ) {
            Log.e("MainActivity", "SecurityException" );
        } catch ( Exception e ) {
            Log.d("MainActivity", "Exception" );
        }
    }

    /**
     * Returns false and asks for phone-state access (request code 1) when it is not granted;
     * otherwise a ringing or off-hook phone counts as a call in progress.
     */
    public boolean isCallInProgress () {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
        } else {
            if (tm != null) {
                return tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK || tm.getCallState() == TelephonyManager.CALL_STATE_RINGING;
            }
        }
        return false;
    }

    /**
     * Only the FORCE_STOP action is handled; it forwards all intent extras to the foreground
     * worker with status "2".
     */
    public void checkScheme(Intent _intent ) {

        Log.v("MainActivity", "checkScheme intent ");
        if ( _intent.getAction() != null && _intent.getAction().equals( "FORCE_STOP" )) {
            startForegroundWorkerWithData( "2", _intent.getExtras());
        }
    }

    public boolean isPaused = false;

    /**
     * Maps "1" to SERVICE_START, "2" to SERVICE_CONTINUE and anything else to SERVICE_STOP, but
     * enqueues the worker only while the ongoing call notification is shown.
     */
    public void startForegroundWorker(String _status) {

        Log.d("WEBRTCTEST", "startForegroundService _status : " + _status);
        String lv_action = "";

        if (_status.equals("1")) {
            lv_action = "SERVICE_START";
        } else if (_status.equals( "2" )) {
            lv_action = "SERVICE_CONTINUE";
        } else {
            lv_action = "SERVICE_STOP";
        }

        /*
         *  외부로부터 호출 포그라운드 WorkerManager
         * */
        if (isForegroundServiceRunning() ) {

            // The worker receives only the action string, under the key intent_action.
            Data.Builder data = new Data.Builder();
            data.putString("intent_action", lv_action);
            OneTimeWorkRequest lv_work = new OneTimeWorkRequest.Builder(ForegroundWorker.class)
                    .setInputData(data.build())
                    .build();

            WorkManager.getInstance(this)
                    .enqueue(lv_work);
        }
    }


    /**
     * Same status mapping as startForegroundWorker, but it always enqueues and sends every
     * non-null bundle value as a string.
     */
    public void startForegroundWorkerWithData(String _status,  final Bundle _bundle) {

        Log.d("WEBRTCTEST", "startForegroundService _status : " + _status);
        Log.d("WEBRTCTEST", "startForegroundService _bundle : " + _bundle);
        String lv_action = "";

        if (_status.equals("1")) {
            lv_action = "SERVICE_START";
        } else if (_status.equals( "2" )) {
            lv_action = "SERVICE_CONTINUE";
        } else {
            lv_action = "SERVICE_STOP";
        }

        /*
         *  외부로부터 호출 포그라운드 WorkerManager
         * */
        Data.Builder data = new Data.Builder();
        // Values are converted with toString, so an int 5 arrives as "5" and array values arrive
        // as their default object text.
        for (String key : _bundle.keySet()) {
            Object value = _bundle.get(key);
            if (value != null) {
                data.putString(key, value.toString());
            }
        }
        // Written after the bundle copy, so it overrides any extra also named intent_action.
        data.putString("intent_action", lv_action);

        OneTimeWorkRequest lv_work = new OneTimeWorkRequest.Builder( ForegroundWorker.class)
                .setInputData(data.build())
                .build();
        WorkManager.getInstance(this)
                .enqueue(lv_work);
    }


    /**
     * Counts the worker as running only when an active notification has
     * ForegroundWorker.CALL_NOTIFICATION_ID and the ongoing flag.
     */
    private boolean isForegroundServiceRunning() {
        Log.d("ForegroundWorker", "isForegroundServiceRunning");
        // ForegroundWorker 는 Worker 이므로, 진행 중인 통화 알림(888)이 떠 있는 동안을 실행 중으로 본다
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            for (android.service.notification.StatusBarNotification notification : manager.getActiveNotifications()) {
                if (ForegroundWorker.CALL_NOTIFICATION_ID == notification.getId()) {
                    if ((notification.getNotification().flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false; // No call notification showing.
    }

    /**
     * Compares class names with the services the system reports as running; for its own services
     * an app still gets a usable list on current Android.
     */
    private boolean isServiceRunning(Class serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // FCM 메시지 타입에 따른 외부 인텐트 처리
    @Override
    protected void onNewIntent( Intent intent ) {
        // Handles a push or call intent that reaches the activity while it is already running.
        super.onNewIntent( intent );

        String action = intent.getStringExtra("action");

        // Direct-call and force-logout extras are handled before the push action, so the page may
        // already be loading when onPushAction runs.
        handleDirectCallIntent(intent);
        handleForceLogoutIntent(intent);

        if (!TextUtils.isEmpty(action)) {
            Log.v("MainActivity", "onPushAction---->onNewIntent");
            String p0 = intent.getStringExtra("params0");
            String p1 = intent.getStringExtra("params1");
            String p2 = intent.getStringExtra("params2");
            String p3 = intent.getStringExtra("params3");
            String p4 = intent.getStringExtra("params4");

            Log.v("MainActivity", "onPushAction---->p0 : " + p0);
            Log.v("MainActivity", "onPushAction---->p1 : " + p1);
            Log.v("MainActivity", "onPushAction---->p2 : " + p2);
            Log.v("MainActivity", "onPushAction---->p3 : " + p3);
            Log.v("MainActivity", "onPushAction---->p4 : " + p4);

            onPushAction(action, p0, p1, p2, p3, p4);
            // WebRTC 초기화
            try {
                // ECALLRES makes this device the callee: room and peer come from params0 and
                // params1, then the call session starts.
                if ( action.equals( "ECALLRES" ) ) {
                    callParams.put("roomId",		 p0);
                    callParams.put("toMemberId",	 p1);
                    callParams.put("caller", 	"N");
                    startWebRtcCall(callParams);
                }
            } catch( JSONException e ) {
                throw new RuntimeException(e);
            }
            // The action is removed once it has been handled, so this intent cannot trigger it
            // again.
            intent.removeExtra("action");
        }
        // A FORCE_STOP action is checked even when no push action was present.
        checkScheme (intent );
    }

    private SignalClient signalingClient;

    /**
     * Dismisses any progress dialog before going to the server root.
     */
    private void loadHomePage() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        webView.loadUrl(baseUrl);

    }

    /**
     * Relative loader: the path is appended to baseUrl without adding a separator.
     */
    public void loadPath(String path) {
        webView.loadUrl(baseUrl + path);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 200 carries picked images, request 1 carries picked files, and anything else
        // goes to the superclass.
        Log.d("flow", "onActivityResult requestCode : " + requestCode);
        Log.d("flow", "onActivityResult resultCode : " + resultCode);
        Log.d("flow", "onActivityResult data : " + data);

        if (requestCode == 200 && resultCode == RESULT_OK && data != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            Log.w("MainActivity", String.format("uris : ", uris));
            // Multiple selection comes back as ClipData; a single pick may come back only as
            // getData.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    uris.add(data.getClipData().getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            if (!uris.isEmpty()) {
                uploadImages(uris);
            }
            return;
        }

        // Each picked file is turned into a local path that uploadAttachFiles can send as a File.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            ArrayList<String> filePaths = new ArrayList<>();
            ClipData clipData = data.getClipData();
            String filePath = "";
            if (clipData != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    Uri itemUri = data.getClipData().getItemAt(i).getUri();
                    Log.d("MainActivity", "onActivityResult getClipData : " + itemUri);
                    // 외부 저장소 문서는 앱 폴더로 복사
                    if (itemUri.toString().contains("externalstorage")) {
                        // Documents from external storage are copied into the app folder first,
                        // and the copy's path is used.
                        filePath = copyUriToFile(itemUri);
                    } else {
                        try {
                            // Other Uris are resolved by FilePathResolver; an IOException stores
                            // null so the check below can reject the batch.
                            filePath = FilePathResolver.getPath(this, itemUri);
                        } catch (IOException e) {
                            filePath = null;
                        }
                    }
                    Log.d("MainActivity", "onActivityResult Real filePath : " + filePath);
                    filePaths.add(filePath);
                }
            }
            Log.d("MainActivity", "onActivityResult getData : " + data.getData());
            // getData is added too, even when ClipData was present.
            if (data.getData() != null) {
                if (data.getData().toString().contains("externalstorage")) {
                    filePath = copyUriToFile(data.getData());
                } else {
                    try {
                        filePath = FilePathResolver.getPath(this, data.getData());
                    } catch (IOException e) {
                        filePath = null;
                    }
                }
                filePaths.add(filePath);
            }
            // More than 10 paths cancels the whole upload; 11 files upload nothing and show a
            // toast.
            if (filePaths.size() > 10) {
                Toast.makeText(this, "최대 10개까지만 업로드할 수 있습니다", Toast.LENGTH_LONG).show();
                return;
            }
            // One unresolved file stops the whole batch, not only that file.
            if (filePaths.contains(null)) {
                Toast.makeText(this, "업로드 할수 없는 파일입니다", Toast.LENGTH_LONG).show();
            } else {
                uploadAttachFiles(filePaths);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // 선택한 이미지(Uri)를 에디터 또는 첨부 업로드 주소로 전송
    public void uploadImages( ArrayList uris ) {

        // Streams each picked image into one multipart POST; isAttachUpload picks the endpoint and
        // the page callback, and both replies hide the progress bar.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(60000);
        client.setConnectTimeout(30000);
        client.setResponseTimeout(60000);

        int i = 0;
        RequestParams params = new RequestParams( UriQueryParser.parseQuery( pendingUri ) );

        for ( Object o : uris ) {
            Uri uri = (Uri) o;
            try {
                InputStream is = getContentResolver().openInputStream(uri);
                String fileName = getFileDisplayName(uri);
                // Fields are numbered in the order picked (Filedata_0, Filedata_1, ...); an image
                // that cannot be opened is skipped but still uses its number.
                params.put("Filedata_" + i++, is, fileName);
            } catch (Exception e) {
                Log.d("MainActivity", "Exception: " + e.getMessage());
            }
        }

        // false sends to the editor upload and true to the attachment upload; the same flag picks
        // uploadEditer or uploadAttachFile below.
        String uploadUrl = !isAttachUpload ? baseUrl + "Board/UploadEditorApp" : baseUrl + "Board/UploadAttachApp";
        client.post(this, uploadUrl, params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e("MainActivity", "failure - statusCode: " + statusCode);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, "서버의 응답정보가 올바르지 않습니다.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String script = !isAttachUpload ? "uploadEditer(eval( " + response + " ) );"
                        : "uploadAttachFile(eval( " + response + " ) );";
                callJavascript(script);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored until the current page has finished loading.
        if (pageLoading) {
            return;
        }
        // On a home page the exit dialog is shown; with no history the main page is loaded instead
        // of leaving the app.
        if (isHomePage()) {
            showExitDialog();
        } else if (!webView.canGoBack()) {
            webView.loadUrl(baseUrl + "Main");
        } else {
            webView.goBack();
        }
    }

    @Override
    public void onDestroy() {
        // Clears the app's current-activity reference first so other components stop routing to
        // this instance.
        Log.d("MainActivity", ">>>>>>>> onDestroy");
        GlobalApplication.getInstance().setCurrentActivity(null);
        // A running BackgroundService is sent FORCE_STOP; from API 26 that has to go through
        // startForegroundService.
        if (isServiceRunning(BackgroundService.class)) {
            Intent stopIntent = new Intent(this, BackgroundService.class);
            stopIntent.setAction("FORCE_STOP");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(stopIntent);
            } else {
                startService(stopIntent);
            }
        }
        if (webView != null) {
            // execAppExit() is posted before the cache and history are cleared, so the page is
            // told the app is closing.
            notifyAppExit();
            webView.clearCache(true);
            webView.clearHistory();
        }
        if (phoneStateListener != null && telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
        }
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
        // Each listener, receiver and proxy set up in onCreate and initPushServices is released
        // here, in the order below.
        sensorManager.unregisterListener(proximityListener);
        unregisterReceiver(headsetReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (bluetoothAdapter != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
        }
        // Stops a ringer still held by ForegroundWorker so it does not keep ringing after the
        // activity is gone.
        RingerAlarm ringerAlarm = ForegroundWorker.ringerAlarm;
        if (ringerAlarm != null) {
            ringerAlarm.stop();
            ForegroundWorker.ringerAlarm = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("flow", "onPause");
        // FLAG_SECURE blocks screenshots and recent-apps previews while the activity is not in
        // front; onResume clears it.
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onResume() {
        Log.d("MainActivity", ">>>>>>>> onResume");
        super.onResume();
        GlobalApplication.getInstance().setCurrentActivity( this);
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_SECURE) ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.createChannels(MainActivity.appContext);
        }
        // Reload after the user came back from the WebView update page opened by
        // onReceivedSslError.
        if (reloadOnResume) {
            webView.reload();
            reloadOnResume = false;
        }
        // The page is told about the return to the foreground and the badge is refreshed on every
        // resume.
        notifyAppForeground();
        updateBadge();
    }

    public void updateBadge() {

        // Skipped when device info could not be read in onCreate, since the server lookup needs
        // the device id.
        if ( deviceInfo != null ) {
            /*
             * Update Badge and Notification
             * */
            BadgeUtils.updateBadgeFromServer(this, deviceInfo.getDeviceId());
        }
    }

    @Override
    public void onStart() {
        Log.d("MainActivity", ">>>>>>>> onStart");
        super.onStart();

        // onStart and onStop pass the same action built by buildAppIndexAction, so each start is
        // paired with an end.
        FirebaseUserActions.getInstance().start(buildAppIndexAction());
    }

    @Override
    public void onStop() {
        Log.d("MainActivity", ">>>>>>>> onStop");
        // Sets FLAG_SECURE, tells the page the app went to the background, then refreshes the
        // badge before the app-index action ends.
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        Log.d("MainActivity", "onActivityStopped------>background!!!");
        notifyAppBackground();
        updateBadge();
        FirebaseUserActions.getInstance().end(buildAppIndexAction());
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged (hasFocus);

        // 포커스가 없을 때 화면캡쳐 막음
        if ( !hasFocus ) {
            // Follows window focus, so the screen is also protected while a dialog or the
            // notification shade covers it.
            getWindow().setFlags( WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags( WindowManager.LayoutParams.FLAG_SECURE );
        }
    }

    public static void requestOverlayPermission( Context _context ) {
        // Only asks when overlay drawing is not yet allowed; the context must be an Activity for
        // the cast, and the result returns with request code 5.
        if (!Settings.canDrawOverlays(_context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + _context.getPackageName()));
            ((Activity) _context).startActivityForResult(intent, 5);
        }
    }

    public void downloadFilesFromJson(String jsonString) {

        Gson gson = new Gson();
        // Expects a JSON array of relative paths; ["a/b.pdf"] becomes baseUrl + "a/b.pdf", and all
        // of them go to one FileDownloadTask.
        String[] fileNames = gson.fromJson(jsonString, String[].class);

        String[] fileUrls = new String[fileNames.length];
        // 각 파일 이름에 baseUrl을 붙입니다.
        for (int i = 0; i < fileNames.length; i++) {
            fileUrls[i] = baseUrl + fileNames[i];
            Log.d("AsyncDownloadTask", "doNFileDownloadAct url : " + fileUrls[i]);
        }

        // FileDownloadTask를 실행합니다.
        new FileDownloadTask(this).execute(fileUrls);


    }

    public void hideLoadingImage() {
        loadingImage.setVisibility(View.INVISIBLE);
    }

    public void showLoadingImage() {
        loadingImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPickedSuccessfully(ArrayList images ) {
        // Only shows the progress bar; the picked images are not used here.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCancel() {
        Log.i("MainActivity", "사진 첨부 취소");
    }

    /* 하이브리드 웹뷰용 WebViewClient */
    private class AppWebViewClient extends WebViewClient {
        public AppWebViewClient() { }

        @Override
        public void onPageFinished ( WebView view, String url ) {

            // Order matters below: history on the root and main pages is cleared, cookies are
            // flushed, then either a pending call page is loaded or the finished-page work runs.
            Uri _Uri = Uri.parse(url);

            //  홈화면(메인,로그인)에 들어오면 clearHistory호출
            if (url != null && _Uri.getPath().equals("/") || _Uri.getPath().equals("/Main")) {
                webView.clearHistory();
            }

            // Writes the session cookies to disk so uploads that read them through CookieManager
            // find them.
            CookieManager.getInstance().flush();

            // A waiting call page is opened first and pageLoading stays true, so the finished-page
            // work runs once that page finishes.
            if (pendingCallUrl != null) {
                Log.v("MainActivity", "Loading pending call URL: " + pendingCallUrl);
                webView.loadUrl(pendingCallUrl);
                pendingCallUrl = null;
            } else {
                // Clearing pageLoading re-enables the back button and notifyAppForeground.
                pageLoading = false;
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                // Sends the foreground notice that notifyAppForeground held back while the page
                // was loading.
                if (pendingAppForeground) {
                    pendingAppForeground = false;
                    notifyAppForeground();
                }
                // Runs after every page finish, but updateDeviceInfo itself only sends on the
                // listed paths.
                updateDeviceInfo();
                // Reads the launch intent, so a push that started the app is passed to the page
                // once it has loaded; the action is removed afterwards so later page loads skip
                // it.
                String action = getIntent().getStringExtra("action");
                if (!TextUtils.isEmpty(action)) {
                    Log.v("MainActivity", "onPushAction---->FinishLoding");
                    String p0 = getIntent().getStringExtra("params0");
                    String p1 = getIntent().getStringExtra("params1");
                    String p2 = getIntent().getStringExtra("params2");
                    String p3 = getIntent().getStringExtra("params3");
                    String p4 = getIntent().getStringExtra("params4");
                    Log.v("MainActivity", "onPushAction---->p0 : " + p0);
                    Log.v("MainActivity", "onPushAction---->p1 : " + p1);
                    Log.v("MainActivity", "onPushAction---->p2 : " + p2);
                    Log.v("MainActivity", "onPushAction---->p3 : " + p3);
                    Log.v("MainActivity", "onPushAction---->p4 : " + p4);

                    onPushAction(action, p0, p1, p2, p3, p4);

                    try {
                        // 채팅요청후 응답후
                        if ( action.equals( "ECALLRES" ) ) {
                            // Builds callParams if it is null before the callee settings are
                            // written.
                            if ( callParams == null ) {
                                callParams = new JSONObject();
                            }

                            callParams.put("roomId",		 p0);
                            callParams.put("toMemberId",	 p1);
                            callParams.put("caller", 	"N");
                            startWebRtcCall(callParams);
                        }
                    } catch( JSONException e ) {
                        throw new RuntimeException(e);
                    }
                    getIntent().removeExtra("action");
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon ) {

            // Marks loading, hides the loading image through uiHandler and shows the progress bar
            // until onPageFinished.
            pageLoading = true;
            super.onPageStarted( view, url, favicon);

            uiHandler.sendEmptyMessage(8197);
            progressBar.setVisibility( View.VISIBLE );
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // ecallSend에 roomId 전달하는 부분
            Uri uri = request.getUrl();
            // The WebView calls this off the UI thread for every resource; a request to ecallSend
            // (but not ecallSendReceive) starts an outgoing call and still loads normally.
            String requestUrl = uri.toString();
            try {
                // "ecallSend"를 포함하지만 "ecallSendReceive"는 포함하지 않는 URL 확인
                if (requestUrl.contains("ecallSend") && !requestUrl.contains("ecallSendReceive")) {
                    String fromAddrId = uri.getQueryParameter("fromAddrId");
                    Log.d("shouldInterceptRequest", "fromAddrId: " + fromAddrId);
                    // fromAddrId becomes the room id and this device becomes the caller before the
                    // ringback tone and the call session start.
                    callParams.put("roomId", fromAddrId);
                    callParams.put("caller", "Y");
                    startRingbackTone(appContext);
                    startWebRtcCall(callParams);
                }

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            // 기본 처리
            return super.shouldInterceptRequest(view, request);

        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

            // webview의 user-agent를 체크하여 버전을 찾아서 처리
            if (webView.getSettings().getUserAgentString().contains("Chrome/53")) {

                // A user agent with "Chrome/53" is taken as an old WebView: the dialog cancels the
                // load and opens the update URL from resources.
                final Context context = MainActivity.this;

                CharSequence text = context.getText(R.string.webview_update_url);
                final String updateUrl = text.toString();
                AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setMessage(R.string.webview_update_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.webview_update_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                handler.cancel();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(updateUrl));
                                MainActivity.this.startActivity(intent);
                            }
                        })
                        .show();

                // Set as soon as the dialog is shown so onResume reloads when the user comes back.
                reloadOnResume = true;

            } else {
                // For other SSL errors both dialog buttons cancel the load, so the page is never
                // loaded over a failing certificate.
                String message = getString(R.string.ssl_error_message);

                Context context = MainActivity.this;
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(R.string.ssl_continue, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        })
                        .setNegativeButton(R.string.ssl_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        })
                        .show();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Checks run in order: addrID capture and badge refresh first, then the first scheme
            // or host rule that matches decides whether the WebView or another app handles the
            // URL.
            Log.d( "MainActivity", "--- shouldOverrideUrlLoading : " + url );

            Uri _Uri = Uri.parse(url);

            // A query containing "addrID" sets callParams.roomId as a side effect even when the
            // URL is then loaded normally.
            if ( _Uri.getQuery() != null ) {
                Log.d( "MainActivity", "--- shouldOverrideUrlLoading getQuery : " + _Uri.getQuery() );
                if (_Uri.getQuery().contains("addrID")) {
                    Log.d( "MainActivity", "--- getQuery addrID --" );
                    try {
                        String addrID = _Uri.getQueryParameter("addrID");
                        callParams.put("roomId", addrID);
                        Log.d("MainActivity", "--- shouldOverrideUrlLoading callParam : " + callParams);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            // Links with either app scheme and action=updateBadge refresh the badge; the link
            // itself is still handled by the rules below.
            if (((_Uri.getScheme().equals("comewutallealimi")) || (_Uri.getScheme().equals("comewutalimigoe"))) && _Uri.getQueryParameter("action").equals("updateBadge") ) {
                updateBadge();
            }

            // Any URL containing ReceivedNoti marks a notice as read, so the badge count is
            // refreshed.
            if (url.indexOf("ReceivedNoti") > -1) {
                // 읽음처리
                updateBadge();
            }

            // App-scheme links are handled natively and never loaded in the WebView.
            if ("com.pririza.alimi".equals(_Uri.getScheme())) {
                handleCustomScheme(_Uri);
                return true;
            } else if (url.startsWith("openexternalurl:")) {

                String h1_url = url.replaceFirst("openexternalurl://", ""); // h1_url 값에 추출할 url값의 문자열만 남게 됨
                if (!(h1_url.startsWith("http://") || h1_url.startsWith("https://"))) {
                    h1_url = "http://" + h1_url;
                }
                Uri h1_Uri = Uri.parse(h1_url);
                Intent externalUrlIntent = new Intent(Intent.ACTION_VIEW, h1_Uri);
                appContext.startActivity(externalUrlIntent);
                return true;
            }  else if ("tel".equals(_Uri.getScheme())) {

                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL, _Uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.d("MainActivity", "ActivityNotFoundException");
                }

                return true;
            } else if ("mailto".equals(_Uri.getScheme())) {

                // SENDTO with the mailto Uri opens a mail app; a missing app is only logged.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(_Uri.toString()));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.d("MainActivity", "ActivityNotFoundException");
                }

                // Any host other than serverHost, including a URL with no host, is handed to
                // another app.
                return true;
            }  else if (!MainActivity.serverHost.equals(_Uri.getHost())) {
                // 서버 호스트가 아닌 경우 외부 앱으로 연결

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(_Uri);
                startActivity(intent);
                return true;
            } else if (url.indexOf( MainActivity.baseUrl + "Join/Check") > -1) {

                // Join/Check is reloaded with the device fields added; setParameter replaces any
                // value of the same name already in the URL.
                try {
                    URI uri = new URIBuilder(url)
                            .setParameter("DeviceId"     	, deviceInfo.getDeviceId())
                            .setParameter("PushToken"     	, deviceInfo.getPushToken())
                            .setParameter("DeviceModel"	 	, deviceInfo.getDeviceModel())
                            .setParameter("OsType" 			, deviceInfo.getOsType())
                            .setParameter("AppVersion" 		, deviceInfo.getAppVersion())
                            .setParameter("AppCase"         , Integer.toString(appCase))
                            .build();
                    webView.loadUrl(uri.toString());
                } catch (URISyntaxException e) {
                    Log.d("MainActivity", "URISyntaxException");
                }
                return true;

            } else if (url.indexOf( MainActivity.baseUrl + "Member/SignIn") > -1) {

                // Like Join/Check, but it also forces show=Y on the sign-in page.
                try {
                    URI uri = new URIBuilder(url)
                            .setParameter("show"			, "Y")
                            .setParameter("DeviceId"     	, deviceInfo.getDeviceId())
                            .setParameter("PushToken"     	, deviceInfo.getPushToken())
                            .setParameter("DeviceModel"	 	, deviceInfo.getDeviceModel())
                            .setParameter("OsType" 			, deviceInfo.getOsType())
                            .setParameter("AppVersion" 		, deviceInfo.getAppVersion())
                            .setParameter("AppCase"         , Integer.toString(appCase))
                            .build();
                    webView.loadUrl(uri.toString());
                } catch (URISyntaxException e) {
                    Log.d("MainActivity", "URISyntaxException");
                }
                return true;
            } else {
                Log.d("MainActivity", "--- 그냥 로딩! : " + url);
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    public class AppWebChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Leaves window creation to the default, which with multiple windows turned off opens
            // no new window.
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public boolean onJsAlert( WebView view, String url, String message, final JsResult result ) {

            // Alerts from URLs containing "DisConnection" are not shown; any other alert gets a
            // non-cancelable OK dialog.
            if ( url.contains("DisConnection") ) {
                return true;
            }

            // This stuff makes sure no crashes occur when leaving app
            // from within login.
            if (!MainActivity.this.isFinishing()) {

                // The dialog is skipped while the activity is finishing, since showing it then
                // would fail.
                new AlertDialog.Builder(view.getContext()).setTitle("").setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        result.confirm();
                    }

                }).setCancelable(false).create().show();
            }
            return true;
        }

        @Override
        public boolean onJsConfirm( WebView view, String url, String message, final JsResult result) {
            // Turns the page's confirm() into a non-cancelable Yes/No dialog; Yes confirms and No
            // cancels.
            if (!MainActivity.this.isFinishing()) {

                new AlertDialog.Builder(view.getContext())
                        .setTitle("")
                        .setMessage(message)
                        .setPositiveButton("네", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                result.cancel();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
            return true;
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {

            // Page requests for camera or mic are answered on the UI thread: all requested
            // resources are granted when the origin host equals serverHost, and the request is
            // denied otherwise.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (serverHost.equals(request.getOrigin().getHost())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            });
        }
    }

    /*
     * 근접 센서 리스너 */
    private final SensorEventListener proximityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            // A reading below the sensor's maximum range counts as near; a sensor reporting 0 or 5
            // with a maximum of 5 gives near and far.
            Log.d("flow", "onSensorChanged isCallStart : " + isCallStart);
            Log.d("flow", "onSensorChanged getMaximumRange : " + proximitySensor.getMaximumRange());
            Log.d("flow", "onSensorChanged values : " + event.values[ 0 ]);

			if (event.values[0] < proximitySensor.getMaximumRange()) {
				// 사용자가 폰을 귀에 가까이 댄 상태
				if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
					// The screen-off lock is taken only while a call is running; the lock is
					// released whenever the phone moves away.
					if( isCallStart ) {
						proximityWakeLock.acquire();
					}
				}
			} else {
				// 사용자가 폰을 귀에 뗀 상태
				if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
					proximityWakeLock.release();
				}
			}
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    };

    public Action buildAppIndexAction() {
        return Actions.newView("Main Page", "http://[ENTER-YOUR-URL-HERE]");
    }

    // 접속 서버 선택
    public void chooseServer() {

        // The list index picks the case below; each case sets all three addresses together so the
        // host check, page URLs and call server stay matched.
        final String[] items = {"REAL", "9095", "8095", "test(9095)", "test(8095)", "REAL(School)"};

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("접속 호스트 선택");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                switch ( whichButton ) {
                    case 0 :
                        serverHost  = "app.service.example";
                        baseUrl     = "https://app.service.example/";
                        ecallBaseUrl = "https://call.service.example";
                        break;
                    case 1 :
                        serverHost  = "dev.service.example";
                        baseUrl     = "https://dev.service.example:9095/";
                        ecallBaseUrl = "https://test.service.example:5550";
                        break;
                    case 2 :
                        serverHost  = "dev.service.example";
                        baseUrl     = "https://dev.service.example:8095/";
                        ecallBaseUrl = "https://test.service.example:5550";
                        break;
                    case 3 :
                        serverHost  = "test.service.example";
                        baseUrl     = "https://test.service.example:9095/";
                        ecallBaseUrl = "https://test.service.example:5550";
                        break;
                    case 4 :
                        serverHost  = "test.service.example";
                        baseUrl     = "https://test.service.example:8095/";
                        ecallBaseUrl = "https://test.service.example:5550";
                        break;
                    case 5 :
                        serverHost  = "school.service.example";
                        baseUrl     = "https://school.service.example/";
                        ecallBaseUrl = "https://call.service.example";
                        break;
                }

                // Rebuilds the WebView so the next loads use the new addresses.
                setupWebView();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    // WebView Setup
    @SuppressLint("SetJavaScriptEnabled")
    public void setupWebView() {

        // Builds the progress bar and WebView on the UI thread, adds them to the layout, and wires
        // the clients, bridge and insets listener.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;

                // A new progress bar is added on each call, and the fields now point to it.
                progressBar = new ProgressBar(MainActivity.appContext);
                progressBar.setVisibility(ProgressBar.GONE);
                addContentView(progressBar, params);

                WebChromeClient webChromeClient = new AppWebChromeClient();
                WebViewClient webViewClient     = new AppWebViewClient();

                // Built from appContext, which is this activity; the static field is replaced each
                // time.
                webView = new WebView(MainActivity.appContext);
                webView.setWebViewClient( webViewClient );
                webView.setWebChromeClient( webChromeClient );

                webView.getSettings().setSupportZoom( true );
                webView.getSettings().setTextZoom(100);
                webView.getSettings().setDisplayZoomControls( false );
                webView.getSettings().setJavaScriptEnabled( true );
                // 웹뷰 설정
                webView.getSettings().setAllowFileAccess(true);      // 로컬 파일 접근 허용
                webView.getSettings().setAllowContentAccess(true);   // 콘텐츠 접근 허용
                webView.getSettings().setDomStorageEnabled(true);    // DOM 저장소 활성화
                webView.getSettings().setDatabaseEnabled(true);      // 데이터베이스 저장소 활성화
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.getSettings().setSupportMultipleWindows(false);  // 멀티 창 지원 비활성화
                webView.getSettings().setUseWideViewPort(true);  // 와이드 뷰포트 사용
                webView.getSettings().setAllowFileAccessFromFileURLs(true); // 파일 URL에서의 접근 허용
                webView.getSettings().setLoadsImagesAutomatically(true); // 이미지 자동 로드 활성화

                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false); // 줌 컨트롤 숨기기
                webView.getSettings().setLoadWithOverviewMode(true);  // 전체 페이지 로드 후 축소 표시
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); // 캐시 사용 기본 설정

                // Mixed content is refused, so HTTP resources on HTTPS pages are blocked.
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

                // Remote debugging of page contents is turned on only in debuggable builds.
                if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    WebView.setWebContentsDebuggingEnabled( true );
                }

                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                webView.setDownloadListener( downloadListener );

                // Enable context menu events
                registerForContextMenu(webView);

                /* 가상 키패드 활성화 리스너 */
                webContainer = findViewById(R.id.web_container);  // FrameLayout 아이디
                // Insets from here give the page padding for the status bar and navigation bar, or
                // for the keyboard when it is open.
                webContainer.addView( webView );
                ViewCompat.setOnApplyWindowInsetsListener(webContainer, new OnApplyWindowInsetsListener() {

                    private void notifyKeyboardOpen(String js) {
                        webView.evaluateJavascript(js, null);
                    }

                    private void notifyKeyboardClosed(String js) {
                        webView.evaluateJavascript(js, null);
                    }

                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                        // For a 60 px status bar, a 48 px navigation bar and an 800 px keyboard,
                        // the padding is (0, 60, 0, 800) and the page gets height 800; without the
                        // keyboard it is (0, 60, 0, 48) and height 0.
                        int bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                        int statusBarHeight = insets.getInsets( WindowInsetsCompat.Type.statusBars()).top;

                        view.setPadding(0, statusBarHeight, 0, bottomInset);  // top, bottom 패딩을 설정

                        // IME(가상 키보드)의 높이 값 추출
                        int imeHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;

                        // IME인셋 중 하단 인셋값이 0보다 크다면 가상키패드 현재 열려있음
                        if (imeHeight > 0) {
                            // 레이아웃의 하단 패딩을 가상 키패드 높이값으로 설정
                            view.setPadding(0, statusBarHeight, 0, imeHeight);

                            // 새로운 keyboardChange 이벤트 dispatch
                            if( webView != null ) {
                                // The keyboard state reaches the page as a window message of type
                                // keyboardChange, posted to the WebView's queue.
                                String js = String.format("javascript:window.postMessage({type: 'keyboardChange', isOpen: true, height: %d}, '*');", imeHeight);
                                webView.post(() -> {
                                    notifyKeyboardOpen( js );
                                });
                            }
                        } else {
                            // 레이아웃의 하단 패딩을 기본 인셋값으로 설정
                            view.setPadding(0, statusBarHeight, 0,  bottomInset);

                            if( webView != null ) {
                                String js = "javascript:window.postMessage({type: 'keyboardChange', isOpen: false, height: 0}, '*');";
                                webView.post(() -> {
                                    notifyKeyboardClosed(js);
                                });
                            }
                        }

                        // 기존 인셋 값을 그대로 리턴
                        return insets;
                    }
                });

                // The bridge object is exposed to page scripts under the name "ealimi".
                JsBridge jSInterface = new JsBridge( MainActivity.this, MainActivity.this, webView,
                                                new JsBridge.Listener() {  } );

                //  * 인터페이스추가
                webView.addJavascriptInterface( jSInterface, "ealimi" );
                // On the first run this pref is still empty, so the home page is loaded later by
                // the token callback in initPushServices.
                String lv_init_YN  = SharedPrefs.getPref(appContext, 0, "INIT", "INIT_GUBUN");

                if ( !lv_init_YN.equals("") ) {
                    loadHomePage();
                }

            }
        });

    }

    /**
     * A plain message dialog with one confirm button; used for the badge URL broadcast.
     */
    public void showMessageDialog( String _message ) {

        AlertDialog.Builder dig = new AlertDialog.Builder(this);
        dig.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dig.setMessage(_message);
        dig.show();
    }

    /* ***************************************************
     * Bluetooth Headset 연동
     * **************************************************** */
    private BluetoothHeadset bluetoothHeadset;  // 헤드셋 핸즈프리 제어

    /**
     * Keeps the headset profile proxy while the profile service is connected and clears it when
     * the service disconnects.
     */
    private final BluetoothProfile.ServiceListener headsetServiceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected( int profile, BluetoothProfile proxy ) {

            if ( profile == BluetoothProfile.HEADSET ) {
                bluetoothHeadset = (BluetoothHeadset) proxy;
                Log.d("MainActivity", "Bluetooth headset service connected");
            }
        }

        @Override
        public void onServiceDisconnected( int profile ) {

            if ( profile == BluetoothProfile.HEADSET ) {
                bluetoothHeadset = null;
                Log.d("MainActivity", "Bluetooth headset service disconnected");
            }
        }
    };

    /**
     * Only ON, OFF, MUTEON and MUTEOFF act, in any letter case; other values are ignored.
     */
    public void changeToCallSpeaker( String vStatus ) {

        Log.d( "MainActivity", "changeToCallSpeaker _status : " + vStatus);
        // A new AudioController is made for each change.
        AudioController playerAudio = new AudioController( appContext );

        if ( vStatus.equalsIgnoreCase( "ON" ) ) {
            playerAudio.speakerOn();
        } else if ( vStatus.equalsIgnoreCase( "OFF" ) ) {
            playerAudio.speakerOff();
        } else if ( vStatus.equalsIgnoreCase( "MUTEON" ) ) {
            playerAudio.setMute( true );
        } else if ( vStatus.equalsIgnoreCase( "MUTEOFF" ) ) {
            playerAudio.setMute( false);
        }
    }

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // A missing state extra counts as disconnected, so the page is then told to use
                // the built-in mic.
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                if (state == BluetoothHeadset.STATE_DISCONNECTED) {// 블루투스 이어폰이 연결되어 있지 않음
                    Log.d( "MainActivity", "Bluetooth headset disconnected");

                    // Reaches the page through getInstance, which returns the last activity to run
                    // onCreate.
                    MainActivity.getInstance().callJavascript("updateAudioDeviceStatus('BUILTIN_MIC');");
                } else if ( state == BluetoothHeadset.STATE_CONNECTED) {
                    Log.d("Bluetooth", "Bluetooth headset connected");
                }
            }
        }
    };

    /**
     * Shows a closing dialog only when a debugger is connected and the app is built debuggable;
     * either alone does nothing.
     */
    private void checkDebuggerAttached ( Context context ) {

        try {
            if (Debug.isDebuggerConnected() && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.appContext).setTitle("e알리미").setMessage("디버깅이 탐지되었습니다. e알리미를 종료합니다.")
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish(); // 돌아가기 클릭시 어플 종료
                            }
                        }).setCancelable(false).create();
                alertDialog.show();
            }
        } catch ( SecurityException e ) {
            Log.e("MainActivity", "SecurityException SecurityException");
        } catch ( Exception e ) {
            Log.e("MainActivity", "Exception");
            e.getStackTrace();
        }
    }

    // 앱 서명 해시 검증, 실패 시 재설치 안내
    public void verifyAppSignature ( Context context ) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {

        // Compares the signature digest with a fixed value; on a mismatch a non-cancelable dialog
        // sends the user to the store page for the app.
        if (!getSignatureHash(this).equals("O9U3/RoQ/iX0bJdVd376RG3tF47XOSCyyhhTGqIMSww=")) {
            new AlertDialog.Builder(MainActivity.appContext).setTitle("e알리미").setMessage("APP의 무결성 검증에 실패하였습니다.APP 삭제 후 구글플레이에서 다시 설치해 주세요.")
                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pririza.allealimi"));
                                startActivity(marketIntent);
                            } catch (ActivityNotFoundException e) {
                                e.getStackTrace();
                            }
                        }
                    }).setCancelable(false).create().show();
        }
    }

    /*
     *  메인화면에서 STATE_BACK 일때 처리를 위한 호출필드
     * */
    private boolean isHomePage() {

        // A null URL counts as home; the root, its "#" form, the address list and intro pages need
        // an exact case-insensitive match, while sign-in and guest intro only need to appear in
        // the URL.
        return (
                webView.getUrl() == null || webView.getUrl().equalsIgnoreCase(baseUrl) || webView.getUrl().equalsIgnoreCase(baseUrl + "#") ||
                        webView.getUrl().contains(baseUrl + "Member/SignIn") || webView.getUrl().contains(baseUrl + "Main/GuestIntro")||
                        webView.getUrl().equalsIgnoreCase(baseUrl + "Main/addrlist") || webView.getUrl().equalsIgnoreCase(baseUrl + "Main/Intro")
        );
    }

    /**
     * 상대방 입장(ecallSocketJoin 수신): 신호음 종료 후 페이지에 통화 시작 알림
     */
    public void onSocketJoined() {
        // Called when the other side joins: the ringback stops before the page is told the call
        // started.
        stopRingbackTone();
        notifyEcallStarted();
    }

    /**
     * 방 입장부터 방 종료(close_room)까지 통화중 상태 유지, 종료시 근접센서 잠금 해제
     */
    public void updateCallState() {
        // The call is running until the room closes; when it ends, any held proximity lock is
        // released so the screen turns on again.
        isCallStart = !callRoomClosed;
        if (!isCallStart && proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
    }

    /**
     * Set by onRoomClosed and reset by startWebRtcCall; updateCallState reads it.
     */
    private boolean callRoomClosed = false;

    public void notifyEcallStarted () {
        // Tells the page that the connection is up and the call has begun.
        String data = String.format("ecallStarted()");
        Log.v("MainActivity", data);
        callJavascript(data);
    }

    /**
     * Quotes every argument as a JS string literal, so the page gets exactly six string arguments.
     */
    public void onPushAction(String _type, String _p0, String _p1, String _p2, String _p3, String _p4) {
        Log.v("MainActivity", "onPushAction");
        // For type ECALLRES with p0 "12" and the rest null, the script is onPushAction("ECALLRES",
        // "12", "null", "null", "null", "null").
        String data = String.format("onPushAction(%s, %s, %s, %s, %s, %s)", jsString(_type), jsString(_p0), jsString(_p1), jsString(_p2), jsString(_p3), jsString(_p4));
        Log.v("MainActivity", data);
        callJavascript(data);
    }

    /**
     * String.valueOf turns null into "null", and quote adds the double quotes and escapes, so a"b
     * becomes "a\"b".
     */
    private static String jsString(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    // 카카오톡 공유
    public void handleKakaoShare() {

        // Reads shareURL and shareTitle from the link that triggered the share; an empty URL ends
        // the share and a missing title becomes empty.
        Map params = UriQueryParser.parseQuery(pendingUri);

        String shareURL = (String)params.get("shareURL");
        String shareTitle 	= (String)params.get("shareTitle");

        if ( shareURL != null && shareURL.isEmpty() ) {
                return;
        }
        if ( shareTitle == null ) {
            shareTitle = "";
        }

        sendKakaoFeed( shareURL, shareTitle );
    }

    public void sendKakaoFeed (  String shareURL, String shareTitle) {

        // Builds a feed template with one content block and one button that both link to shareURL,
        // then shares it through ShareClient.
        String ListThumbnail = null;    // 카카오FeedTemplate 목록이미지
        // 현재 APP(goe/sce) 구분해서 썸네일 이미지 url 분기처리

        String LTGoe = "https://www.service.example/dext5File/2017/12/20171213_092526808_17948.png";
        String LTSce = "https://www.service.example/Image/login/login_logo3.gif";
        // The flavor string resource picks the thumbnail: "goe" uses the first image, any other
        // flavor the second.
        if ( getResources().getString(R.string.flavor).equals("goe") ){
              ListThumbnail = LTGoe;
		  } else {
              ListThumbnail = LTSce;
          }

        // The same URL is given as the web and mobile link, so the card opens the same page
        // everywhere.
        Content content = new Content(
            shareTitle   	,  // 콘텐츠 타이틀
            ListThumbnail,  // feed template 목록 이미지
            new Link(shareURL, shareURL));

        Button button = new Button( "웹에서 확인", new Link(shareURL, shareURL));

        List buttons = new ArrayList<Button>();
        buttons.add(button);

        // The nulls are the commerce and location parts, which a feed template does not use.
        FeedTemplate shareParams = new FeedTemplate(
                content, /* feedTemplate only(required) */
                null,    /* commerceTemplate only(required */
                null,    /* LocationTemplate only(required) */
                buttons  /* content 바로 아래에 노출할 공유 버튼 목록 */
        );

        // The result comes back as a Kotlin Function2; invoke casts both arguments and passes them
        // to handleResult.
        ShareClient.getInstance()
                .shareDefault( this,  shareParams, new Function2( ) {

                    public Unit handleResult( SharingResult sharingResult, Throwable throwable ) {
                        if ( throwable != null) {
                            Log.e("MainActivity", "카카오링크 보내기 실패", throwable);
                            Toast toast = Toast.makeText(MainActivity.this, throwable.getMessage(), Toast.LENGTH_LONG);
                            toast.show();
                        }

                        // On success the returned intent is started to open the share screen.
                        if (sharingResult != null) {
                            Log.d("MainActivity", "카카오링크 보내기 성공 " + sharingResult.getIntent());
                            startActivity(sharingResult.getIntent());

                            Log.w("MainActivity", "Warning Msg: " + sharingResult.getWarningMsg());
                            Log.w("MainActivity", "Argument Msg: " + sharingResult.getArgumentMsg());
                        }

                        return Unit.INSTANCE;
                    }

                    // Kotlin calls invoke, and it must return a value, so handleResult returns
                    // Unit.INSTANCE.
                    @Override
                    public Object invoke(Object result, Object throwable) {
                        return handleResult((SharingResult) result, (Throwable) throwable);
                    }
                } );
    }

    /* 네이버밴드 설치 여부 */
    protected boolean isNaverbandInstalled( ) {
        // The app counts as installed when a launch intent exists for that package.
        PackageManager pm   = getPackageManager();
        Intent bandIntent   = pm.getLaunchIntentForPackage("com.nhn.android.band");

        if (bandIntent == null) {
            return false;
        } else {
            return true;
        }
    }

    public void handleNaverbandShare() {

        // Uses the same parameter rules as handleKakaoShare, then opens the band app only when it
        // is installed.
        Map params = UriQueryParser.parseQuery(pendingUri);

        String shareURL = (String)params.get("shareURL");
        String shareTitle 	= (String)params.get("shareTitle");

        if ( shareURL != null && shareURL.isEmpty() ) {
                return;
        }
        if ( shareTitle == null ) {
            shareTitle = "";
        }

        /* 밴드어플 설치되어있을때만 밴드 글쓰기로 넘어감 */
        PackageManager pm   = getPackageManager();
        Intent bandIntent   = pm.getLaunchIntentForPackage("com.nhn.android.band");

        if (bandIntent == null)
        {
            return;
        } else {
            // The text is title, a CRLF and the URL, encoded together: title "Notice" with URL u
            // gives text=Notice%0D%0Au, and route carries the encoded URL alone.
            Uri bandUri = Uri.parse( "bandapp://create/post?text=" + Uri.encode(shareTitle + "\r\n" + shareURL) + "&route=" + Uri.encode(shareURL));
            Intent shareIntent = new Intent(Intent.ACTION_VIEW, bandUri );
            startActivity(shareIntent);
        }
    }

    public void destroyWebView () {

        // Stops and clears the WebView before destroy and nulls the static field; later
        // callJavascript calls become no-ops.
        webView.stopLoading();
        webView.clearCache(true);
        webView.clearHistory();
        webView.removeAllViews();
        webView.destroy();
        webView = null;

    }

    public void finishRecording() throws IOException {
        // Does nothing when no call session exists; an IOException from the session goes to the
        // caller.
        if ( peerConnectionClient != null ) {
            peerConnectionClient.finishRecording();
        }
    }

    public void downloadFile( final String url ) {

        // Hands the URL to DownloadManager, which saves into the public Download folder and shows
        // progress and completion in the notification drawer.
        Log.e("url ", url);
        // 다운로드매니저에서 다운로드 받기, 상태 바에 다운로드 진행 상태가 노출됨
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        request.allowScanningByMediaScanner();
        // 다운로드 중 및 완료 상태를 알림 드로어에 표시
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // 다운받아지는 파일 이름을 url의 마지막 '/' 뒤 문자열로 설정
        String[] strings = url.split("/");
        // The file name is whatever follows the last "/": ".../files/a.pdf" becomes a.pdf, and a
        // query string stays part of the name.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, strings[strings.length - 1]);
        request.setTitle(strings[strings.length - 1]);
        request.setDescription("Downloading...");

        // 다운로드매니저를 이용 다운로드를 시작한다.
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
        Toast.makeText(getApplicationContext(), "파일을 다운로드합니다.", Toast.LENGTH_LONG).show();
    }

    private boolean canUseFullScreen() {

    	// From API 34 the system decides whether full-screen intents are allowed; below that, or
    	// with no NotificationManager, this returns true.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {

    		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    		if (nm != null) {

    			return nm.canUseFullScreenIntent();

    		}

    	}

    	return true; // API 34 미만은 기본 허용

    }


}
