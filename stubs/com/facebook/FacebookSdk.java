// Stand-in for the Facebook SDK's FacebookSdk (SDK not available here):
// holds the app id and whether the SDK has been initialised.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private static volatile String appId;
	private static volatile boolean initialized;

	private FacebookSdk() {}

	/** Sets the app id. */
	public static void setApplicationId(String applicationId) {
		appId = applicationId;
	}

	/** Initialises the SDK; an app id must be set first. */
	public static void sdkInitialize(Context context) {
		if (context == null) throw new IllegalArgumentException("context must not be null");
		// Only setApplicationId supplies the id; the real SDK also reads it from the manifest.
		if (appId == null || appId.isEmpty()) throw new FacebookException("A valid Facebook app id must be set");
		initialized = true;
	}

	/** Whether sdkInitialize has succeeded. */
	public static boolean isInitialized() {
		return initialized;
	}

	public static String getApplicationId() {
		return appId;
	}
}
