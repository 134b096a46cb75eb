package i.p.a;

import c.d.g.f_2;
import c.d.g.s;

import g.b0;
import g.d0;

import i.e_2;
import i.m;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Gson を使ってリクエスト・レスポンスの Body を変換する Converter の Factory
 */
public final class a_2 extends e_2.a_2 {
  public final f_2 gson;


  public static a_2 create() {
    return create(new f_2());
  }

  public static a_2 create(f_2 gson) {
    // A null gson is rejected here, so a factory built through create always holds one; the public
    // constructor does no such check.
    if (gson == null) throw new NullPointerException("gson == null");
    return new a_2(gson);
  }

  public a_2(f_2 gson) {
    this.gson = gson;
  }


  @Override
  public e_2<d0, ?> a(Type type, Annotation[] annotations,
                                                          m retrofit) {
    s<?> adapter = gson.a(c.d.g.w.a_2.a(type));
    return new c_2<>(gson, adapter);
  }

  /**
   * The annotations and retrofit arguments are ignored in both methods, so this factory returns a
   * converter for every type asked.
   */
  @Override public e_2<?, b0> a(
          Type type,
          Annotation[] parameterAnnotations,
          Annotation[] methodAnnotations,
          m retrofit
  ) {
    s<?> adapter = gson.a(c.d.g.w.a_2.a(type));
    return new b_2<>(gson, adapter);
  }

}
