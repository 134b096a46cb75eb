// Stand-in for Gson's TypeAdapter (obfuscated c.d.g.s): wraps a served com.google.gson.TypeAdapter.
package c.d.g;

import com.google.gson.TypeAdapter;

import java.io.IOException;

public final class s<T> {
  public final TypeAdapter<T> adapter;

  public s(TypeAdapter<T> adapter) {
    this.adapter = adapter;
  }

  /** write */
  public void a(c.d.g.x.c_2 out, T value) throws IOException {
    adapter.write(out.writer, value);
  }

  /** read */
  public T a(c.d.g.x.a_2 in) throws IOException {
    return adapter.read(in.reader);
  }
}
