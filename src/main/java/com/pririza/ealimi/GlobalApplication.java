package com.pririza.ealimi;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;

/**
 * 앱 전역 상태: 현재 화면, 푸시 PendingIntent 요청코드, 강제 로그아웃 전달.
 * WorkManager는 필요할 때 이 설정으로 초기화된다.
 */
public class GlobalApplication extends Application implements Configuration.Provider {

    private static GlobalApplication instance;
    private Activity currentActivity;

    /** 푸시 알림 PendingIntent의 요청코드, 알림마다 증가 */
    public int notificationId = 0;

    public static GlobalApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // 기기에서는 FirebaseInitProvider가 만든 앱을 돌려준다
        FirebaseApp.initializeApp(this);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public boolean isMainActivityAlive() {
        return currentActivity instanceof MainActivity && !currentActivity.isFinishing() && !currentActivity.isDestroyed();
    }

    public void forceLogout(String path) {
        if (isMainActivityAlive()) {
            ((MainActivity) currentActivity).loadPath(path);
        }
    }
}
