// Stand-in for the LINE SDK's LineApiClient (not available here): answers from the session that
// a successful login result recorded for its channel (kept in memory).
package c.e.b.o;

import c.e.b.d;
import c.e.b.e_2;
import c.e.b.k;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class a_2 {
    private record Session(d token, k profile) {}

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    private final String channelId;

    a_2(String channelId) {
        this.channelId = channelId;
    }

    // Records a signed-in session for the channel (from a login result).
    public static void signIn(String channelId, d token, k profile) {
        SESSIONS.put(channelId, new Session(token, profile));
    }

    // Log out: drops the session; fails when none is held.
    public e_2<?> a() {
        return new e_2<>(SESSIONS.remove(channelId) != null, null);
    }

    // Current access token.
    public e_2<d> b() {
        Session s = SESSIONS.get(channelId);
        return new e_2<>(s != null, s == null ? null : s.token());
    }

    // Verify the token: succeeds while one is held.
    public e_2<d> c() {
        return b();
    }

    // Profile of the signed-in user.
    public e_2<k> d() {
        Session s = SESSIONS.get(channelId);
        return new e_2<>(s != null, s == null ? null : s.profile());
    }

    // Refresh the token: the held token stays as it is.
    public e_2<d> e() {
        return b();
    }
}
