/*
 * Stand-in for the game's native library "asset2" (not available here), loaded by
 * jp.valdefen.libs.AssetService. The real asset code is not had, so asset() only returns:
 * the service's call completes and its thread goes on.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_jp_valdefen_libs_AssetService_asset(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
}
