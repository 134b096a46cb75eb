// Stand-in for Twitter Kit's TwitterCore (not available here): gives the auth config Twitter was
// initialised with and the session manager.
package com.twitter.sdk.android.core;

public final class TwitterCore {
	private static TwitterCore instance;
	private final SessionManager sessionManager = new SessionManager();

	private TwitterCore() {}

	public static synchronized TwitterCore getInstance() {
		if (Twitter.config == null) throw new IllegalStateException("Must initialize Twitter before using getInstance()");
		if (instance == null) instance = new TwitterCore();
		return instance;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public TwitterAuthConfig getAuthConfig() {
		return Twitter.config.authConfig;
	}
}
