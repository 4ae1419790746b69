/*
 * Face quality init settings: modelPath, lisensePath and a float config array beside the context.
 */
package com.landevio.sdk.mpfacequalitydetect;

import com.landevio.sdk.mpbasecore.algorithm.MPAlgorithmInitParam;

public class MPFaceQualInitParam extends MPAlgorithmInitParam {
    public String modelPath;
    public String lisensePath;
    public float[] config;
}
