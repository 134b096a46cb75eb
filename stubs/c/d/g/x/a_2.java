// Stand-in for Gson's JsonReader (obfuscated c.d.g.x.a_2): wraps a served com.google.gson.stream.JsonReader.
package c.d.g.x;

import com.google.gson.stream.JsonReader;

public final class a_2 {
  public final JsonReader reader;

  public a_2(JsonReader reader) {
    this.reader = reader;
  }
}
