/*
 * Callback that receives a LineClient.LineProfile result, which may be null.
 */
package jp.valdefen.cup.line;

import androidx.annotation.Keep;

import org.jetbrains.annotations.Nullable;

@Keep
public interface OnGetProfileListener {
    void onGetProfile(@Nullable LineClient.LineProfile profile);
}
