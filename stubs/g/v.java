// Stand-in for OkHttp's MediaType (obfuscated g.v): wraps the served okhttp3.MediaType.
package g;

import okhttp3.MediaType;

public final class v {
  public final MediaType mediaType;

  private v(MediaType mediaType) {
    this.mediaType = mediaType;
  }

  /** MediaType.get: throws IllegalArgumentException for a malformed type. */
  public static v a(String string) {
    return new v(MediaType.get(string));
  }
}
