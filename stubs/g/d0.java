// Stand-in for OkHttp's ResponseBody (obfuscated g.d0): wraps the served okhttp3.ResponseBody.
package g;

import java.io.Reader;

import okhttp3.ResponseBody;

public final class d0 {
  public final ResponseBody body;

  public d0(ResponseBody body) {
    this.body = body;
  }

  /** charStream: the body's characters in the charset its content type names (UTF-8 by default). */
  public Reader b() {
    return body.charStream();
  }

  public void close() {
    body.close();
  }
}
