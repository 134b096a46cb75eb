/*
 * The constructor stores the context in a static field, so each new instance replaces the one
 * stored before.
 */
package jp.valdefen.libs;

import android.content.Context;

/**
 * What the native asset code needs of the app: built with the application context before
 * AssetService is bound.
 */
public class AssetInfo {
    public static Context context;

    public AssetInfo(Context context) {
        AssetInfo.context = context;
    }
}
