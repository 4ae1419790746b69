/*
 * Live detection init settings: the base context plus one integer flag.
 */
package com.landevio.sdk.mplivedetect;

import com.landevio.sdk.mpbasecore.algorithm.MPAlgorithmInitParam;

public class MPLiveDetectInitParam extends MPAlgorithmInitParam {
    public int flag;
}
