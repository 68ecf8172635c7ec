/* Stand-in for libequalizerjni (com.torletro.media.AudioEqualizerJNI): the PCM passes through
 * unchanged. */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_torletro_media_AudioEqualizerJNI_setAmp(JNIEnv *env, jclass cls, jfloatArray coeffs,
        jfloat preAmp)
{
    return coeffs != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_torletro_media_AudioEqualizerJNI_init(JNIEnv *env, jclass cls, jint bandCount,
        jfloatArray alpha, jfloatArray beta, jfloatArray gamma)
{
    return (bandCount > 0 && alpha != NULL && beta != NULL && gamma != NULL) ? JNI_TRUE : JNI_FALSE;
}

/* 0 is ResultOK: the buffer is left as it is. */
JNIEXPORT jint JNICALL
Java_com_torletro_media_AudioEqualizerJNI_process(JNIEnv *env, jclass cls, jbyteArray pcmBuffer,
        jint frameCount)
{
    return 0;
}

JNIEXPORT jboolean JNICALL
Java_com_torletro_media_AudioEqualizerJNI_isLittleEndian(JNIEnv *env, jclass cls)
{
    const unsigned short one = 1;
    return *(const unsigned char *) &one == 1 ? JNI_TRUE : JNI_FALSE;
}
