// Stand-in for the LINE SDK's user profile (LineProfile; not available here).
package c.e.b;

import android.net.Uri;

public class k {
    private final String userId;
    private final String displayName;
    private final Uri pictureUrl;
    private final String statusMessage;

    public k(String userId, String displayName, Uri pictureUrl, String statusMessage) {
        this.userId = userId;
        this.displayName = displayName;
        this.pictureUrl = pictureUrl;
        this.statusMessage = statusMessage;
    }

    public String getDisplayName() {
        return displayName;
    }

    // Picture url, may be null.
    public Uri a() {
        return pictureUrl;
    }

    // Status message, may be null.
    public String b() {
        return statusMessage;
    }

    // User id.
    public String c() {
        return userId;
    }
}
