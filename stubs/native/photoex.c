/* Stand-in for libphotoex (com.torletro.mdcore.PhotoFx): no adjustment is made, so the adjusted
 * image is the input image (pixels copied as they are, a saved file is a copy of the source). */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define MAX_HANDLES 16

typedef struct {
    jobject bitmap; /* global reference to the input bitmap, NULL when the slot is free */
    jint width;
    jint height;
} FxHandle;

static FxHandle handles[MAX_HANDLES];

static FxHandle *lookup(jint handle)
{
    if (handle < 1 || handle > MAX_HANDLES || handles[handle - 1].bitmap == NULL)
        return NULL;
    return &handles[handle - 1];
}

JNIEXPORT void JNICALL
Java_com_torletro_mdcore_PhotoFx_createFxHandle(JNIEnv *env, jclass cls, jobject input, jint w,
        jint h, jintArray hEffect)
{
    jint handle = -1;
    int i;
    for (i = 0; input != NULL && i < MAX_HANDLES; i++) {
        if (handles[i].bitmap == NULL) {
            handles[i].bitmap = (*env)->NewGlobalRef(env, input);
            handles[i].width = w;
            handles[i].height = h;
            handle = i + 1;
            break;
        }
    }
    (*env)->SetIntArrayRegion(env, hEffect, 0, 1, &handle);
}

JNIEXPORT void JNICALL
Java_com_torletro_mdcore_PhotoFx_closeFxHandle(JNIEnv *env, jclass cls, jint effectHandle)
{
    FxHandle *fx = lookup(effectHandle);
    if (fx != NULL) {
        (*env)->DeleteGlobalRef(env, fx->bitmap);
        fx->bitmap = NULL;
    }
}

JNIEXPORT void JNICALL
Java_com_torletro_mdcore_PhotoFx_getImageWidthHeight(JNIEnv *env, jclass cls, jint effectHandle,
        jintArray result)
{
    FxHandle *fx = lookup(effectHandle);
    if (fx != NULL) {
        jint size[2] = { fx->width, fx->height };
        (*env)->SetIntArrayRegion(env, result, 0, 2, size);
    }
}

/* Copies the input pixels into output with Bitmap.getPixels and Bitmap.setPixels. */
JNIEXPORT void JNICALL
Java_com_torletro_mdcore_PhotoFx_autoAdjustFx(JNIEnv *env, jclass cls, jint effectHandle,
        jobject output, jint adjustMode)
{
    FxHandle *fx = lookup(effectHandle);
    jclass bitmapClass;
    jmethodID getPixels, setPixels;
    jintArray pixels;
    if (fx == NULL || output == NULL || fx->width <= 0 || fx->height <= 0)
        return;
    bitmapClass = (*env)->GetObjectClass(env, fx->bitmap);
    getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    if (getPixels == NULL || setPixels == NULL)
        return;
    pixels = (*env)->NewIntArray(env, fx->width * fx->height);
    if (pixels == NULL)
        return;
    (*env)->CallVoidMethod(env, fx->bitmap, getPixels, pixels, 0, fx->width, 0, 0, fx->width,
            fx->height);
    if ((*env)->ExceptionCheck(env))
        return;
    (*env)->CallVoidMethod(env, output, setPixels, pixels, 0, fx->width, 0, 0, fx->width,
            fx->height);
    (*env)->DeleteLocalRef(env, pixels);
}

/* Writes the unadjusted source file at path to filename. */
JNIEXPORT void JNICALL
Java_com_torletro_mdcore_PhotoFx_saveAdjustedJPG(JNIEnv *env, jclass cls, jint effectHandle,
        jstring path, jstring filename)
{
    const char *src, *dst;
    FILE *in, *out;
    char buf[8192];
    size_t n;
    if (lookup(effectHandle) == NULL || path == NULL || filename == NULL)
        return;
    src = (*env)->GetStringUTFChars(env, path, NULL);
    dst = (*env)->GetStringUTFChars(env, filename, NULL);
    in = strcmp(src, dst) != 0 ? fopen(src, "rb") : NULL;
    out = in != NULL ? fopen(dst, "wb") : NULL;
    if (out != NULL) {
        while ((n = fread(buf, 1, sizeof buf, in)) > 0)
            fwrite(buf, 1, n, out);
        fclose(out);
    }
    if (in != NULL)
        fclose(in);
    (*env)->ReleaseStringUTFChars(env, filename, dst);
    (*env)->ReleaseStringUTFChars(env, path, src);
}
