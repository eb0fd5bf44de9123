package com.pririza.ealimi;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * 페이지의 window.ealimi 객체: 페이지가 부르는 MainActivity 기능을 넘겨준다.
 * 자바스크립트 호출은 WebView 스레드에서 오므로 화면과 WebView를 다루는 호출은 UI 스레드로 보낸다.
 */
public class JsBridge {

    public interface Listener {
    }

    private final Context context;
    private final MainActivity activity;

    public JsBridge(Context context, Activity activity, WebView webView, Listener listener) {
        this.context = context;
        this.activity = (MainActivity) activity;
    }

    @JavascriptInterface
    public void chooseServer() {
        activity.runOnUiThread(activity::chooseServer);
    }

    @JavascriptInterface
    public void closeConnection() {
        try {
            activity.finishRecording();
        } catch (IOException e) {
            Log.d("JsBridge", "IOException");
        }
    }

    @JavascriptInterface
    public void controlVoipService(String status) {
        activity.controlVoipService(status);
    }

    @JavascriptInterface
    public void destroyWebView() {
        activity.runOnUiThread(activity::destroyWebView);
    }

    @JavascriptInterface
    public void downloadFilesFromJson(String json) {
        activity.runOnUiThread(() -> activity.downloadFilesFromJson(json));
    }

    @JavascriptInterface
    public String getPermissionStatus() {
        return MainActivity.getPermissionStatus(context).toString();
    }

    @JavascriptInterface
    public boolean isCallInProgress() {
        return activity.isCallInProgress();
    }

    @JavascriptInterface
    public void openDownloadFolder() {
        activity.runOnUiThread(activity::openDownloadFolder);
    }

    @JavascriptInterface
    public void printPage() {
        activity.runOnUiThread(MainActivity::printPage);
    }

    @JavascriptInterface
    public void releaseCallResources() {
        activity.createOffer();
    }

    @JavascriptInterface
    public void requestOverlayPermission() {
        activity.runOnUiThread(() -> MainActivity.requestOverlayPermission(activity));
    }

    /**
     * permissions: JSON 배열, callback: 결과(status, permission, errorMessage)를 받을 페이지 함수 이름
     */
    @JavascriptInterface
    public void requestPermissionsWithCallback(String permissions, int requestCode, final String callback) {
        try {
            JSONArray array = new JSONArray(permissions);
            final String[] names = new String[array.length()];
            for (int i = 0; i < names.length; i++) {
                names[i] = array.getString(i);
            }
            activity.runOnUiThread(() -> activity.requestPermissionsWithCallback(names, requestCode,
                    (status, permission, errorMessage) -> activity.callJavascript(String.format("%s(%d, %s, %s)",
                            callback, status, JSONObject.quote(permission), JSONObject.quote(errorMessage)))));
        } catch (JSONException e) {
            Log.d("JsBridge", "JSONException");
        }
    }

    @JavascriptInterface
    public void startForegroundWorker(String status) {
        activity.startForegroundWorker(status);
    }

    @JavascriptInterface
    public void stopCall() {
        activity.startRecording();
    }

    @JavascriptInterface
    public void changeToCallSpeaker(String status) {
        activity.changeToCallSpeaker(status);
    }

    @JavascriptInterface
    public void stopRingbackTone() {
        activity.stopRingbackTone();
    }
}
