// Stand-in for Gson's TypeToken (obfuscated c.d.g.w.a_2): wraps a served com.google.gson.reflect.TypeToken.
package c.d.g.w;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public final class a_2<T> {
  public final TypeToken<T> token;

  private a_2(TypeToken<T> token) {
    this.token = token;
  }

  /** TypeToken.get */
  public static a_2<?> a(Type type) {
    return new a_2<>(TypeToken.get(type));
  }
}
