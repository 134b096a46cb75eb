// Stand-in for OkHttp's RequestBody (obfuscated g.b0): wraps the served okhttp3.RequestBody.
package g;

import okhttp3.RequestBody;
import okio.ByteString;

public final class b0 {
  public final RequestBody body;

  private b0(RequestBody body) {
    this.body = body;
  }

  public static b0 a(v contentType, ByteString content) {
    return new b0(RequestBody.create(content, contentType.mediaType));
  }
}
