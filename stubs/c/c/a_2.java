// Stand-in for the Facebook SDK's AccessToken (obfuscated c.c.a_2; SDK not available here):
// a token string; the current token is kept in memory.
package c.c;

import com.facebook.FacebookException;

public final class a_2 {
	/** Told how a refresh of the current token ended. */
	public interface b_2 {
		void OnTokenRefreshed(a_2 token);

		void OnTokenRefreshFailed(FacebookException exception);
	}

	private static volatile a_2 current;
	private final String token;

	public a_2(String token) {
		this.token = token;
	}

	/** The token string. */
	public String i() {
		return token;
	}

	/** Whether there is a current token. */
	public static boolean p() {
		return current != null;
	}

	/** Makes token the current one; null clears it. */
	public static void setCurrent(a_2 token) {
		current = token;
	}

	/** Refreshes the current token: hands it back, or fails when there is none. */
	public static void a(b_2 callback) {
		a_2 token = current;
		if (token != null) callback.OnTokenRefreshed(token);
		else callback.OnTokenRefreshFailed(new FacebookException("No current access token to refresh"));
	}
}
