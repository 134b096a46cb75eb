// Stand-in for Okio's Buffer (obfuscated h.c_2): wraps the served okio.Buffer.
package h;

import java.io.OutputStream;

import okio.Buffer;
import okio.ByteString;

public final class c_2 {
  public final Buffer buffer = new Buffer();

  /** outputStream: bytes written go into the buffer. */
  public OutputStream p() {
    return buffer.outputStream();
  }

  /** readByteString: takes all the buffered bytes. */
  public ByteString r() {
    return buffer.readByteString();
  }
}
