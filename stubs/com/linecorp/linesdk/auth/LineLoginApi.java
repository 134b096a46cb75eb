// Stand-in for the LINE SDK's LineLoginApi (not available here): builds the intent for the login
// screen, and reads that screen's result. The screen is the service's; its result Intent carries
// EXTRA_CODE (a LineApiResponseCode name) and, on SUCCESS, EXTRA_CHANNEL_ID, the token and the profile.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.api.LineApiClient;

public class LineLoginApi {
    public static final String ACTION_LOGIN = "com.linecorp.linesdk.LOGIN";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_APP_AUTH = "line_app_auth";
    public static final String EXTRA_CODE = "response_code";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_DISPLAY_NAME = "display_name";
    public static final String EXTRA_PICTURE_URL = "picture_url";
    public static final String EXTRA_STATUS_MESSAGE = "status_message";

    // Login through the LINE app or the browser.
    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        return intent(context, channelId, params, true);
    }

    // Login through the browser only.
    public static Intent getLoginIntentWithoutLineAppAuth(Context context, String channelId, LineAuthenticationParams params) {
        return intent(context, channelId, params, false);
    }

    private static Intent intent(Context context, String channelId, LineAuthenticationParams params, boolean appAuth) {
        String[] scopes = params.scopes.stream().map(Scope::toString).toArray(String[]::new);
        // Names an action in the app's own package, unlike the LINE SDK, which opens its own
        // authentication activity.
        return new Intent(ACTION_LOGIN).setPackage(context.getPackageName())
                .putExtra(EXTRA_CHANNEL_ID, channelId)
                .putExtra(EXTRA_SCOPES, scopes)
                .putExtra(EXTRA_APP_AUTH, appAuth);
    }

    // Reads the login screen's result; on SUCCESS the token and profile become the channel's session.
    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        LineApiResponseCode code;
        try {
            code = LineApiResponseCode.valueOf(data.getStringExtra(EXTRA_CODE));
        } catch (RuntimeException e) { // no intent, no code or an unknown one
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR);
        }
        if (code == LineApiResponseCode.SUCCESS) {
            String channelId = data.getStringExtra(EXTRA_CHANNEL_ID);
            String token = data.getStringExtra(EXTRA_ACCESS_TOKEN);
            if (channelId == null || token == null) {
                return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR);
            }
            String picture = data.getStringExtra(EXTRA_PICTURE_URL);
            // The session is recorded when the result is read, unlike the LINE SDK, which stores
            // the token during login.
            LineApiClient.signIn(channelId, new LineAccessToken(token), new LineProfile(data.getStringExtra(EXTRA_USER_ID),
                    data.getStringExtra(EXTRA_DISPLAY_NAME), picture == null ? null : Uri.parse(picture),
                    data.getStringExtra(EXTRA_STATUS_MESSAGE)));
        }
        return new LineLoginResult(code);
    }
}
