/*
 * Callback that reports, as a boolean, whether a logout succeeded.
 */
package jp.valdefen.cup.core;

import androidx.annotation.Keep;

@Keep
public interface OnLogoutListener {
    void onLogout(boolean result);
}
