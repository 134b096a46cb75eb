// Stand-in for the Facebook SDK's LoginManager (SDK not available here):
// opens the service's login screen for a result and makes the token it returns the current one.
package com.facebook.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

public final class LoginManager {
	public static final int REQUEST_CODE = 64206;
	/** Action of the intent opening the service's login screen. */
	public static final String ACTION_LOGIN = "com.facebook.sdk.LOGIN";
	/** Extras of that intent: the app id and the permissions asked. */
	public static final String EXTRA_APP_ID = "app_id";
	public static final String EXTRA_PERMISSIONS = "permissions";
	/** Extras of the screen's result: the token granted, or an error message. */
	public static final String EXTRA_ACCESS_TOKEN = "access_token";
	public static final String EXTRA_ERROR = "error";

	private static LoginManager instance;

	private LoginManager() {}

	/** The login manager; the SDK must be initialised. */
	public static synchronized LoginManager getInstance() {
		if (!FacebookSdk.isInitialized()) throw new FacebookException("The SDK has not been initialized");
		if (instance == null) instance = new LoginManager();
		return instance;
	}

	/** Registers callback for the login results that reach manager. */
	public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
		manager.register(REQUEST_CODE, (resultCode, data) -> onResult(resultCode, data, callback));
	}

	/** Opens the login screen from fragment, so the result comes back to it. */
	public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
		// Permissions go unchecked here; the real SDK throws FacebookException when a publish or
		// manage permission is passed.
		fragment.startActivityForResult(loginIntent(permissions), REQUEST_CODE);
	}

	/** Opens the login screen from activity. */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		activity.startActivityForResult(loginIntent(permissions), REQUEST_CODE);
	}

	/** Logs out: clears the current token. */
	public void logOut() {
		// Only the token is cleared; the real logOut also clears the current profile.
		AccessToken.setCurrentAccessToken(null);
	}

	private static Intent loginIntent(Collection<String> permissions) {
		return new Intent(ACTION_LOGIN)
				.putExtra(EXTRA_APP_ID, FacebookSdk.getApplicationId())
				.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
	}

	private static void onResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
		String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
		String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
		if (error != null) {
			callback.onError(new FacebookException(error));
		} else if (resultCode == Activity.RESULT_OK && token != null) {
			AccessToken accessToken = new AccessToken(token);
			AccessToken.setCurrentAccessToken(accessToken);
			callback.onSuccess(new LoginResult(accessToken));
		} else if (resultCode == Activity.RESULT_CANCELED) {
			callback.onCancel();
		} else {
			callback.onError(new FacebookException("Login result without an access token"));
		}
	}
}
