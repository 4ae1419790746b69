/*
 * Listener for face quality detection; adds nothing to the base listener.
 */
package com.landevio.sdk.mpfacequalitydetect;

import com.landevio.sdk.mpbasecore.algorithm.IMPAlgorithmListener;

public interface IMPFaceQualDetectListener extends IMPAlgorithmListener {
}
