package push;

import android.content.Context;

import app.common.DeviceHelper;

/**
 * 새 푸시 토큰을 단말 정보에 기록한다. 다음 단말 등록(updateDeviceInfo)이 이 토큰을 싣는다.
 */
public class PushRegistrar {

    private static final PushRegistrar instance = new PushRegistrar();

    public static PushRegistrar getInstance() {
        return instance;
    }

    public void register(Context context, String token) {
        DeviceHelper.getDeviceInfo(context).setPushToken(token);
    }
}
