/* Stand-in for libclmf_jni, the media framework's JNI library (com.torletro.media.CLMediaInfo,
 * and the engine classes com.torletro.media.video.SoftwareScaler and VideoOverlaySourceASS).
 * There is no FFmpeg or ASS renderer: a probe adds nothing, an ASS track does not open, and a
 * scaler exists only where source and destination are alike, where it copies the frame. */
#include <jni.h>
#include <string.h>

/* CLMediaInfo: the values keep only what the Java side put in them. */
JNIEXPORT void JNICALL
Java_com_torletro_media_CLMediaInfo_parseByFFmpeg(JNIEnv *env, jclass cls, jstring path,
        jobject values)
{
}

/* SoftwareScaler */

static void setContext(JNIEnv *env, jobject thiz, jlong value)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID field = (*env)->GetFieldID(env, cls, "mNativeContext", "J");
    if (field != NULL)
        (*env)->SetLongField(env, thiz, field, value);
}

JNIEXPORT void JNICALL
Java_com_torletro_media_video_SoftwareScaler_init(JNIEnv *env, jclass cls)
{
}

/* Only an identity conversion (same size and format) gets a context. */
JNIEXPORT void JNICALL
Java_com_torletro_media_video_SoftwareScaler_setup(JNIEnv *env, jobject thiz, jint srcWidth,
        jint srcHeight, jint srcFormat, jint dstWidth, jint dstHeight, jint dstFormat,
        jint algorithm)
{
    int same = srcWidth == dstWidth && srcHeight == dstHeight && srcFormat == dstFormat
            && srcWidth > 0 && srcHeight > 0;
    setContext(env, thiz, same ? 1 : 0);
}

JNIEXPORT void JNICALL
Java_com_torletro_media_video_SoftwareScaler_release(JNIEnv *env, jobject thiz)
{
    setContext(env, thiz, 0);
}

/* Copies the source frame into the destination as it is. */
JNIEXPORT void JNICALL
Java_com_torletro_media_video_SoftwareScaler_scale(JNIEnv *env, jobject thiz, jobject src,
        jobject dst)
{
    void *from, *to;
    jlong n, room;
    jclass bufferClass;
    jmethodID duplicate, put;
    if (src == NULL || dst == NULL)
        return;
    from = (*env)->GetDirectBufferAddress(env, src);
    to = (*env)->GetDirectBufferAddress(env, dst);
    if (from != NULL && to != NULL) {
        n = (*env)->GetDirectBufferCapacity(env, src);
        room = (*env)->GetDirectBufferCapacity(env, dst);
        memcpy(to, from, (size_t) (n < room ? n : room));
        return;
    }
    /* Heap buffers: dst.duplicate().put(src.duplicate()) */
    bufferClass = (*env)->FindClass(env, "java/nio/ByteBuffer");
    duplicate = (*env)->GetMethodID(env, bufferClass, "duplicate", "()Ljava/nio/ByteBuffer;");
    put = (*env)->GetMethodID(env, bufferClass, "put", "(Ljava/nio/ByteBuffer;)Ljava/nio/ByteBuffer;");
    (*env)->CallObjectMethod(env, (*env)->CallObjectMethod(env, dst, duplicate), put,
            (*env)->CallObjectMethod(env, src, duplicate));
}

/* VideoOverlaySourceASS: no track is opened, so mNativeContext stays 0 ("Cannot parse ASS"). */

JNIEXPORT void JNICALL
Java_com_torletro_media_video_VideoOverlaySourceASS_init(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL
Java_com_torletro_media_video_VideoOverlaySourceASS_open(JNIEnv *env, jobject thiz,
        jstring combinedText)
{
}

JNIEXPORT void JNICALL
Java_com_torletro_media_video_VideoOverlaySourceASS_openFD(JNIEnv *env, jobject thiz, jobject fd)
{
}

JNIEXPORT void JNICALL
Java_com_torletro_media_video_VideoOverlaySourceASS_release(JNIEnv *env, jobject thiz)
{
}

/* 0 is TRACK_TYPE_UNKNOWN. */
JNIEXPORT jint JNICALL
Java_com_torletro_media_video_VideoOverlaySourceASS_getTrackType(JNIEnv *env, jobject thiz)
{
    return 0;
}

JNIEXPORT void JNICALL
Java_com_torletro_media_video_VideoOverlaySourceASS_setStyle(JNIEnv *env, jobject thiz,
        jint fontSize, jint lineSpace, jdouble fontScale)
{
}

JNIEXPORT void JNICALL
Java_com_torletro_media_video_VideoOverlaySourceASS_setImageSize(JNIEnv *env, jobject thiz,
        jint width, jint height)
{
}

JNIEXPORT void JNICALL
Java_com_torletro_media_video_VideoOverlaySourceASS_getImage(JNIEnv *env, jobject thiz,
        jobject element, jlong millis)
{
}

JNIEXPORT void JNICALL
Java_com_torletro_media_video_VideoOverlaySourceASS_renderImage(JNIEnv *env, jclass cls,
        jobject textImage, jobject bitmap, jboolean premultiplied)
{
}
