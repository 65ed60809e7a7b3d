/*
 * Stand-in for the adapter maker's libjpegdecoder (com.cysania.jpegdecoder.JpegDecoder), which can't
 * be had. The header the adapter's decoder expects is unknown, so getJpegHeaderForCnMDecoder copies
 * the JPEG's own header, from SOI to the end of the SOS segment, into out and returns its length:
 * 0 for input that is not a JPEG, never more than out's length.
 */
#include <jni.h>
#include <string.h>

static jint header_length(const unsigned char *p, jint n) {
    if (n < 4 || p[0] != 0xFF || p[1] != 0xD8)
        return 0;
    jint pos = 2;
    while (pos + 4 <= n) {
        if (p[pos] != 0xFF)
            return 0;
        unsigned char marker = p[pos + 1];
        if (marker == 0xFF) {           /* fill byte */
            pos++;
            continue;
        }
        jint seg = (p[pos + 2] << 8) | p[pos + 3];
        if (seg < 2 || pos + 2 + seg > n)
            return 0;
        pos += 2 + seg;
        if (marker == 0xDA)             /* SOS: the header ends with its segment */
            return pos;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cysania_jpegdecoder_JpegDecoder_getJpegHeaderForCnMDecoder(
        JNIEnv *env, jclass cls, jbyteArray jpeg, jbyteArray out, jint step) {
    (void) cls;
    (void) step;
    if (jpeg == NULL || out == NULL)
        return 0;
    jint n = (*env)->GetArrayLength(env, jpeg);
    jint cap = (*env)->GetArrayLength(env, out);
    jbyte *bytes = (*env)->GetByteArrayElements(env, jpeg, NULL);
    if (bytes == NULL)
        return 0;
    jint len = header_length((const unsigned char *) bytes, n);
    if (len > cap)
        len = cap;
    if (len > 0)
        (*env)->SetByteArrayRegion(env, out, 0, len, bytes);
    (*env)->ReleaseByteArrayElements(env, jpeg, bytes, JNI_ABORT);
    return len;
}
