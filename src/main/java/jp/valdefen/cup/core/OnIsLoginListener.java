/*
 * Callback that reports, as a boolean, whether a user is logged in.
 */
package jp.valdefen.cup.core;

import androidx.annotation.Keep;

@Keep
public interface OnIsLoginListener {
    void onIsLogin(boolean result);
}
