/*
 * Callback that reports, as a boolean, whether a login succeeded.
 */
package jp.valdefen.cup.core;

import androidx.annotation.Keep;

@Keep
public interface OnLoginListener {
    void onLogin(boolean result);
}
