/*
 * Face quality output: quality and faceRect beside the base status.
 */
package com.landevio.sdk.mpfacequalitydetect;

import com.landevio.sdk.mpbasecore.algorithm.MPAlgorithmResult;

public class MPFaceQualDetectResult extends MPAlgorithmResult {
    public int quality;
    public int[] faceRect;
}
