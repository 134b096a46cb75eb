/*
 * Callback that forwards an activity result's request code, result code and data.
 */
package jp.valdefen.cup.core;

import android.content.Intent;

import androidx.annotation.Keep;

@Keep
public interface OnActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
