/*
 * Retrofit converter factory that, for each requested request or response type, asks its one
 * shared Gson for a TypeAdapter of that exact type and hands the Gson and adapter to a
 * GsonRequestBodyConverter or GsonResponseBodyConverter; the annotations and Retrofit arguments
 * are not used.
 */
package i.p.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Gson を使ってリクエスト・レスポンスの Body を変換する Converter の Factory
 */
public final class a_2 extends Converter.Factory {
  public final Gson gson;


  public static a_2 create() {
    return create(new Gson());
  }

  public static a_2 create(Gson gson) {
    // Both create paths refuse a null Gson up front, and both converter methods read gson on every
    // call.
    if (gson == null) throw new NullPointerException("gson == null");
    return new a_2(gson);
  }

  public a_2(Gson gson) {
    this.gson = gson;
  }


  @Override
  public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                          Retrofit retrofit) {
    TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
    return new GsonResponseBodyConverter<>(gson, adapter);
  }

  @Override public Converter<?, RequestBody> requestBodyConverter(
          Type type,
          Annotation[] parameterAnnotations,
          Annotation[] methodAnnotations,
          Retrofit retrofit
  ) {
    TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
    return new GsonRequestBodyConverter<>(gson, adapter);
  }

}
