// Stand-in for the LINE SDK's LineApiClient (not available here): answers from the session that
// a successful login result recorded for its channel (kept in memory).
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LineApiClient {
    private record Session(LineAccessToken token, LineProfile profile) {}

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    private final String channelId;

    LineApiClient(String channelId) {
        this.channelId = channelId;
    }

    // Records a signed-in session for the channel (from a login result).
    public static void signIn(String channelId, LineAccessToken token, LineProfile profile) {
        SESSIONS.put(channelId, new Session(token, profile));
    }

    // Log out: drops the session; fails when none is held.
    public LineApiResponse<?> logout() {
        return new LineApiResponse<>(SESSIONS.remove(channelId) != null, null);
    }

    // Current access token.
    public LineApiResponse<LineAccessToken> getCurrentAccessToken() {
        Session s = SESSIONS.get(channelId);
        return new LineApiResponse<>(s != null, s == null ? null : s.token());
    }

    // Verify the token: succeeds while one is held.
    public LineApiResponse<LineAccessToken> verifyToken() {
        // Succeeds whenever a session is held, with no call to the server, unlike the LINE SDK,
        // which asks the LINE server to verify the token.
        return getCurrentAccessToken();
    }

    // Profile of the signed-in user.
    public LineApiResponse<LineProfile> getProfile() {
        Session s = SESSIONS.get(channelId);
        return new LineApiResponse<>(s != null, s == null ? null : s.profile());
    }

    // Refresh the token: the held token stays as it is.
    public LineApiResponse<LineAccessToken> refreshAccessToken() {
        // The LINE SDK asks the server for a new token instead.
        return getCurrentAccessToken();
    }
}
