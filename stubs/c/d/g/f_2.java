// Stand-in for Gson's Gson class (obfuscated c.d.g.f_2): wraps the served com.google.gson.Gson.
package c.d.g;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public final class f_2 {
  public final Gson gson = new Gson();

  /** getAdapter */
  public <T> s<T> a(c.d.g.w.a_2<T> type) {
    return new s<>(gson.getAdapter(type.token));
  }

  /** newJsonWriter: a writer set up the way this Gson writes. */
  public c.d.g.x.c_2 a(Writer writer) throws IOException {
    return new c.d.g.x.c_2(gson.newJsonWriter(writer));
  }

  /** newJsonReader */
  public c.d.g.x.a_2 a(Reader reader) {
    return new c.d.g.x.a_2(gson.newJsonReader(reader));
  }
}
