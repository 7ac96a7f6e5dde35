/*
 * The SDK's native key library: the key of the request envelope (AESGCM, through
 * SecretKeyGenerator) and of the encrypted log table (DatabaseHelper). ADVISTA_KEY is given at
 * build time.
 */
#include <jni.h>

#ifndef ADVISTA_KEY
#error "ADVISTA_KEY must be given at build time"
#endif

JNIEXPORT jstring JNICALL Java_com_zenvero_advista_util_AESGCM_getSecretKey(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, ADVISTA_KEY);
}

JNIEXPORT jstring JNICALL Java_com_zenvero_advista_database_DatabaseHelper_getSecretKey(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, ADVISTA_KEY);
}
