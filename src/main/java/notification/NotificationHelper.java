package notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import java.lang.ref.WeakReference;

import app.common.StringRes;
import push.ChannelFactory;

/**
 * 알림 채널(푸시, 통화) 생성과 알림을 띄운 화면 보관
 */
public class NotificationHelper {

    /** 수신 전화 알림(888) 채널 */
    public static final String CALL_CHANNEL_ID = "ealimi_call";

    private static final NotificationHelper instance = new NotificationHelper();
    private WeakReference<Activity> activity = new WeakReference<>(null);

    public static NotificationHelper getInstance() {
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public static void createChannels(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(ChannelFactory.create(context.getString(StringRes.channelId),
                context.getString(StringRes.channelName), NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(ChannelFactory.create(CALL_CHANNEL_ID, "e알리미 통화", NotificationManager.IMPORTANCE_HIGH));
    }
}
