/*
 * Unity player activity that, on create and on each new intent, feeds the current intent to the
 * StartParameter singleton. It forwards push intents to the Firebase messaging service when that
 * class is present and calls the billing helper by reflection. Other code registers result
 * listeners by id, and each activity result reaches all of them after the base class handles it.
 */
package jp.valdefen.app.activity;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class StartActivity extends UnityPlayerActivity {

	public interface OnActivityResultListener {
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * Keyed by id, so registering again with the same id replaces the earlier listener; HashMap
	 * gives no dispatch order.
	 */
	public HashMap<String, OnActivityResultListener> onActivityResultListenerMap = new HashMap<>();

	/**
	 * The billing class is looked up by name, so it may be absent; the method must be public,
	 * static and take no arguments, and any lookup or invocation failure is only printed.
	 */
	public void callStaticOfBillingHelper(String methodName) {
		try {
			Class<?> clazz = Class.forName("jp.valdefen.libs.billing.BillingHelper");
			Method method = clazz.getMethod(methodName);

			method.invoke(null);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		for (OnActivityResultListener listener : onActivityResultListenerMap.values()) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {

		if (mUnityPlayer != null) {
			mUnityPlayer.quit();
			mUnityPlayer = null;
		}

		// Order matters: super first, then the resource check, which throws if a required string
		// is missing, then initialize before setIntent, since setIntent's scheme checks read the
		// names initialize loads.
		super.onCreate(savedInstanceState);

		// リソースをチェックする
		AppResource.checkResource(this);

		// initialize StartParameter
		StartParameter.getInstance().initialize(this);
		// set main intent
		StartParameter.getInstance().setIntent(this, getIntent());
	}

	@Override public void onDestroy() {
		callStaticOfBillingHelper("destroy");
		super.onDestroy();
	}

	public static final String FIREBASE_MESSAGE_FORWARDING_SERVICE
			= "com.google.firebase.messaging.MessageForwardingService";

	@Override public void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		// Replacing the stored intent makes getIntent below return the new intent rather than the
		// launch intent.
		setIntent(intent);

		// update StartParameter
		StartParameter.getInstance().initialize(this);
		// set main intent
		StartParameter.getInstance().setIntent(this, getIntent());

		Bundle extras = intent.getExtras();

		if (extras != null) {
			Class<?> service = null;

			try {
				service = Class.forName(FIREBASE_MESSAGE_FORWARDING_SERVICE);
			} catch (ClassNotFoundException ex) {
				ex.printStackTrace();
			}

			if (service != null) {
				// "google.message_id" is tried first, then "message_id"; an intent with neither is
				// not forwarded.
				String messageId = extras.getString("google.message_id");

				if (messageId == null) {
					messageId = extras.getString("message_id");
				}

				if (messageId != null) {
					Intent forwardService = new Intent(this, service);
					forwardService.setAction("com.google.android.c2dm.intent.RECEIVE");
					forwardService.putExtras(intent);
					forwardService.setData(intent.getData());
					startService(forwardService);
				}
			}
		}

		callStaticOfBillingHelper("resetRunning");
	}

	public void setOnActivityResultListener(String id, OnActivityResultListener listener) {
		if (id != null && listener != null) {
			onActivityResultListenerMap.put(id, listener);
		}
	}

	public void removeOnActivityResultListener(String id) {
		if (id != null) {
			onActivityResultListenerMap.remove(id);
		}
	}
}
