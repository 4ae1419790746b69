/*
 * Exposes quality detection through the IMPAlgorithm interface. initAlgorithm keeps the listener
 * and asks it for init parameters. executeAlgorithm runs the wrapper and reports every result,
 * errors included, to that listener, and releaseAlgorithm drops the listener and stops the engine.
 */
package com.landevio.sdk.mpfacequalitydetect;

import com.landevio.sdk.mpbasecore.algorithm.IMPAlgorithm;
import com.landevio.sdk.mpbasecore.algorithm.IMPAlgorithmListener;
import com.landevio.sdk.mpbasecore.algorithm.MPAlgorithmParam;
import com.landevio.sdk.mpbasecore.algorithm.MPAlgorithmResult;
import com.landevio.sdk.mpbasecore.util.MPLog;

public class MPFaceQualDetect implements IMPAlgorithm {

    private MPFaceQualAlgWrapper mMPFaceQualAlgWrapper = new MPFaceQualAlgWrapper();
    private IMPFaceQualDetectListener mLisener;

    public int initAlgorithm(IMPAlgorithmListener listener) {
        // The result stays INIT_ALGORITHM_ERROR_PARAM when the listener or its init parameters are
        // null. The listener must be an IMPFaceQualDetectListener and onAlgorithmInit must return
        // an MPFaceQualInitParam, or the casts throw ClassCastException.
        int result = INIT_ALGORITHM_ERROR_PARAM;
        if (listener == null) {
            MPLog.e("Landevio", "MPFaceQualDetect initAlgorithm  code=-1, IMPFaceQualDetectListener have no implements");
        } else {
            mLisener = (IMPFaceQualDetectListener) listener;
            MPFaceQualInitParam initParam = (MPFaceQualInitParam) listener.onAlgorithmInit();
            if (initParam == null) {
                MPLog.e("Landevio", "MPFaceQualDetect initAlgorithm  code=-1, MPFaceQualInitParam is null");
            } else {
                result = mMPFaceQualAlgWrapper.initAlgorithm(initParam);
            }
        }
        return result;
    }

    public MPAlgorithmResult executeAlgorithm(MPAlgorithmParam param) {
        MPFaceQualDetectResult faceQualResult = new MPFaceQualDetectResult();
        // instanceof is false for null, so a null param also gets status -3.
        if (!(param instanceof MPFaceQualDetectParam)) {
            MPLog.e("Landevio", "MPFaceQualDetect executeAlgorithm code=-3,, MPFaceQualDetectParam is null");
            faceQualResult.status = -3;
            // The listener is the one stored by initAlgorithm. It is null before one is set and
            // after releaseAlgorithm, so calls belong between those two.
            mLisener.onAlgorithmFinished(faceQualResult);
            return faceQualResult;
        }
        faceQualResult = mMPFaceQualAlgWrapper.executeAlgorithm((MPFaceQualDetectParam) param);
        mLisener.onAlgorithmFinished(faceQualResult);
        return faceQualResult;
    }

    public int releaseAlgorithm() {
        // The listener is cleared before the engine is released, and the wrapper's return value of
        // 0 is passed on.
        mLisener = null;
        return mMPFaceQualAlgWrapper.releaseAlgorithm();
    }
}
