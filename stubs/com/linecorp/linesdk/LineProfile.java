// Stand-in for the LINE SDK's LineProfile (not available here).
package com.linecorp.linesdk;

import android.net.Uri;

public class LineProfile {
    private final String userId;
    private final String displayName;
    private final Uri pictureUrl;
    private final String statusMessage;

    public LineProfile(String userId, String displayName, Uri pictureUrl, String statusMessage) {
        this.userId = userId;
        this.displayName = displayName;
        this.pictureUrl = pictureUrl;
        this.statusMessage = statusMessage;
    }

    public String getDisplayName() {
        return displayName;
    }

    // Picture url, may be null.
    public Uri getPictureUrl() {
        return pictureUrl;
    }

    // Status message, may be null.
    public String getStatusMessage() {
        return statusMessage;
    }

    public String getUserId() {
        return userId;
    }
}
