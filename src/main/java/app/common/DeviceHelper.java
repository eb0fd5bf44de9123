package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 단말 정보 제공 클래스 
 */
public abstract class DeviceHelper {
	
	/**
	 * This is built on the first getDeviceInfo call and reused afterwards. Contexts and intents
	 * passed later are ignored.
	 */
	private static DeviceInfo cachedInfo;
	
	/**
	 * 단말기 ID값을 생성하거나 조회한다.
	 * 
	 * @param context Context를 전달한다.
	 * @return UUID 단말기 ID가 넘어온다.
	 */
	public static final synchronized String getDeviceId(Context context) {
		// synchronized keeps two first-time callers from generating and storing different IDs.
		SharedPreferences prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);

		// 이미 생성된 ID가 있는경우
		String deviceID = prefs.getString("deviceID", null);		
		if (deviceID != null) {
			Log.d("DeviceHelper", "이미 생성된 deviceID: "+deviceID);			
			return deviceID;
		}
        
		// 처음 실행한 경우 
		deviceID = UUID.randomUUID().toString();		
		Log.d("DeviceHelper", "새로 생성한 deviceID: "+deviceID);		
		SharedPreferences.Editor editor = context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit();
		editor.putString("deviceID", deviceID);
		// commit writes synchronously, so the ID is persisted before it is returned.
		editor.commit();
		
		return deviceID;
	}
	
	/**
	 * 단말기 정의 객체 정보를 조회한다.
	 * 
	 * @param context Context를 전달한다.
	 * @return DeviceInfo가 넘어온다.
	 */
	public final static DeviceInfo getDeviceInfo(Context context) {
		if (cachedInfo==null) {
			cachedInfo = new DeviceInfo();
			cachedInfo.setDeviceId(DeviceHelper.getDeviceId(context));
			cachedInfo.setModel(Build.MODEL);
			cachedInfo.setAppVersion(DeviceHelper.getAppVersion(context));
			cachedInfo.setOsType("ANDROID");
			cachedInfo.setStatus("0");
			// Only an Activity context supplies action and params0 to params4. Any missing extra
			// is stored as a null entry.
			if (context instanceof Activity) {
				Intent intent = ((Activity) context).getIntent();
				cachedInfo.setAction(intent.getStringExtra("action"));				
				List<String> params = new ArrayList<String>();
				params.add(intent.getStringExtra("params0"));
				params.add(intent.getStringExtra("params1"));
				params.add(intent.getStringExtra("params2"));
				params.add(intent.getStringExtra("params3"));
				params.add(intent.getStringExtra("params4"));
				cachedInfo.setParams(params);							
			}
		}
        
		return cachedInfo;
	}
	
	/**
	 * 해당 앱의 현재 버전 정보를 조회한다.
	 * 
	 * @param context Context를 전달한다.
	 * @return 앱의 현재 버전 정보
	 */
    public final static String getAppVersion(Context context) {
        String version = null;
        try {
            PackageInfo i = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = i.versionName;
        } catch(PackageManager.NameNotFoundException e) { }
        // This is null when the package lookup fails.
        return version;
    }    
}
