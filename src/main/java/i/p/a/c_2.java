package i.p.a;

import c.d.g.f_2;
import c.d.g.s;

import g.d0;

import i.e_2;

import java.io.IOException;

/**
 * @param <T> 任意のカスタムクラス
 */
public final class c_2<T> implements e_2<d0, T> {
  public final f_2 gson;
  public final s<T> adapter;

  public c_2(f_2 gson, s<T> adapter) {
    this.gson = gson;
    this.adapter = adapter;
  }

  @Override public T a(d0 value) throws IOException {
    c.d.g.x.a_2 jsonReader = gson.a(value.b());
    try {
      return adapter.a(jsonReader);
    } finally {
      value.close();
    }
  }
}
