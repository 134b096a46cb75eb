// Stand-in for the Facebook SDK's entry class (obfuscated c.c.h_2; SDK not available here):
// holds the app id and whether the SDK has been initialised.
package c.c;

import android.content.Context;

import com.facebook.FacebookException;

public final class h_2 {
	private static volatile String appId;
	private static volatile boolean initialized;

	private h_2() {}

	/** Sets the app id. */
	public static void a(String applicationId) {
		appId = applicationId;
	}

	/** Initialises the SDK; an app id must be set first. */
	public static void c(Context context) {
		if (context == null) throw new IllegalArgumentException("context must not be null");
		if (appId == null || appId.isEmpty()) throw new FacebookException("A valid Facebook app id must be set");
		initialized = true;
	}

	/** Whether c(context) has succeeded. */
	public static boolean v() {
		return initialized;
	}

	public static String getApplicationId() {
		return appId;
	}
}
