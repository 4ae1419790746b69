/*
 * Input for one face quality check: frame bytes, width, height, type, rot and flag.
 */
package com.landevio.sdk.mpfacequalitydetect;

import com.landevio.sdk.mpbasecore.algorithm.MPAlgorithmParam;

public class MPFaceQualDetectParam extends MPAlgorithmParam {
    public int flag;
    public byte[] data;
    public int width;
    public int height;
    public int type;
    public int rot;
}
