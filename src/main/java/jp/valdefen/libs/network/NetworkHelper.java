/*
 * Keeps a server host string and the app's version name in static fields and loads each lazily:
 * the host from a private SharedPreferences file on first read, and the version name from the
 * package manager. SetHost updates the field and saves it to that file. Every method that reaches
 * storage takes the application context from Unity's current activity, so that activity must exist
 * before those calls.
 */
package jp.valdefen.libs.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NetworkHelper {
	public static String PREFERENCE_NAME = "jp.valdefen.libs.network";

	public static String host;
	public static String versionName;

	/**
	 * On the first call the stored "host" value is read, or "" if none was saved. Because "" is
	 * not null it is cached too, so later calls never reach storage again.
	 */
	public static String GetHost() {
		if (host == null) {
			host = getString(UnityPlayer.currentActivity.getApplicationContext(), PREFERENCE_NAME, "host", "");
		}
		Log.e("AssetService", "GetHost:" + host);
		return host;
	}

	/**
	 * If the package lookup throws, versionName stays null and is returned, so the next call tries
	 * the lookup again.
	 */
	public static String GetVersionName() {
		if (versionName != null) {
			return versionName;
		}

		Context context = UnityPlayer.currentActivity.getApplicationContext();
		final String packageName = context.getPackageName();
		versionName = null;
		try {
			versionName = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName;
			Log.e("AssetService", "GetVersionName:" + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * The field is set before saving, so GetHost returns the new value at once without reading
	 * storage.
	 */
	public static void SetHost(String value) {
		host = value;
		setString(UnityPlayer.currentActivity.getApplicationContext(), PREFERENCE_NAME, "host", host);
	}

	public static String getString(Context context, String name, String key, String defaultValue) {
		SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		return preferences.getString(key, defaultValue);
	}

	public static void setString(Context context, String name, String key, String value) {
		SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.apply();
	}
}
