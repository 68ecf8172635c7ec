/* Stand-in for libactivation-jni (com.torletro.wonton.ProductActivation): no key is ever valid. */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_com_torletro_wonton_ProductActivation_validateActivationKey(JNIEnv *env, jclass cls,
        jstring secret, jstring salt, jstring key)
{
    /* A negative result means the key was refused. */
    return -1;
}
