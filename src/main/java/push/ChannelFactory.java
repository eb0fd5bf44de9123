package push;

import android.app.NotificationChannel;

/**
 * 알림 채널 생성 (Android O 이상)
 */
public abstract class ChannelFactory {

    public static NotificationChannel create(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
