// Stand-in for the LINE SDK's LineLoginResult (not available here): the outcome code.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiResponseCode;

public class LineLoginResult {
    private final LineApiResponseCode code;

    public LineLoginResult(LineApiResponseCode code) {
        this.code = code;
    }

    public LineApiResponseCode getResponseCode() {
        return code;
    }
}
