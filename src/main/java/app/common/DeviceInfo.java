package app.common;

import java.util.List;

/**
 * 단말 정보 객체: DeviceHelper가 채우고, 단말 등록과 페이지 이동시 MainActivity가 읽는다.
 */
public class DeviceInfo {

    private String deviceId;
    private String model;
    private String appVersion;
    private String osType;
    private String status;
    private String action;
    private List<String> params;
    private String pushToken;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setParams(List<String> params) {
        this.params = params;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }
}
