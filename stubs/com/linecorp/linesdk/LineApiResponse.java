// Stand-in for the LINE SDK's LineApiResponse (not available here): success flag and data.
package com.linecorp.linesdk;

public class LineApiResponse<T> {
    private final boolean success;
    private final T data;

    public LineApiResponse(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    // Whether the call succeeded.
    public boolean isSuccess() {
        return success;
    }

    // The data of a successful call, else null.
    public T getResponseData() {
        return data;
    }
}
