// Stand-in for the Facebook SDK's AccessToken (SDK not available here):
// a token string; the current token is kept in memory.
package com.facebook;

public final class AccessToken {
	/** Told how a refresh of the current token ended. */
	public interface AccessTokenRefreshCallback {
		void OnTokenRefreshed(AccessToken token);

		void OnTokenRefreshFailed(FacebookException exception);
	}

	private static volatile AccessToken current;
	private final String token;

	public AccessToken(String token) {
		this.token = token;
	}

	/** The token string. */
	public String getToken() {
		return token;
	}

	/** Whether there is a current token. */
	public static boolean isCurrentAccessTokenActive() {
		// No expiry check here; the real SDK also requires the current token to be unexpired.
		return current != null;
	}

	/** Makes token the current one; null clears it. */
	public static void setCurrentAccessToken(AccessToken token) {
		current = token;
	}

	/** Refreshes the current token: hands it back, or fails when there is none. */
	public static void refreshCurrentAccessTokenAsync(AccessTokenRefreshCallback callback) {
		AccessToken token = current;
		if (token != null) callback.OnTokenRefreshed(token);
		else callback.OnTokenRefreshFailed(new FacebookException("No current access token to refresh"));
	}
}
