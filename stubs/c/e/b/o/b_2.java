// Stand-in for the LINE SDK's LineApiClientBuilder (not available here): makes the client for a channel.
package c.e.b.o;

import android.content.Context;

public class b_2 {
    private final String channelId;

    public b_2(Context context, String channelId) {
        if (channelId == null || channelId.isEmpty()) {
            throw new IllegalArgumentException("channel id is empty");
        }
        this.channelId = channelId;
    }

    public a_2 a() {
        return new a_2(channelId);
    }
}
