/*
 * Hook with no arguments that SnsLoginFragment calls when it attaches.
 */
package jp.valdefen.cup.core;

import androidx.annotation.Keep;

@Keep
public interface OnSnsLogin {
    void login();
}
