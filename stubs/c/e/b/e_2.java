// Stand-in for the LINE SDK's API response (LineApiResponse; not available here): success flag and data.
package c.e.b;

public class e_2<T> {
    private final boolean success;
    private final T data;

    public e_2(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    // Whether the call succeeded.
    public boolean e() {
        return success;
    }

    // The data of a successful call, else null.
    public T c() {
        return data;
    }
}
