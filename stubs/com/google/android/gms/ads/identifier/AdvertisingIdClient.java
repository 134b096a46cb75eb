// Stand-in for Play services' AdvertisingIdClient (not available here): the ad service's id is a
// random UUID made on first use and kept in preferences; limit ad tracking is off.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.UUID;

public class AdvertisingIdClient {
	public static final class Info {
		private final String id;
		private final boolean limitAdTrackingEnabled;

		Info(String id, boolean limitAdTrackingEnabled) {
			this.id = id;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}

	/** Blocks, so like the real one it refuses the main thread. */
	public static synchronized Info getAdvertisingIdInfo(Context context) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
		}
		SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.ads.identifier", Context.MODE_PRIVATE);
		String id = prefs.getString("adid", null);
		if (id == null) {
			// The id is kept in this app's own preferences, so each app gets its own, unlike the
			// real service's one id for the device.
			id = UUID.randomUUID().toString();
			prefs.edit().putString("adid", id).commit();
		}
		// The stand-in service has no user setting that limits tracking.
		return new Info(id, false);
	}
}
