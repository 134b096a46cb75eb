// Stand-in for the LINE SDK's LineLoginApi (not available here): builds the intent for the login
// screen, and reads that screen's result. The screen is the service's; its result Intent carries
// EXTRA_CODE (a c.e.b.f_2 name) and, on SUCCESS, EXTRA_CHANNEL_ID, the token and the profile.
package c.e.b.p;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import c.e.b.d;
import c.e.b.f_2;
import c.e.b.k;
import c.e.b.m;
import c.e.b.o.a_2;

public class c_2 {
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
    public static Intent a(Context context, String channelId, b_2 params) {
        return intent(context, channelId, params, true);
    }

    // Login through the browser only.
    public static Intent b(Context context, String channelId, b_2 params) {
        return intent(context, channelId, params, false);
    }

    private static Intent intent(Context context, String channelId, b_2 params, boolean appAuth) {
        String[] scopes = params.scopes.stream().map(m::toString).toArray(String[]::new);
        return new Intent(ACTION_LOGIN).setPackage(context.getPackageName())
                .putExtra(EXTRA_CHANNEL_ID, channelId)
                .putExtra(EXTRA_SCOPES, scopes)
                .putExtra(EXTRA_APP_AUTH, appAuth);
    }

    // Reads the login screen's result; on SUCCESS the token and profile become the channel's session.
    public static d_2 a(Intent data) {
        f_2 code;
        try {
            code = f_2.valueOf(data.getStringExtra(EXTRA_CODE));
        } catch (RuntimeException e) { // no intent, no code or an unknown one
            return new d_2(f_2.INTERNAL_ERROR);
        }
        if (code == f_2.SUCCESS) {
            String channelId = data.getStringExtra(EXTRA_CHANNEL_ID);
            String token = data.getStringExtra(EXTRA_ACCESS_TOKEN);
            if (channelId == null || token == null) {
                return new d_2(f_2.INTERNAL_ERROR);
            }
            String picture = data.getStringExtra(EXTRA_PICTURE_URL);
            a_2.signIn(channelId, new d(token), new k(data.getStringExtra(EXTRA_USER_ID),
                    data.getStringExtra(EXTRA_DISPLAY_NAME), picture == null ? null : Uri.parse(picture),
                    data.getStringExtra(EXTRA_STATUS_MESSAGE)));
        }
        return new d_2(code);
    }
}
