/*
 * Callback that reports a login's result code and its ID token.
 */
package jp.valdefen.siwa;

import androidx.annotation.Keep;

@Keep
public interface OnLoginListener {
    /**
     * idToken is "" unless resultCode is RESULT_SUCCESS.
     */
    void onLogin(int resultCode, String idToken);
}
