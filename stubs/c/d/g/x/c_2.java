// Stand-in for Gson's JsonWriter (obfuscated c.d.g.x.c_2): wraps a served com.google.gson.stream.JsonWriter.
package c.d.g.x;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class c_2 {
  public final JsonWriter writer;

  public c_2(JsonWriter writer) {
    this.writer = writer;
  }

  /** Flushes and closes the writer beneath. */
  public void close() throws IOException {
    writer.close();
  }
}
