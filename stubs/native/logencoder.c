/*
 * Stand-in for the adapter maker's liblogencoder (com.cysania.logencoder.LogEncoder), which can't be
 * had. Its log cipher is unknown, so logEncryptBeforeWriteToFile copies len bytes of msg into out
 * and zero-pads out to outLen (len rounded up to 8 by the caller), keeping fw.txt readable.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT void JNICALL Java_com_cysania_logencoder_LogEncoder_logEncryptBeforeWriteToFile(
        JNIEnv *env, jclass cls, jbyteArray msg, jint len, jbyteArray out, jint outLen) {
    (void) cls;
    if (msg == NULL || out == NULL || len <= 0)
        return;
    jint in_max = (*env)->GetArrayLength(env, msg);
    jint out_max = (*env)->GetArrayLength(env, out);
    if (outLen > out_max) outLen = out_max;
    if (len > in_max) len = in_max;
    if (len > outLen) len = outLen;
    if (outLen <= 0)
        return;
    jbyte *block = calloc((size_t) outLen, 1);
    if (block == NULL)
        return;
    (*env)->GetByteArrayRegion(env, msg, 0, len, block);
    (*env)->SetByteArrayRegion(env, out, 0, outLen, block);
    free(block);
}
