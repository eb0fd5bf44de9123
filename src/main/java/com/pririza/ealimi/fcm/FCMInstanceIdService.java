/*
 * Keeps the latest push token in three places whenever Firebase refreshes it: the "PushInfo"
 * preferences, a local broadcast for in-app listeners, and PushRegistrar.
 */
package com.pririza.ealimi.fcm;

import push.PushRegistrar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Replaces the push token on refresh. It saves the token to "PushInfo", broadcasts it on
 * "com.pririza.ealimi.REGISTERED_GCM", then registers it with PushRegistrar.
 */
public class FCMInstanceIdService extends FirebaseInstanceIdService {
	public interface TokenListener {
	}

	protected String token = null;
	public static FCMInstanceIdService instance;
	private static  TokenListener listener;
	public FCMInstanceIdService() {

	}

	/**
	 * Lazily builds an instance with the plain constructor, so the returned object is not
	 * necessarily the one Android starts as a service.
	 */
	public static FCMInstanceIdService getInstance() {
		if(instance == null) {
			instance = new FCMInstanceIdService();
		}
		return instance;
	}



	@Override
	public void onTokenRefresh() {
		this.token = FirebaseInstanceId.getInstance().getToken();

		Log.d("FCMInstanceIdService", "Refreshed token: " + token);
		
		try {
			// The token is saved only when non-null, using commit, which blocks until it is
			// written; the broadcast below is still sent when the token is null.
			SharedPreferences prefPush = getApplicationContext().getSharedPreferences("PushInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefPushEditor = prefPush.edit();
			if(token != null) {
				prefPushEditor.putString("pushToken", token);
				Log.e("FCMInstanceIdService", token);
				prefPushEditor.commit();
			}
			
			sendRegistrationBroadcast(token);
        } catch (SecurityException e) {
			Log.e("FCMInstanceIdService", "SecurityException");
        } catch (IllegalArgumentException e) {
			Log.e("FCMInstanceIdService", "IllegalArgumentException");
        } catch (Exception e) {
			Log.e("FCMInstanceIdService", "Exception");
        }
		
		// Sits outside the try, so registration is attempted even when saving or broadcasting
		// threw, and also with a null token.
		PushRegistrar.getInstance().register(getApplicationContext(), token);
	}


	protected void sendRegistrationBroadcast(String token) {
		Intent registrationComplete = new Intent("com.pririza.ealimi.REGISTERED_GCM");
		registrationComplete.putExtra("push_token", token);
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}

	public void setListener(TokenListener listener) {
		this.listener = listener;
	}
}
