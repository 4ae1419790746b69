/*
 * Engine stand-in for the face-quality engine (libMPFaceQuality_jni), which is not to be had.
 * Authority is a licence check and always refuses, so nothing past it is reached; the engine
 * calls answer as an engine that could not start: no handle, no result.
 */
#include <jni.h>

#define AUTHORITY_REFUSED (-1)

JNIEXPORT jint JNICALL
Java_com_landevio_sdk_mpfacequalitydetect_MPFaceQualAlgorithm_Authority(JNIEnv *env, jclass clazz, jstring licensePath, jobject context)
{
    return AUTHORITY_REFUSED;
}

JNIEXPORT jlong JNICALL
Java_com_landevio_sdk_mpfacequalitydetect_MPFaceQualAlgorithm_Create(JNIEnv *env, jclass clazz, jfloatArray config, jstring modelPath)
{
    return 0;
}

JNIEXPORT void JNICALL
Java_com_landevio_sdk_mpfacequalitydetect_MPFaceQualAlgorithm_Destroy(JNIEnv *env, jclass clazz, jlong handle)
{
}

JNIEXPORT jlong JNICALL
Java_com_landevio_sdk_mpfacequalitydetect_MPFaceQualAlgorithm_Check(JNIEnv *env, jclass clazz, jlong handle, jbyteArray yuv,
        jfloatArray imageInfo, jfloatArray faceValue, jintArray faceResult, jstring path)
{
    return -1;
}
