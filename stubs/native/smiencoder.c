/*
 * Stand-in for the adapter maker's libsmiencoder (com.cysania.smiencoder.SmiEncoder), which can't be
 * had: compresses a region of an RGBA_8888 frame into one baseline JPEG with libjpeg-turbo.
 * Arguments by position: direct buffer, region x, region y, region width, bytes per row, rows,
 * int[2] statistics ([0] = JPEG bytes, [1] = ms spent), quality 1-100, TurboJPEG subsampling
 * (0 = 4:4:4, 1 = 4:2:2, 2 = 4:2:0, 3 = gray, 4 = 4:4:0, 5 = 4:1:1). Rows are clamped to what the
 * buffer holds (its last row is not padded). Returns null on any failure; keeps no state, so
 * several calls may run at once on one buffer.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <setjmp.h>
#include <time.h>
#include <jpeglib.h>

struct error_mgr {
    struct jpeg_error_mgr pub;
    jmp_buf jump;
};

static void on_error(j_common_ptr cinfo) {
    longjmp(((struct error_mgr *) cinfo->err)->jump, 1);
}

static void on_message(j_common_ptr cinfo) {
    (void) cinfo;
}

static jbyteArray compress(JNIEnv *env, jobject buf, jint x, jint y, jint width, jint stride,
                           jint rows, jintArray stats, jint quality, jint subsamp) {
    static const int factors[6][2] = {{1, 1}, {2, 1}, {2, 2}, {1, 1}, {1, 2}, {4, 1}};
    struct timespec t0, t1;
    clock_gettime(CLOCK_MONOTONIC, &t0);
    if (buf == NULL || x < 0 || y < 0 || width <= 0 || rows <= 0 || subsamp < 0 || subsamp > 5)
        return NULL;
    unsigned char *pixels = (*env)->GetDirectBufferAddress(env, buf);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buf);
    if (pixels == NULL || capacity <= 0 || stride < (jlong) (x + width) * 4)
        return NULL;
    jlong max_rows = (capacity - (jlong) (x + width) * 4) / stride + 1;
    if (capacity < (jlong) (x + width) * 4 || y >= max_rows)
        return NULL;
    if (rows > max_rows - y)
        rows = (jint) (max_rows - y);
    if (quality < 1) quality = 1;
    if (quality > 100) quality = 100;

    struct jpeg_compress_struct cinfo;
    struct error_mgr err;
    unsigned char *volatile out = NULL;
    unsigned long out_size = 0;
    cinfo.err = jpeg_std_error(&err.pub);
    err.pub.error_exit = on_error;
    err.pub.output_message = on_message;
    if (setjmp(err.jump)) {
        jpeg_destroy_compress(&cinfo);
        free(out);
        return NULL;
    }
    jpeg_create_compress(&cinfo);
    jpeg_mem_dest(&cinfo, (unsigned char **) &out, &out_size);
    cinfo.image_width = (JDIMENSION) width;
    cinfo.image_height = (JDIMENSION) rows;
    cinfo.input_components = 4;
    cinfo.in_color_space = JCS_EXT_RGBA;
    jpeg_set_defaults(&cinfo);
    jpeg_set_quality(&cinfo, quality, TRUE);
    if (subsamp == 3) {
        jpeg_set_colorspace(&cinfo, JCS_GRAYSCALE);
    } else {
        cinfo.comp_info[0].h_samp_factor = factors[subsamp][0];
        cinfo.comp_info[0].v_samp_factor = factors[subsamp][1];
    }
    jpeg_start_compress(&cinfo, TRUE);
    unsigned char *first = pixels + (jlong) y * stride + (jlong) x * 4;
    while (cinfo.next_scanline < cinfo.image_height) {
        JSAMPROW row = first + (jlong) cinfo.next_scanline * stride;
        jpeg_write_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_compress(&cinfo);
    jpeg_destroy_compress(&cinfo);

    jbyteArray result = (*env)->NewByteArray(env, (jsize) out_size);
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) out_size, (const jbyte *) out);
    free(out);
    if (result != NULL && stats != NULL) {
        clock_gettime(CLOCK_MONOTONIC, &t1);
        jint values[2] = {(jint) out_size,
                          (jint) ((t1.tv_sec - t0.tv_sec) * 1000 + (t1.tv_nsec - t0.tv_nsec) / 1000000)};
        jsize n = (*env)->GetArrayLength(env, stats);
        (*env)->SetIntArrayRegion(env, stats, 0, n < 2 ? n : 2, values);
    }
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_cysania_smiencoder_SmiEncoder_compressJPEGbyRegion(
        JNIEnv *env, jclass cls, jobject buf, jint x, jint y, jint width, jint stride, jint rows,
        jintArray stats, jint quality, jint subsamp) {
    (void) cls;
    return compress(env, buf, x, y, width, stride, rows, stats, quality, subsamp);
}

/* Same contract; this stand-in encodes on the calling thread. */
JNIEXPORT jbyteArray JNICALL Java_com_cysania_smiencoder_SmiEncoder_compressJPEGbyRegionMT(
        JNIEnv *env, jclass cls, jobject buf, jint x, jint y, jint width, jint stride, jint rows,
        jintArray stats, jint quality, jint subsamp) {
    (void) cls;
    return compress(env, buf, x, y, width, stride, rows, stats, quality, subsamp);
}
