// Stand-in for the LINE SDK's access token (LineAccessToken; not available here).
package c.e.b;

public class d {
    private final String token;

    public d(String token) {
        this.token = token;
    }

    // The token string.
    public String a() {
        return token;
    }
}
