/*
 * Turns a value into a JSON request body for Retrofit. The Gson TypeAdapter writes the value
 * through a Gson JsonWriter, which sits on a UTF-8 writer over an in-memory okio Buffer. The
 * buffer's bytes then become a RequestBody tagged as application/json. The Gson instance only
 * supplies the JsonWriter's settings, and the adapter does the encoding.
 */
package i.p.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import retrofit2.Converter;

/**
 * @param <T> リクエスト送信時の引数、もしくは、リクエストのBodyに送りたいカスタムクラス
 */
public final class GsonRequestBodyConverter<T> implements Converter<T, RequestBody> {
  /**
   * The charset declared here must match the UTF_8 used for the writer below.
   */
  public static final MediaType MEDIA_TYPE = MediaType.get("application/json; charset=UTF-8");
  public static final Charset UTF_8 = Charset.forName("UTF-8");

  public final Gson gson;
  public final TypeAdapter<T> adapter;

  public GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
    this.gson = gson;
    this.adapter = adapter;
  }

  @Override public RequestBody convert(T value) throws IOException {
    Buffer buffer = new Buffer();
    // Each call gets its own buffer and writer, so nothing carries over from one body to the next.
    Writer writer = new OutputStreamWriter(buffer.outputStream(), UTF_8);
    JsonWriter jsonWriter = gson.newJsonWriter(writer);
    adapter.write(jsonWriter, value);
    // Closed before the buffer is read, because OutputStreamWriter holds encoded bytes until
    // flushed and the body could come out cut short.
    jsonWriter.close();
    return RequestBody.create(MEDIA_TYPE, buffer.readByteString());
  }
}
