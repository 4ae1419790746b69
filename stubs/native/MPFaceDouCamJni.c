/*
 * Engine stand-in for the dual-camera liveness engine (libMPFaceDouCamJni), which is not to be
 * had. Authority is a licence check and always refuses, so nothing past it is reached; the engine
 * calls answer as an engine that could not start: no handle, no result.
 */
#include <jni.h>

#define AUTHORITY_REFUSED (-1)

JNIEXPORT jint JNICALL
Java_com_landevio_sdk_mpdoucam_MPFaceDouCamAlgorithm_Authority(JNIEnv *env, jclass clazz, jstring licensePath, jobject context)
{
    return AUTHORITY_REFUSED;
}

JNIEXPORT jlong JNICALL
Java_com_landevio_sdk_mpdoucam_MPFaceDouCamAlgorithm_Create(JNIEnv *env, jclass clazz, jstring modelPath)
{
    return 0;
}

JNIEXPORT void JNICALL
Java_com_landevio_sdk_mpdoucam_MPFaceDouCamAlgorithm_Destroy(JNIEnv *env, jclass clazz, jlong handle)
{
}

JNIEXPORT jint JNICALL
Java_com_landevio_sdk_mpdoucam_MPFaceDouCamAlgorithm_Process(JNIEnv *env, jclass clazz, jlong handle, jbyteArray vis,
        jfloatArray visInfo, jbyteArray nir, jfloatArray nirInfo, jintArray visFace, jintArray nirFace)
{
    return -1;
}
