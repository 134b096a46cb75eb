/*
 * Callback that reports, as a boolean, whether initialization succeeded.
 */
package jp.valdefen.cup.core;

import androidx.annotation.Keep;

@Keep
public interface OnInitializeListener {
    void onInitialize(boolean result);
}
