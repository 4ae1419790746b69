/*
 * Adapts quality-detection parameter objects to MPFaceQualAlgorithm. initAlgorithm supplies a
 * default model path and the configuration before starting the engine. executeAlgorithm turns a
 * frame into a result that holds the quality code and the face rectangle.
 */
package com.landevio.sdk.mpfacequalitydetect;

import android.text.TextUtils;

import com.landevio.sdk.mpbasecore.algorithm.IMPAlgorithm;
import com.landevio.sdk.mpbasecore.util.MPLog;
import com.landevio.sdk.mpbasecore.util.MPUtils;

public class MPFaceQualAlgWrapper {
    private MPFaceQualAlgorithm mMPFaceQualAlgorithm = new MPFaceQualAlgorithm();

    public MPFaceQualDetectResult executeAlgorithm(MPFaceQualDetectParam param) {

        MPFaceQualDetectResult faceQualResult = new MPFaceQualDetectResult();
        // A null param never reaches the engine, and the result carries status -3.
        if (param == null) {
            MPLog.e("Landevio", "MPFaceQualAlgWrapper executeAlgorithm code=-3 MPFaceQualDetectParam is null");
            faceQualResult.status = -3;
            return faceQualResult;
        }
        int[] faceRect = new int[4];

        // res is -1 when the engine cannot work, and otherwise a bitmask of quality flags; in the
        // -1 case faceRect stays all zeros.
        int res = mMPFaceQualAlgorithm.faceQuality(param.data, param.width, param.height, param.type, param.rot, faceRect);

        faceQualResult.quality = res;
        faceQualResult.faceRect = faceRect;

        return faceQualResult;
    }

    public int initAlgorithm(MPFaceQualInitParam param) {

        int result;
        // An empty path is replaced with the SDK root directory plus FaceQualDetect/model, and the
        // new path is written back into the caller's param.
        if (TextUtils.isEmpty(param.modelPath))
        {
            param.modelPath = MPUtils.getSDKRootDir()+"FaceQualDetect/model";
        }
        if (!TextUtils.isEmpty(param.modelPath))
        {
            // setConfig must run first, because engine creation reads the configuration it stores.
            mMPFaceQualAlgorithm.setConfig(param.config);
            result = mMPFaceQualAlgorithm.initAlgorithm(param.modelPath, param.lisensePath, param.context);
        } else {
            result = IMPAlgorithm.INIT_ALGORITHM_ERROR_MODEL_PATH;
            MPLog.e("Landevio", "MPFaceQualAlgWrapper initAlgorithm code=-3 modelPath is null");
        }
        return result;
    }

    public int releaseAlgorithm() {
        mMPFaceQualAlgorithm.releaseAlgorithm();
        return 0;
    }


}
