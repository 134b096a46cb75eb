// Stand-in for Twitter Kit's TwitterAuthClient (not available here): opens the service's authorize
// screen for a result and makes the token it returns the active session.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
	public static final int REQUEST_CODE = 140;
	/** Action of the intent opening the service's authorize screen. */
	public static final String ACTION_AUTHORIZE = "com.twitter.sdk.android.AUTHORIZE";
	/** Extras of that intent: the consumer key and secret. */
	public static final String EXTRA_CONSUMER_KEY = "ck";
	public static final String EXTRA_CONSUMER_SECRET = "cs";
	/** Extras of the screen's result: the token and its secret, or an error message. */
	public static final String EXTRA_TOKEN = "tk";
	public static final String EXTRA_TOKEN_SECRET = "ts";
	public static final String EXTRA_ERROR = "error";

	private final TwitterAuthConfig authConfig;
	private volatile Callback<TwitterSession> pending;

	/** Twitter must be initialised with an auth config. */
	public TwitterAuthClient() {
		authConfig = TwitterCore.getInstance().getAuthConfig();
		if (authConfig == null) throw new IllegalStateException("TwitterAuthConfig must be set");
	}

	public int getRequestCode() {
		return REQUEST_CODE;
	}

	/** Opens the authorize screen from activity; callback hears the result. */
	public void authorize(Activity activity, Callback<TwitterSession> callback) {
		pending = callback;
		// Opens whatever activity answers ACTION_AUTHORIZE, unlike Twitter Kit, which tries the
		// Twitter app's single sign-on, then its own web login.
		activity.startActivityForResult(new Intent(ACTION_AUTHORIZE)
				.putExtra(EXTRA_CONSUMER_KEY, authConfig.getConsumerKey())
				.putExtra(EXTRA_CONSUMER_SECRET, authConfig.getConsumerSecret()), REQUEST_CODE);
	}

	/** Ends the pending authorize with the screen's result; other request codes are ignored. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Callback<TwitterSession> callback = pending;
		if (requestCode != REQUEST_CODE || callback == null) return;
		pending = null;
		String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
		String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
		String secret = data == null ? null : data.getStringExtra(EXTRA_TOKEN_SECRET);
		if (error == null && resultCode == Activity.RESULT_OK && token != null && secret != null) {
			TwitterSession session = new TwitterSession(new TwitterAuthToken(token, secret));
			TwitterCore.getInstance().getSessionManager().setActiveSession(session);
			callback.success(new Result<>(session));
		} else {
			callback.failure(new TwitterException(error != null ? error
					: resultCode == Activity.RESULT_CANCELED ? "Authorize canceled" : "Authorize failed"));
		}
	}
}
