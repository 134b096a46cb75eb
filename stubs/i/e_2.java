// Stand-in for Retrofit's Converter (obfuscated i.e_2; not available here): turns an F into a T.
package i;

import g.b0;
import g.d0;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

public interface e_2<F, T> {
  T a(F value) throws IOException;

  /** Converter.Factory: like Retrofit's, both methods answer null (no converter) unless overridden. */
  abstract class a_2 {
    public e_2<d0, ?> a(Type type, Annotation[] annotations, m retrofit) {
      return null;
    }

    public e_2<?, b0> a(Type type, Annotation[] parameterAnnotations,
                        Annotation[] methodAnnotations, m retrofit) {
      return null;
    }
  }
}
