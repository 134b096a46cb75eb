// Stand-in for Twitter Kit's Twitter (not available here): holds the configuration it was
// initialised with.
package com.twitter.sdk.android.core;

public final class Twitter {
	static volatile TwitterConfig config;

	private Twitter() {}

	public static void initialize(TwitterConfig config) {
		if (config == null) throw new IllegalArgumentException("TwitterConfig must not be null");
		Twitter.config = config;
	}
}
