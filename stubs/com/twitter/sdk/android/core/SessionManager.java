// Stand-in for Twitter Kit's SessionManager (not available here): holds the active session in memory.
package com.twitter.sdk.android.core;

public final class SessionManager {
	private volatile TwitterSession activeSession;

	SessionManager() {}

	public TwitterSession getActiveSession() {
		return activeSession;
	}

	public void setActiveSession(TwitterSession session) {
		if (session == null) throw new IllegalArgumentException("Session must not be null");
		activeSession = session;
	}

	public void clearActiveSession() {
		activeSession = null;
	}
}
