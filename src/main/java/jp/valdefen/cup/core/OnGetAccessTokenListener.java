/*
 * Callback that hands over an access token as a string.
 */
package jp.valdefen.cup.core;

import androidx.annotation.Keep;

@Keep
public interface OnGetAccessTokenListener {
    void onGetAccessToken(String accessToken);
}
