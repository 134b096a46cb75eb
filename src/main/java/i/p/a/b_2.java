package i.p.a;

import c.d.g.f_2;
import c.d.g.s;

import g.b0;
import g.v;

import i.e_2;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * @param <T> リクエスト送信時の引数、もしくは、リクエストのBodyに送りたいカスタムクラス
 */
public final class b_2<T> implements e_2<T, b0> {
  /**
   * The charset declared here must match the UTF_8 used for the writer below.
   */
  public static final v MEDIA_TYPE = v.a("application/json; charset=UTF-8");
  public static final Charset UTF_8 = Charset.forName("UTF-8");

  public final f_2 gson;
  public final s<T> adapter;

  public b_2(f_2 gson, s<T> adapter) {
    this.gson = gson;
    this.adapter = adapter;
  }

  @Override public b0 a(T value) throws IOException {
    h.c_2 buffer = new h.c_2();
    Writer writer = new OutputStreamWriter(buffer.p(), UTF_8);
    c.d.g.x.c_2 jsonWriter = gson.a(writer);
    adapter.a(jsonWriter, value);
    // Closed before the buffer is read, because OutputStreamWriter holds encoded bytes until
    // flushed and the body could come out cut short.
    jsonWriter.close();
    return b0.a(MEDIA_TYPE, buffer.r());
  }
}
