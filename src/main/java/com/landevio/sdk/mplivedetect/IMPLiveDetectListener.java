/*
 * Live detection listener: adds onLiveDetected, which takes a live detection result.
 */
package com.landevio.sdk.mplivedetect;

import com.landevio.sdk.mpbasecore.algorithm.IMPAlgorithmListener;

public interface IMPLiveDetectListener extends IMPAlgorithmListener {
    void onLiveDetected(MPLiveDetectResult result);
}
