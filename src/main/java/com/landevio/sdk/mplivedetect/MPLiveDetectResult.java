/*
 * Live detection output beyond status: two face rectangles, liveResult, voteResult, a float score,
 * remoteResult and currentAction.
 */
package com.landevio.sdk.mplivedetect;

import com.landevio.sdk.mpbasecore.algorithm.MPAlgorithmResult;

public class MPLiveDetectResult extends MPAlgorithmResult {
    public int[] faceRect;
    public int[] faceRect1;
    public int liveResult;
    public int voteResult;
    public float score;
    public int remoteResult;
    public int currentAction;
}
